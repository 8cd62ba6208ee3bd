package online.valvabex.common.util;

/**
 * 文件名工具
 */
public class FileUtil {

    /**
     * 路径的最后一段（压缩包内路径用 / 分隔）
     */
    public static String getFileName(String path) {
        // With no slash, lastIndexOf gives -1 and the whole string is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
