/*
 * Shows toasts: short ones for plain and success messages, long ones for errors.
 */
package online.valvabex.common.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示
 */
public class RxToast {

    /**
     * Toast.makeText needs a thread with a Looper, normally the UI thread.
     */
    public static void showToastShort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void success(Context context, String msg) {
        showToastShort(context, msg);
    }

    public static void error(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
