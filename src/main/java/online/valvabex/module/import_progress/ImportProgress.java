/*
 * Imports the archive named by the launching intent's URI. A pool thread runs SevenUtil's
 * extraction while the listener reports status, progress and log lines back to the UI thread. A
 * WebView driven by BridgeHelper registers extracted extensions in the game's config and imports
 * game data. Its import answer releases importDataCountDownLatch. An extracted folder that holds
 * the game marker file becomes the current game folder.
 */
package online.valvabex.module.import_progress;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiaoleilu.hutool.util.StrUtil;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import online.valvabex.android.module.extension.bridge.BridgeHelper;
import online.valvabex.android.module.extension.bridge.OnJsBridgeCallback;
import online.valvabex.common.util.FileUriUtils;
import online.valvabex.common.util.GameResourceUtil;
import online.valvabex.common.util.ThreadUtil;
import online.valvabex.module.import_progress.Abstract.ZipAbstract.ExtractStatus;
import online.valvabex.module.import_progress.enums.FileEnum;
import online.valvabex.module.import_progress.util.ImportUtil;
import online.valvabex.module.import_progress.util.SevenUtil;
import online.valvabex.progress.R;

/**
 * 导入页面：用 SevenUtil 解压打开的压缩包，显示进度和日志
 */
public class ImportProgress extends Activity {

    private static final String TAG = "IMPORT_PROGRESS";

    public BridgeHelper bridgeHelper;

    /**
     * 游戏页面回答 importData 后放行
     */
    public final CountDownLatch importDataCountDownLatch = new CountDownLatch(1);

    private SevenUtil sevenUtil;
    private TextView statusText;
    private TextView logText;
    private ProgressBar progressBar;
    /**
     * Volatile because onBegin writes it on the worker thread while progress lambdas read it on
     * the UI thread. It starts at 1, so progress reported before onBegin cannot divide by zero.
     */
    private volatile long progressMax = 1;

    private final ImportUtil.onCopyListener listener = new ImportUtil.onCopyListener() {
        @Override
        public void addMessage(String message) {
            // The listener is called from the extraction thread, so log lines are appended on the
            // UI thread.
            runOnUiThread(() -> logText.append(message + "\n"));
        }

        @Override
        public void addErrorMessage(String message) {
            Log.e(TAG, message);
            runOnUiThread(() -> logText.append("【错误】" + message + "\n"));
        }

        @Override
        public void addErrorMessage(Throwable throwable) {
            Log.e(TAG, "导入异常", throwable);
            // String.valueOf gives the throwable's toString, its class name plus message.
            addErrorMessage(String.valueOf(throwable));
        }

        @Override
        public void changeImportType(Integer status) {
            // Statuses are Integer objects, so they are compared with equals. An unknown code
            // shows an empty description alongside the raw number.
            String info = Arrays.stream(ExtractStatus.values())
                    .filter(extractStatus -> extractStatus.getStatus().equals(status))
                    .map(ExtractStatus::getInfo)
                    .findFirst().orElse("");
            runOnUiThread(() -> statusText.setText(getString(R.string.import_status, info, status)));
        }

        @Override
        public void onBegin(long total, int archiveCount) {
            // A total of 0 is raised to 1, so progress never divides by zero.
            progressMax = Math.max(total, 1);
            changeImportType(ExtractStatus.EXTRACTING.getStatus());
        }

        @Override
        public void onProgress(Long progress) {
            // Example: 512 of 2048 gives 512 * 100 / 2048 = 25. Multiplying before dividing keeps
            // long integer division from flooring every step to 0.
            runOnUiThread(() -> progressBar.setProgress((int) (progress * 100 / progressMax)));
        }

        @Override
        public void onFinish(long fileCount) {
            // Sets the bar to its maximum regardless of the last reported progress, so truncation
            // cannot leave it short of full.
            runOnUiThread(() -> progressBar.setProgress(progressBar.getMax()));
        }

        @Override
        public void onExtractSaved(String path, String extensionName, ExtractStatus status) {
            // A folder with the game marker file counts as a whole game and becomes the current
            // game. Only otherwise are the names in extensionName registered as extensions.
            if (new File(path, FileEnum.GAME_FOLDER_FILE).isFile()) {
                GameResourceUtil.setGamePath(path);
                addMessage("当前游戏已切换为：" + FileUriUtils.replacePath(path));
            } else if (StrUtil.isNotEmpty(extensionName)) {
                // extensionName can hold several names joined by this separator, and empty pieces
                // are skipped.
                for (String name : StrUtil.split(extensionName, "{!@#$%^&*~}")) {
                    if (StrUtil.isNotEmpty(name)) {
                        // addExtension posts its script to the main thread, so it can be called
                        // from the extraction thread. The answer arrives in onAddExtension below.
                        bridgeHelper.addExtension(name, true);
                    }
                }
            }
            addMessage("导入完成：" + FileUriUtils.replacePath(path));
            changeImportType(ExtractStatus.FINISH.getStatus());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_progress_activity);
        statusText = findViewById(R.id.import_status);
        logText = findViewById(R.id.import_log);
        progressBar = findViewById(R.id.import_progress);
        // Built before the worker starts, so bridgeHelper is assigned before any extraction
        // callback calls addExtension. This also starts loading the game page.
        bridgeHelper = new BridgeHelper(findViewById(R.id.import_web_view), new OnJsBridgeCallback.OnJsBridgeCallbackImpl() {
            @Override
            public void onImportData(boolean success) {
                listener.addMessage(success ? "游戏数据已导入" : "游戏数据导入失败");
                // Released whatever the outcome, so a waiting thread resumes even when the import
                // failed.
                importDataCountDownLatch.countDown();
            }

            @Override
            public void onAddExtension(boolean success, String name) {
                listener.addMessage((success ? "已添加扩展：" : "添加扩展失败：") + name);
            }
        });
        listener.changeImportType(ExtractStatus.INIT.getStatus());
        // getData may be null; the resulting failure then happens inside the worker's try and ends
        // as the ERROR status.
        Uri data = getIntent().getData();
        // Extraction runs off the UI thread. Any Throwable, errors included, is logged and shown
        // as the ERROR status instead of ending silently on the pool thread.
        ThreadUtil.getThreadPool().execute(() -> {
            try {
                sevenUtil = new SevenUtil(data, this, listener);
                sevenUtil.extractTask(data.getLastPathSegment());
            } catch (Throwable e) {
                listener.addErrorMessage(e);
                listener.changeImportType(ExtractStatus.ERROR.getStatus());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // sevenUtil is still null if the activity is destroyed before the worker has constructed
        // it.
        if (sevenUtil != null) {
            sevenUtil.destroyed();
        }
    }
}
