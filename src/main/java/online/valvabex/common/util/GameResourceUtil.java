/*
 * Persists the current game folder path in a private SharedPreferences file and reads it back. The
 * preferences are reached through AppUtils' context, so AppUtils.init must run first.
 */
package online.valvabex.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * 当前游戏目录，保存在应用的设置中
 */
public class GameResourceUtil {

    private static final String PREFERENCES = "game_resource";
    private static final String GAME_PATH = "game_path";

    public static String getGamePath() {
        // Returns null when no path has ever been saved.
        return preferences().getString(GAME_PATH, null);
    }

    public static void setGamePath(String gamePath) {
        // apply writes to disk asynchronously, but getGamePath sees the new value at once through
        // the in-memory preferences.
        preferences().edit().putString(GAME_PATH, gamePath).apply();
    }

    /**
     * 应用的外部文件目录，私有版本放在这里
     */
    public static File getAppRootFiles(Context context) {
        return context.getExternalFilesDir(null);
    }

    private static SharedPreferences preferences() {
        return AppUtils.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
