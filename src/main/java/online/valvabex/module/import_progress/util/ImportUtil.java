/*
 * Declares only the callback interface through which an import reports text and error messages,
 * status changes, the total bytes and archive count at start, byte progress, the final file count,
 * and each extracted folder with its status.
 */
package online.valvabex.module.import_progress.util;

import online.valvabex.module.import_progress.Abstract.ZipAbstract;

/**
 * 导入
 */
public class ImportUtil {

    /**
     * 导入进度监听器
     */
    public interface onCopyListener {

        void addMessage(String message);

        void addErrorMessage(String message);

        void addErrorMessage(Throwable throwable);

        void changeImportType(Integer status);

        /**
         * @param total 要解压的总字节数
         */
        void onBegin(long total, int archiveCount);

        void onProgress(Long progress);

        void onFinish(long fileCount);

        /**
         * @param path          解压到的目录
         * @param extensionName 扩展名称（多个扩展用 {!@#$%^&*~} 连接），不是扩展时为 null
         */
        void onExtractSaved(String path, String extensionName, ZipAbstract.ExtractStatus status);
    }
}
