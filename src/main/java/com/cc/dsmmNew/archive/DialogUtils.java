/*
 * Small helpers for platform dialogs: one builds a titled message dialog that callers can extend,
 * one shows it with a plain OK button, and one shows a blocking spinner.
 */
package com.cc.dsmmNew.archive;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtils {

	public static AlertDialog.Builder buildMessageDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		return builder;
	}

	public static AlertDialog showMessageDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = buildMessageDialog(context, title, message);
		// A null listener makes OK simply dismiss the dialog.
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.show();
	}

	public static AlertDialog showLoadingDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		// Not cancelable, so the caller must dismiss the returned dialog when the work ends.
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
