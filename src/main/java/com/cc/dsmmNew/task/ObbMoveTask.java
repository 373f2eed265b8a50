/*
 * An AsyncTask that moves one ObbData file between the local external directory and the
 * SAF-granted directory, in the direction opposite to where it now lies. onPreExecute shows a
 * non-cancelable progress dialog; doInBackground runs moveObb on a worker thread. Messages passed
 * to publishProgress appear as Toasts on the UI thread, and onPostExecute closes the dialog and
 * notifies the listener. After a successful copy, the ObbData path is updated and saved, and the
 * source is deleted.
 */
package com.cc.dsmmNew.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.cc.dsmmNew.archive.DocumentFileHelper;
import com.cc.dsmmNew.archive.FileUtils;
import com.cc.dsmmNew.config.AppConfig;
import com.cc.dsmmNew.entity.ObbData;
import com.strings.crypto.codec.core.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * obb移动任务
 */
public class ObbMoveTask extends AsyncTask<String, String, String> {
    /**
     * Optional. onComplete fires once doInBackground returns, whether the move succeeded or not.
     */
    private OnFinishListener listener;
    private ProgressDialog progressDialog;
    private Context context;
    private ObbData obbData;

    /**
     * The context serves the ProgressDialog, the Toasts and every content-resolver call.
     */
    public ObbMoveTask(Context context, ObbData obbData) {
        this.context = context;
        this.obbData = obbData;
    }

    public void setListener(OnFinishListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(StringDecoder.decode(StringDecoder.decode("")));
        progressDialog.setMessage(StringDecoder.decode(StringDecoder.decode("")));
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        // Any exception from moveObb, such as a failed stream open, becomes one toast instead of
        // failing the task. The result is null either way.
        try {
            //执行obb移动
            moveObb();
        } catch (Exception e) {
            //移动失败时发布提示
            publishProgress(StringDecoder.decode(StringDecoder.decode("")));
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Shows only the first value passed to publishProgress.
        Toast.makeText(context, values[0], Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (listener != null) {
            listener.onComplete();
        }
    }

    private void moveObb() throws IOException {
        // The parent folder name is reused on the other side. For a path A/B/c.obb, name is B, and
        // the file goes into a folder B under the other root.
        File file = new File(obbData.getPath());
        //获取所在文件夹名
        String parentPath = file.getParent();
        String name = new File(parentPath).getName();

        //文件位于本地目录下时，复制到授权目录
        if (obbData.getPath().startsWith(AppConfig.externalDir + StringDecoder.decode(StringDecoder.decode("")) + name)) {
            //授权目录下的目标文件夹
            String targetFolder = AppConfig.grantedDir + StringDecoder.decode(StringDecoder.decode("")) + name;
            //获取授权目录的DocumentFile
            Uri grantedUri = DocumentFileHelper.toUri(AppConfig.grantedDir + StringDecoder.decode(StringDecoder.decode("")));
            // A null or unreadable granted tree makes moveObb return quietly, with no toast,
            // though the listener still fires.
            DocumentFile grantedDir = DocumentFile.fromTreeUri(context, grantedUri);
            if (grantedDir == null) return;
            if (!grantedDir.canRead()) return;
            //如果目标目录不存在，则创建
            File parent = new File(targetFolder);
            // Existence is checked with a plain File, but the folder is created through the
            // granted SAF tree.
            if (!parent.exists()) grantedDir.createDirectory(name);

            //创建目标文件
            String mimeType = StringDecoder.decode(StringDecoder.decode(""));
            Uri parentUri = DocumentFileHelper.toUri(targetFolder);
            //检查是否有对应的权限
            DocumentFile parentDocumentFile = DocumentFile.fromSingleUri(context, parentUri);
            if (parentDocumentFile == null) return;
            if (!parentDocumentFile.canRead()) return;
            // Creates the new document under the target folder with the obb's file name. A null
            // Uri is reported by toast and stops the move.
            Uri targetUri = DocumentsContract.createDocument(context.getContentResolver(), parentUri, mimeType, file.getName());
            if (targetUri == null) {
                publishProgress(StringDecoder.decode(StringDecoder.decode("")));
                return;
            }
            //复制
            FileInputStream inputStream = new FileInputStream(file);
            ParcelFileDescriptor destPfd;
            try {
                // If the descriptor cannot be opened, the input stream is closed here before
                // rethrowing, because copyStream never receives it.
                destPfd = context.getContentResolver().openFileDescriptor(targetUri, StringDecoder.decode(StringDecoder.decode("")));
            } catch (FileNotFoundException e) {
                inputStream.close();
                throw e;
            }
            FileOutputStream destOs = new ParcelFileDescriptor.AutoCloseOutputStream(destPfd);
            // copyStream closes both streams in all cases; AutoCloseOutputStream also closes the
            // descriptor.
            boolean copied = copyStream(inputStream, destOs);
            // Only a finished copy updates and saves the path and deletes the whole source folder.
            // Otherwise the source is kept.
            if (copied) {
                //更新obb路径
                obbData.setPath(targetFolder + StringDecoder.decode(StringDecoder.decode("")) + file.getName());
                obbData.save();
                //删除文件夹
                FileUtils.deleteRecursively(file.getParentFile());
            }
        } else {
            // The file is not under the local directory. If it is readable as a plain File,
            // nothing is moved and only a toast is shown.
            if (file.canRead()) {
                publishProgress(StringDecoder.decode(StringDecoder.decode("")));
            } else if (DocumentFileHelper.isSafPath(file)) {
                //本地目标文件夹
                String targetFolder = AppConfig.externalDir + StringDecoder.decode(StringDecoder.decode("")) + name;
                File destFolder = new File(targetFolder);
                // mkdir creates only the last folder level, and its result is not checked.
                if (!destFolder.exists()) destFolder.mkdir();
                // The copy reads through this document's Uri rather than the plain path.
                DocumentFile documentFile = DocumentFileHelper.findDocumentFile(context, obbData.getPath());

                //这里复制文件
                String targetPath = targetFolder + StringDecoder.decode(StringDecoder.decode("")) + file.getName();
                InputStream source = context.getContentResolver().openInputStream(documentFile.getUri());
                FileOutputStream destOs;
                try {
                    // If the target cannot be opened, the source stream is closed before
                    // rethrowing.
                    destOs = new FileOutputStream(targetPath);
                } catch (FileNotFoundException e) {
                    source.close();
                    throw e;
                }
                boolean copied = copyStream(source, destOs);
                // On success the new path is saved and only the SAF document is deleted, not its
                // folder, unlike the other branch.
                if (copied) {
                    obbData.setPath(targetPath);
                    obbData.save();
                    documentFile.delete();
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. It returns true only if the whole copy ran
     * without an exception, and it closes both streams in every case.
     */
    private boolean copyStream(InputStream source, FileOutputStream dest) {
        try {
            byte[] buf = new byte[1024];
            int len;
            int total = 0;
            while ((len = source.read(buf)) != -1) {
                total += len;
                dest.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
                if (dest != null) {
                    dest.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when the copy threw, after the streams have been closed.
        return false;
    }

    //完成的回调接口
    public interface OnFinishListener {
        /**
         * Called on the UI thread from onPostExecute once per run.
         */
        void onComplete();
    }
}
