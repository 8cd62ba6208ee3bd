/*
 * Formats byte counts as short text with binary units, either directly or for a file or folder
 * measured recursively by commons-io.
 */
package online.valvabex.common.util;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件大小
 */
public class FileSizeUtils {

    /**
     * 文件或文件夹（含全部内容）的大小文本
     */
    public static String getFileSize(File file) {
        return formatFileSize(FileUtils.sizeOf(file));
    }

    public static String formatFileSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Example: for 1536 bytes, 1536/1024 = 1.5 with the unit KB, which prints "1.5KB". Scaling
        // stops at TB, so larger values stay in TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 1024 prints
        // "1KB".
        return new DecimalFormat("#.##").format(value) + units[unit];
    }
}
