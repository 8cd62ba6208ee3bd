/*
 * Static error-level logging that passes the tag, message and optional throwable straight to
 * Log.e.
 */
package online.valvabex.common;

import android.util.Log;

/**
 * 游戏日志：错误信息写入 android.util.Log
 */
public class GameLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
