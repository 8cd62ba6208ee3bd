/*
 * Initialises AppUtils with the application when the process starts.
 */
package online.valvabex.common;

import android.app.Application;

import online.valvabex.common.util.AppUtils;

/**
 * 应用入口：把应用上下文交给 AppUtils
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.init(this);
    }
}
