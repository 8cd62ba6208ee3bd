/*
 * Checked exception, so callers must catch or declare it. It carries only a message.
 */
package online.valvabex.module.import_progress.exception;

/**
 * 未能解析出扩展名称
 */
public class AnalysisFileNameException extends Exception {

    public AnalysisFileNameException(String message) {
        super(message);
    }
}
