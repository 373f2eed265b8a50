/*
 * Shows a progress dialog while two bitmaps are loaded from the app's assets in a background task.
 * It then opens a dialog that shows one bitmap at a time: a button inside the layout toggles
 * between them, and the negative button saves the one in view to the device's image store.
 * loadAsset reads an asset fully into memory, passes the bytes through FileStreams.transformStream
 * and decodes the result as a bitmap. The toggle button's tag records which bitmap is showing, and
 * both the toggle and save listeners read it. showDialog runs only from onPostExecute, so the
 * fields are set before the dialog reads them.
 */
package com.cc.dsmmNew.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cc.dsmmNew.R;
import com.cc.dsmmNew.archive.FileStreams;
import com.strings.crypto.codec.core.StringDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 图片对话框——加载资源中的两张图片，可切换显示并保存
 */
public class ImageDialog {
    private final Activity activity;
    /**
     * Written on the background thread by doInBackground and read on the main thread after loading
     * ends; either bitmap is null when its loadAsset call failed.
     */
    private Bitmap firstBitmap;
    private Bitmap secondBitmap;
    private RelativeLayout layout;
    private Button button;
    private ImageView imageView;

    public ImageDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * 显示图像对话框，用来显示图片
     */
    public void show() {
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once; every call shows its own progress dialog and image dialog.
        new LoadImagesTask().execute();
    }

    private void showDialog() {
        // 对话框构建器
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // 获取自定义对话框的布局文件
        layout = (RelativeLayout) this.activity.getLayoutInflater().inflate(R.layout.b1, null);
        // 设置切换按钮和图片显示框
        button = layout.findViewById(R.id.eu);
        imageView = layout.findViewById(R.id.et);

        // 设置切换按钮显示的文本
        button.setText(StringDecoder.decode(StringDecoder.decode("")));
        // 设置切换按钮的标签（自定义）
        button.setTag(StringDecoder.decode(StringDecoder.decode("")));
        // 设置显示的图片
        imageView.setImageBitmap(firstBitmap);
        // 为对话框设置自定义View
        builder.setView(layout);
        // Back and outside taps do not close the dialog, so it ends only through its builder
        // buttons.
        builder.setCancelable(false);
        // 按钮监听——消极按钮用于保存，中性按钮无监听
        builder.setNegativeButton(
                StringDecoder.decode(StringDecoder.decode("")),
                new SaveClickListener()
        );
        builder.setNeutralButton(StringDecoder.decode(StringDecoder.decode("")), null);
        // 展示对话框
        builder.show();
        // button点击事件
        button.setOnClickListener(new ToggleClickListener());
    }

    /**
     * Runs on the AsyncTask worker thread and returns null on any exception, such as a missing
     * asset or a read error. The second argument only contributes its length.
     * BitmapFactory.decodeStream also returns null, without throwing, when the bytes are not a
     * decodable image.
     */
    public Bitmap loadAsset(String name, String truth) {
        Bitmap bitmap;
        try {
            InputStream is = activity.getResources().getAssets().open(name);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int count;
            // read returns -1 only at end of stream, so the whole asset is copied in chunks; a
            // 5000-byte asset takes five reads of 1024, 1024, 1024, 1024 and 904 bytes.
            while ((count = is.read(bytes)) > -1) {
                bos.write(bytes, 0, count);
            }
            bos.flush();
            bos.close();
            is.close();
            is = new ByteArrayInputStream(bos.toByteArray());
            is = FileStreams.transformStream(is, bos.size(), truth.length());
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            // 该方法在后台线程中调用，Toast 需在主线程显示
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(StringDecoder.decode(StringDecoder.decode("")));
                }
            });
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * 保存按钮点击监听器
     */
    class SaveClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                // The tag picks which bitmap is saved. Any exception from insertImage, such as a
                // missing storage permission, shows the second toast instead of the first. The
                // dialog closes after this click either way.
                if (button.getTag().equals(StringDecoder.decode(StringDecoder.decode("")))) {
                    MediaStore.Images.Media.insertImage(activity.getContentResolver(), firstBitmap, StringDecoder.decode(StringDecoder.decode("")), "");
                } else {
                    MediaStore.Images.Media.insertImage(activity.getContentResolver(), secondBitmap, StringDecoder.decode(StringDecoder.decode("")), "");
                }
                showToast(StringDecoder.decode(StringDecoder.decode("")));
            } catch (Exception e) {
                showToast(StringDecoder.decode(StringDecoder.decode("")));
            }
        }
    }

    /**
     * 切换按钮点击监听器
     */
    class ToggleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Each branch swaps the text, tag and image together; if the tag matches neither
            // value, nothing changes.
            if (button.getTag().equals(StringDecoder.decode(StringDecoder.decode("")))) {
                button.setText(StringDecoder.decode(StringDecoder.decode("")));
                button.setTag(StringDecoder.decode(StringDecoder.decode("")));
                imageView.setImageBitmap(secondBitmap);
            } else if (button.getTag().equals(StringDecoder.decode(StringDecoder.decode("")))) {
                button.setText(StringDecoder.decode(StringDecoder.decode("")));
                button.setTag(StringDecoder.decode(StringDecoder.decode("")));
                imageView.setImageBitmap(firstBitmap);
            }
        }
    }

    /**
     * 显示Toast消息
     *
     * @param content 要显示的文本内容
     */
    private void showToast(String content) {
        Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * 异步加载图片任务
     */
    private class LoadImagesTask extends AsyncTask<String, Void, Bitmap> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // 显示进度对话框
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(StringDecoder.decode(StringDecoder.decode("")));
            progressDialog.setCancelable(false);
            // 背景不变暗
            progressDialog.getWindow().setDimAmount((float) 0.0);
            progressDialog.show();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // 在后台线程中加载图片
            try {
                // The two assets load one after another. loadAsset catches its own exceptions, so
                // this catch sees only failures outside it. The bitmaps reach the main thread
                // through the fields, not through the returned value.
                firstBitmap = loadAsset(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
                secondBitmap = loadAsset(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // 在主线程中处理加载完成后的图片
            onImagesLoaded(result);
        }

        /**
         * The image dialog is shown even when one or both bitmaps failed to load.
         */
        protected void onImagesLoaded(Bitmap result) {
            // 图片加载完成后的处理
            // 关闭进度对话框
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            showDialog();
        }
    }
}
