/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package online.valvabex.android.module.download.databinding;

/**
 * 不再重试的下载错误
 */
public class CustomException extends RuntimeException {

    public CustomException(String message) {
        super(message);
    }
}
