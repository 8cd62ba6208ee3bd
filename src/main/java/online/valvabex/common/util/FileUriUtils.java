/*
 * Turns absolute paths into display text by replacing every occurrence of the external storage
 * root, e.g. <root>/games becomes 内部存储/games.
 */
package online.valvabex.common.util;

import android.os.Environment;

/**
 * 路径显示
 */
public class FileUriUtils {

    /**
     * 把外部存储根目录换成“内部存储”，得到给玩家看的路径
     */
    public static String replacePath(String path) {
        return path.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "内部存储");
    }
}
