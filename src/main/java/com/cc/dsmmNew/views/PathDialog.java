/*
 * Shows a dialog for typing a file-system path, pre-filled with the path given at construction,
 * with confirm, cancel and paste buttons. On confirm, an existing file is reported as its parent
 * directory plus its name, and an existing directory as its path with a trailing separator. An
 * empty entry just closes the dialog, and a path that does not exist is ignored. The paste button
 * fills the field with trimmed clipboard text and leaves the dialog open. The path field keeps its
 * constructor value; confirmed input is passed only to the PathListener.
 */
package com.cc.dsmmNew.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cc.dsmmNew.R;
import com.strings.crypto.codec.core.StringDecoder;

import java.io.File;

/**
 * 路径对话框——进行路径的输入
 */
public class PathDialog {
    private final Activity activity;
    /**
     * Set only by the constructor and never updated from what the user types.
     */
    private String path;
    private PathListener listener;

    public PathDialog(Activity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    /**
     * 设置监听器
     *
     * @param listener 监听器实例
     */
    public void setListener(PathListener listener) {
        this.listener = listener;
    }

    /**
     * 获取当前路径
     *
     * @return 当前路径
     */
    public String getPath() {
        return path;
    }

    /**
     * 显示路径输入对话框
     */
    public void show() {
        // 填充自定义布局
        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.b2, null);
        EditText pathInput = layout.findViewById(R.id.ew);
        pathInput.setText(getPath());

        // 设置输入光标到最后
        try {
            CharSequence text = pathInput.getText();
            if (text instanceof Spannable) {
                Spannable spanText = (Spannable) text;
                Selection.setSelection(spanText, text.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 构建带三个按钮的对话框
        TextView titleView = layout.findViewById(R.id.ev);
        titleView.setText(StringDecoder.decode(StringDecoder.decode("")));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The deprecated setButton, setButton2 and setButton3 calls set the positive, negative and
        // neutral buttons respectively.
        AlertDialog dialog = builder.create();
        dialog.setView(layout);
        dialog.setButton(StringDecoder.decode(StringDecoder.decode("")), new PathConfirmListener(pathInput, dialog));
        dialog.setButton2(StringDecoder.decode(StringDecoder.decode("")), new CancelClickListener());
        dialog.setButton3(StringDecoder.decode(StringDecoder.decode("")), new NeutralClickListener());
        // show must come before getButton, because the dialog's buttons do not exist until its
        // view is created.
        dialog.show();

        // 粘贴按钮直接设置点击监听，点击后对话框不会关闭
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new PasteClickListener(pathInput));
    }

    /**
     * 确认按钮点击监听器
     */
    class PathConfirmListener implements DialogInterface.OnClickListener {
        private final EditText pathInput;
        private final AlertDialog dialog;

        PathConfirmListener(EditText pathInput, AlertDialog dialog) {
            this.pathInput = pathInput;
            this.dialog = dialog;
        }

        @Override
        public void onClick(DialogInterface dialog2, int which) {
            // The listener is called without a null check, so setListener must be used before a
            // non-empty, existing path is confirmed.
            CharSequence path = pathInput.getText();
            if (path == null) {
                return;
            }

            // 为空说明只需要退出；不为空则进行对应文件/路径的选择
            if (path.toString().isEmpty()) {
                dialog.dismiss();
            } else {
                // For an existing file such as /sdcard/a.txt, this calls onFileChosen("/sdcard",
                // "a.txt"); a bare relative name like a.txt gives a null parent.
                File file = new File(path.toString());
                if (file.exists()) {
                    String dirPath = file.getPath();
                    if (file.isFile()) {
                        listener.onFileChosen(file.getParent(), file.getName());
                    } else {
                        // java.io.File drops a trailing separator, so /sdcard/Download/ gives
                        // getPath "/sdcard/Download", and the separator is added back here before
                        // onPathChosen.
                        dirPath = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
                        listener.onPathChosen(dirPath);
                    }
                }
            }
        }
    }

    /**
     * 粘贴按钮点击监听器
     */
    class PasteClickListener implements View.OnClickListener {
        private final EditText pathInput;

        PasteClickListener(EditText pathInput) {
            this.pathInput = pathInput;
        }

        @Override
        public void onClick(View v) {
            try {
                // Each readClipboard call reads the clipboard again. If the clipboard holds no
                // text, getText returns null and the resulting NullPointerException is caught
                // below, leaving the field unchanged.
                if (readClipboard() != null && !readClipboard().isEmpty()) {
                    pathInput.setText(readClipboard());
                    CharSequence text = pathInput.getText();
                    if (text instanceof Spannable) {
                        Spannable spanText = (Spannable) text;
                        Selection.setSelection(spanText, text.length());
                    }
                    // This toast shows only when text was actually pasted.
                    showToast(StringDecoder.decode(StringDecoder.decode("")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 取消按钮点击监听器
     */
    class CancelClickListener implements DialogInterface.OnClickListener {

        /**
         * The body is empty, but the button still dismisses the dialog after the click.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * 中性按钮点击监听器
     */
    class NeutralClickListener implements DialogInterface.OnClickListener {
        /**
         * The button's own OnClickListener set in show replaces the dialog's click handling, so
         * this listener is not called and the paste button does not dismiss the dialog.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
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
     * 读取剪贴板内容
     *
     * @return 剪贴板文本内容
     */
    private String readClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(StringDecoder.decode(StringDecoder.decode("")));
        // Leading and trailing whitespace is trimmed, so " /sdcard/x \n" becomes "/sdcard/x". A
        // ClassCastException from the cast above propagates to PasteClickListener's catch.
        return clipboardManager.getText().toString().trim();
    }

    /**
     * 路径监听器接口
     */
    public interface PathListener {
        /**
         * The path passed here always ends with File.separator.
         */
        void onPathChosen(String newPath);

        /**
         * path is the parent directory without a trailing separator and may be null for a bare
         * relative name.
         */
        void onFileChosen(String path, String name);
    }
}
