/*
 * Static holder for the application context, which App.onCreate sets through init.
 */
package online.valvabex.common.util;

import android.content.Context;

/**
 * 应用信息，上下文由 Application 启动时传入
 */
public class AppUtils {

    private static Context context;

    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so an activity passed here
        // is not held. Until init runs, getContext returns null and getAppPackageName throws.
        AppUtils.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppPackageName() {
        return context.getPackageName();
    }
}
