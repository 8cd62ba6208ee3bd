/*
 * Base for 7-Zip-JBinding extraction callbacks that also answers password requests. Subclasses
 * supply the per-item output stream and the password, and may override the progress hooks, which
 * do nothing here. Any item that does not finish OK is logged and turned into a SevenZipException,
 * so a failed item surfaces as an exception instead of being skipped.
 */
package online.valvabex.module.import_progress.callback;

import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.SevenZipException;

import online.valvabex.common.GameLog;

/**
 * 解压回调的基类：子类给出输出流、密码和进度，这里记下失败的项，并让解压以异常结束
 */
public abstract class ExtractCallback implements IArchiveExtractCallback, ICryptoGetTextPassword {

    private static final String TAG = "EXTRACT_CALLBACK";

    @Override
    public void prepareOperation(ExtractAskMode extractAskMode) {
    }

    @Override
    public void setOperationResult(ExtractOperationResult extractOperationResult) throws SevenZipException {
        if (extractOperationResult != ExtractOperationResult.OK) {
            GameLog.e(TAG, "解压失败：" + extractOperationResult);
            throw new SevenZipException("解压失败：" + extractOperationResult);
        }
    }

    /**
     * Left empty so subclasses override only the progress they track.
     */
    @Override
    public void setTotal(long total) {
    }

    @Override
    public void setCompleted(long completeValue) throws SevenZipException {
    }
}
