/*
 * Builds platform AlertDialogs for lists, text input, confirmation and loading, and wraps each one
 * in a BasePopupView. Most helpers show the dialog before returning it. Every callback runs from
 * the dialog's click handling on the UI thread.
 */
package online.valvabex.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.lxj.xpopup.core.BasePopupView;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * 弹窗，都是平台对话框
 */
public class XPopupUtil {

    /**
     * 居中列表，选中后回调 (位置, 文本)
     */
    public static BasePopupView asCenterList(Context context, String title, String[] options, BiConsumer<Integer, String> onSelect) {
        // asList only builds the dialog, so this helper shows it before returning.
        return asList(context, title, options, onSelect).show();
    }

    /**
     * 依附于某个控件的列表，返回未显示的弹窗
     */
    public static BasePopupView asAttachList(Context context, String[] options, View atView, BiConsumer<Integer, String> onSelect) {
        return asList(context, null, options, onSelect);
    }

    public static BasePopupView asInput2Confirm(Context context, String title, String inputContent, Consumer<String> onConfirm) {
        // Passes a null message, so the dialog shows only the title and the input field.
        return asInput2Confirm(context, title, null, inputContent, onConfirm);
    }

    /**
     * 输入框，inputContent 为默认内容，只能确认
     */
    public static BasePopupView asInput2Confirm(Context context, String title, String content, String inputContent, Consumer<String> onConfirm) {
        EditText editText = new EditText(context);
        editText.setId(android.R.id.edit);
        editText.setText(inputContent);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setView(editText)
                .setCancelable(false)
                .setPositiveButton("确定", (d, which) -> onConfirm.accept(editText.getText().toString()))
                .create();
        return new BasePopupView(dialog).show();
    }

    public static BasePopupView asConfirm(Context context, String title, String content, Runnable onConfirm) {
        // The negative button has no listener, so choosing it only dismisses the dialog and
        // onConfirm is not called.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton("确定", (d, which) -> onConfirm.run())
                .setNegativeButton("取消", null)
                .create();
        return new BasePopupView(dialog).show();
    }

    /**
     * 加载中，返回已显示的弹窗
     */
    public static BasePopupView loading(Context context, String title) {
        // The dialog has no buttons and cannot be cancelled, so the user cannot dismiss it; only
        // code holding the returned handle can.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(title)
                .setCancelable(false)
                .create();
        return new BasePopupView(dialog).show();
    }

    private static BasePopupView asList(Context context, String title, String[] options, BiConsumer<Integer, String> onSelect) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(options, (d, which) -> onSelect.accept(which, options[which]))
                .create();
        return new BasePopupView(dialog);
    }
}
