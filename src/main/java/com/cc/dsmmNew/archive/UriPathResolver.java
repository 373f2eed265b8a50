/*
 * Turns a content or file Uri into a file-system path where it can.
 */
package com.cc.dsmmNew.archive;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriPathResolver {

	public static String getPathFromUri(Context context, Uri uri) {
		// A file: Uri already carries its path.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			// Asks the provider for the DATA column. A missing row, a null value or a failing
			// query all fall through to uri.getPath().
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed in finally, so the cursor is released on every return path.
			if (cursor != null) {
				cursor.close();
			}
		}
		return uri.getPath();
	}
}
