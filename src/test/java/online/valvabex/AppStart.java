/*
 * A JUnit test used as a command-line driver. It points GameResourceUtil at the game folder,
 * builds the extension activity and prints one tab-separated line per list row. Then, if an
 * archive is given, it opens ImportProgress with a VIEW intent on that file. It pumps the main
 * looper until the status text ends in status 2 or -1. The waiting helper runs a callback on every
 * round, and that callback answers whatever dialog has appeared and the page's importData request.
 */
package online.valvabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import online.valvabex.android.module.extension.ExtensionManageActivity;
import online.valvabex.android.module.extension.bridge.BridgeHelper;
import online.valvabex.common.util.GameResourceUtil;
import online.valvabex.module.import_progress.ImportProgress;
import online.valvabex.progress.R;

/**
 * Starts the app under Robolectric (see the README): -Dgame=FOLDER shows the launcher's extension
 * list, -Darchive=FILE then imports the archive, answering each dialog with its first choice.
 * It plays the game page: it answers importData and leaves the rest unanswered.
 */
@RunWith(SevenRunner.class)
public class AppStart {

    /**
     * Polls for at most 60 s and returns on timeout without failing. Each round idles the main
     * looper, runs the callback and sleeps 50 ms so that background work can post results. The
     * last idle runs anything posted during the final round before the caller reads the views.
     */
    private static void idleUntil(BooleanSupplier done, Runnable meanwhile) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            meanwhile.run();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        if (System.getProperty("game") != null) {
            GameResourceUtil.setGamePath(new File(System.getProperty("game")).getAbsolutePath());
        }
        ExtensionManageActivity launcher = Robolectric.buildActivity(ExtensionManageActivity.class).setup().get();
        // The list wait carries its own 10 s limit inside the condition, so an empty list ends the
        // wait after 10 s instead of the helper's 60 s.
        long end = System.currentTimeMillis() + 10_000;
        ViewGroup list = launcher.findViewById(R.id.version_list_recycler);
        idleUntil(() -> list.getChildCount() > 0 || System.currentTimeMillis() > end, () -> { });
        System.out.println("扩展名称\t扩展大小\t是否开启\t是否显示");
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.version_list_name)).getText() + "\t"
                    + ((TextView) row.findViewById(R.id.version_list_size)).getText() + "\t"
                    + ((Switch) row.findViewById(R.id.extension_list_enable)).isChecked() + "\t"
                    + ((Switch) row.findViewById(R.id.extension_list_show)).isChecked());
        }
        if (System.getProperty("archive") == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(System.getProperty("archive")).getAbsoluteFile()));
        ImportProgress importProgress = Robolectric.buildActivity(ImportProgress.class, intent).setup().get();
        TextView status = importProgress.findViewById(R.id.import_status);
        WebView webView = importProgress.findViewById(R.id.import_web_view);
        // One-element arrays let the lambda update state across rounds. Remembering the last
        // answered dialog keeps a dialog that is still showing from being clicked again.
        AlertDialog[] answered = {null};
        boolean[] dataAnswered = {false};
        // Matches status text ending in full-width parentheses around 2 or -1, for example "（2）".
        idleUntil(() -> status.getText().toString().matches(".*（(2|-1)）"), () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != answered[0] && dialog.isShowing()) {
                answered[0] = dialog;
                // List dialogs get their first item, and every other dialog gets its positive
                // button.
                if (dialog.getListView() != null && dialog.getListView().getCount() > 0) {
                    shadowOf(dialog).clickOnItem(0);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
            }
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the latest evaluated script can be read, so it is checked every round, and
            // importData is answered just once.
            if (!dataAnswered[0] && script != null && script.contains("onImportData")) {
                dataAnswered[0] = true;
                ((BridgeHelper.JsBridge) shadowOf(webView).getJavascriptInterface(BridgeHelper.BRIDGE_NAME)).onImportData(true);
            }
        });
        System.out.println(((TextView) importProgress.findViewById(R.id.import_log)).getText());
        System.out.println(status.getText());
    }
}
