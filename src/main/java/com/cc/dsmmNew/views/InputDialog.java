/*
 * Shows a titled text-input dialog, pre-filled with the hint text, and hands non-empty input to a
 * ResultListener when the positive button is pressed. The text field holds the positive button's
 * label rather than the entered text, and setText must be called before showInputDialog to change
 * it. The listener must be set before the user confirms, because OkClickListener calls it without
 * a null check.
 */
package com.cc.dsmmNew.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Selection;
import android.text.Spannable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cc.dsmmNew.R;
import com.strings.crypto.codec.core.StringDecoder;

/**
 * 编辑对话框——各种类型信息输入
 */
public class InputDialog {
    private final Activity activity;
    /**
     * Positive-button label; it keeps this default until setText replaces it.
     */
    private String text = StringDecoder.decode(StringDecoder.decode(""));
    private ResultListener listener;

    public InputDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * 设置文本
     *
     * @param text 要设置的字符串
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * 获取文本
     *
     * @return 当前设置的文本
     */
    public String getText() {
        return text;
    }

    /**
     * 设置结果监听器
     *
     * @param listener 结果监听器实例
     */
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * 显示输入对话框
     *
     * @param titleText 对话框标题文本
     * @param hintText  输入提示文本
     */
    public void showInputDialog(String titleText, String hintText) {
        // 填充自定义布局
        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.b2, null);
        EditText input = layout.findViewById(R.id.ew);

        // 设置标题
        TextView titleView = layout.findViewById(R.id.ev);
        titleView.setText(titleText);

        // 提示文本同时作为初始内容，并把光标移到末尾
        input.setHint(hintText);
        // Because the hint is also the initial content, the hint itself becomes visible only after
        // the user clears the field.
        input.setText(hintText);
        try {
            CharSequence text = input.getText();
            if (text instanceof Spannable) {
                Spannable spanText = (Spannable) text;
                // Placing the selection at the text length puts the cursor after the last
                // character, so a five-character hint leaves the cursor at index 5.
                Selection.setSelection(spanText, text.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 构建带确认按钮和中性按钮的对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);
        // The label is read once here; a later setText does not change a dialog that is already
        // showing.
        builder.setPositiveButton(getText(), new OkClickListener(input));
        // A null listener means this button only dismisses the dialog.
        builder.setNeutralButton(StringDecoder.decode(StringDecoder.decode("")), null);
        builder.show();
    }

    /**
     * 确认按钮点击监听器
     */
    class OkClickListener implements DialogInterface.OnClickListener {
        private final EditText input;

        OkClickListener(EditText input) {
            this.input = input;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // As a builder button, this one closes the dialog after any click, so the empty-input
            // toast appears with the dialog already gone and the user must reopen it.
            String result = null;
            CharSequence inputText = input.getText();
            if (inputText != null) {
                result = inputText.toString();
                if (result.isEmpty()) {
                    showToast(StringDecoder.decode(StringDecoder.decode("")));
                } else {
                    listener.onResult(result);
                }
            } else {
                showToast(StringDecoder.decode(StringDecoder.decode("")));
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
     * 结果监听器接口
     */
    public interface ResultListener {
        /**
         * Called on the main thread with the entered text, which is never empty.
         */
        void onResult(String result);
    }
}
