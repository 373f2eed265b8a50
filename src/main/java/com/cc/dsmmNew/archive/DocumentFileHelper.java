/*
 * Lets the app reach folders under the root in AppConfig.dataDir through the Storage Access
 * Framework. toUri and buildUri turn file paths into document URIs, which listFiles,
 * listDocumentChildren and findDocumentFile then query through the content resolver. showDialog
 * shows a dialog whose message comes from formatMessage and is re-rendered as clickable HTML. Its
 * positive button starts an activity for a tree URI built from the path, and its negative button
 * reports through the Callback. That callback has to be set with setCallback before the negative
 * button is pressed; otherwise the press does nothing.
 */
package com.cc.dsmmNew.archive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.config.AppConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for handling file system access through the Storage Access Framework.
 */
public class DocumentFileHelper {
    /**
     * Receives onCancel when the dialog's negative button is pressed; it may stay null, in which
     * case the press is ignored.
     */
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Get a list of files for a given File object.
     *
     * @param context
     * @param file    The file to list
     * @return A list with the contained files.
     */
    public static List<File> listFiles(Context context, File file) {
        Cursor cursor = null;
        List<File> resultList = null;
        try {
            resultList = new ArrayList<File>();
            Uri uri = toUri(file.getAbsolutePath());
            String filePath = file.getPath();
            // Makes sure the parent path ends with the decoded suffix, so each child name can be
            // appended straight onto it below; a path that already ends with it is left as is,
            // which avoids doubling the suffix.
            if (!filePath.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                filePath = new StringBuffer().append(filePath).append(StringDecoder.decode(StringDecoder.decode(""))).toString();
            }
            // Children are queried under the tree URI built from the path, and the document ID of
            // that same URI names the parent.
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
            cursor = context.getContentResolver().query(childrenUri, new String[]{StringDecoder.decode(StringDecoder.decode(""))}, null, null, null);

            // Only the first projected column is read, and each File is built from strings without
            // checking the disk. Any exception, including a null cursor, is printed and the list
            // gathered so far is returned, so callers get an empty or partial list rather than
            // null.
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                resultList.add(new File(new StringBuffer().append(filePath).append(name).toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultList;
    }

    /**
     * Get a list of the documents contained in a given document directory.
     *
     * @param context
     * @param directory The directory to list
     * @return A list with the contained files.
     */
    public static List<DocumentFile> listDocumentChildren(Context context, DocumentFile directory) {
        Cursor cursor = null;
        List<DocumentFile> resultList = null;
        try {
            resultList = new ArrayList<DocumentFile>();
            // The directory's own document ID names the parent whose children are listed.
            Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(directory.getUri(), DocumentsContract.getDocumentId(directory.getUri()));
            cursor = context.getContentResolver().query(uri, new String[]{StringDecoder.decode(StringDecoder.decode(""))}, null, null, null);

            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                // The first column is used as a document ID under the directory's tree, and each
                // child is wrapped as a single document. As in listFiles, a failure leaves an
                // empty or partial list.
                resultList.add(DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(directory.getUri(), name)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultList;
    }

    /**
     * Find the document for a given path.
     *
     * @param context
     * @param file    The path to find a document for
     * @return The document. Returns null if none is found.
     */
    public static DocumentFile findDocumentFile(Context context, String file) {
        DocumentFile result = null;
        try {
            Uri uri = toUri(file);
            // Returns null when the URI is not recognised as a document or cannot be read, and
            // also when any exception is thrown.
            if (uri != null && DocumentFile.isDocumentUri(context, uri)) {
                result = DocumentFile.fromSingleUri(context, uri);
                result = result != null && result.canRead() ? result : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Check if a path lies under one of the two storage roots on Android 10 and later.
     *
     * @param file The file to check
     * @return <code>true</code> if it lies under one of those roots.
     */
    public static boolean isSafPath(File file) {
        // Always false below API 29; from API 29 on, the absolute path has to start with the root
        // followed by one of the decoded suffixes.
        return Build.VERSION.SDK_INT >= 29 && (file.getAbsolutePath().startsWith(new StringBuffer().append(getRootPath()).append(StringDecoder.decode(StringDecoder.decode(""))).toString()) || file.getAbsolutePath().startsWith(new StringBuffer().append(getRootPath()).append(StringDecoder.decode(StringDecoder.decode(""))).toString()));
    }

    /**
     * Build the document URI for a given path.
     *
     * @param file The path to convert
     * @return A Uri pointing to the path.
     */
    public static Uri toUri(String file) {
        // The prefix test only decides which type segment buildUri gets; every other path,
        // including one outside the root, takes the second form.
        if (file.startsWith(new StringBuffer().append(getRootPath()).append(StringDecoder.decode(StringDecoder.decode(""))).toString())) {
            return buildUri(file, StringDecoder.decode(StringDecoder.decode("")));
        }
        else {
            return buildUri(file, StringDecoder.decode(StringDecoder.decode("")));
        }
    }

    private static Uri buildUri(String file, String type) {
        // replaceAll treats the root-plus-type prefix as a regular expression and removes every
        // match, not only a leading one. The remainder is split on a decoded separator, and empty
        // pieces from leading or repeated separators are skipped below, so the pieces "a", "", "b"
        // give two appended segments.
        String[] split = file.replaceAll(new StringBuffer().append(getRootPath()).append(type).toString(), "").split(StringDecoder.decode(StringDecoder.decode("")));
        // The URI begins with decoded constants, with the type inserted twice; each non-empty
        // segment is then appended after the separator.
        StringBuilder builder = new StringBuilder(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(StringDecoder.decode(StringDecoder.decode(""))).append(type).toString()).append(StringDecoder.decode(StringDecoder.decode(""))).toString()).append(type).toString());
        for (int i = 0; i < split.length; i++) {
            String dir = split[i];
            if (dir.length() != 0) {
                builder.append(StringDecoder.decode(StringDecoder.decode(""))).append(dir);
            }
        }
        return Uri.parse(builder.toString());
    }

    private static String getRootPath() {
        // Read on every call, so a change to AppConfig.dataDir affects all later conversions.
        return AppConfig.dataDir;
    }

    public static String formatMessage(String path) {
        // Wraps the path between decoded constants; showDialog sets the result once as plain text
        // and once parsed as HTML.
        return new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(StringDecoder.decode(StringDecoder.decode(""))).append(path).toString()).append(StringDecoder.decode(StringDecoder.decode(""))).toString()).append(StringDecoder.decode(StringDecoder.decode(""))).toString()).append(StringDecoder.decode(StringDecoder.decode(""))).toString();
    }

    public void showDialog(Activity activity, String path) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(StringDecoder.decode(StringDecoder.decode("")));
        dialog.setMessage(formatMessage(path));
        // Not cancelable, so back presses and outside touches leave it open and one of the two
        // buttons has to be used.
        dialog.setCancelable(false);
        dialog.setButton(StringDecoder.decode(StringDecoder.decode("")), this. new OpenDocumentClickListener(path, activity));
        dialog.setButton2(StringDecoder.decode(StringDecoder.decode("")), this. new CallbackClickListener());

        // The dialog's views are created during show(), so the message view can only be reached
        // after this call.
        dialog.show();
        Field mAlert = null;
        Field mMessage = null;
        try {
            Class<?> c;
            try {
                c = Class.forName(StringDecoder.decode(StringDecoder.decode("")));
            } catch (ClassNotFoundException e) {
                // A missing class is rethrown as an error that the catches below do not handle, so
                // it propagates out of showDialog.
                throw new NoClassDefFoundError(e.getMessage());
            }
            // Reads a private field of the dialog to get its controller, then the controller's
            // message TextView, so the message can be replaced with parsed HTML whose links
            // respond to taps. If either field is missing or inaccessible, the trace is printed
            // and the plain-text message stays.
            mAlert = c.getDeclaredField(StringDecoder.decode(StringDecoder.decode("")));
            mAlert.setAccessible(true);
            Object mAlertController = mAlert.get(dialog);
            mMessage = mAlertController.getClass().getDeclaredField(StringDecoder.decode(StringDecoder.decode("")));
            mMessage.setAccessible(true);
            TextView mMessageView = (TextView) mMessage.get(mAlertController);
            mMessageView.setText(Html.fromHtml(formatMessage(path)));
            mMessageView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Positive-button handler; it keeps the path and activity it needs to start the request.
     */
    class OpenDocumentClickListener implements DialogInterface.OnClickListener {
        private final String path;
        private final Activity activity;

        OpenDocumentClickListener(String path, Activity activity) {
            this.path = path;
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The tree URI is a decoded prefix followed by the raw path, and the URI of the
            // directory that fromTreeUri wraps is passed as an extra.
            Uri treeUri = Uri.parse(new StringBuffer().append(StringDecoder.decode(StringDecoder.decode(""))).append(path).toString());
            DocumentFile documentDirectory = DocumentFile.fromTreeUri(activity, treeUri);
            Intent intent = new Intent(StringDecoder.decode(StringDecoder.decode("")));
            // Grants read, write, persistable and prefix URI permissions to the receiving
            // activity.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            intent.putExtra(StringDecoder.decode(StringDecoder.decode("")), documentDirectory.getUri());

            // The result comes back to the activity's onActivityResult with request code 1000,
            // which the activity has to match in order to handle it.
            activity.startActivityForResult(intent, 1000);

        }
    }

    /**
     * Negative-button handler; it only forwards to the callback, and the framework dismisses the
     * dialog as it does for any button press.
     */
    class CallbackClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    /**
     * Implemented by the caller to learn that the dialog was declined; the positive button never
     * calls it.
     */
    public interface Callback {
        void onCancel();
    }
}
