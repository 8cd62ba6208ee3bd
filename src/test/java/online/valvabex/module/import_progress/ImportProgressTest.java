package online.valvabex.module.import_progress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import online.valvabex.SevenRunner;
import online.valvabex.android.module.extension.bridge.BridgeHelper;
import online.valvabex.common.util.GameResourceUtil;
import online.valvabex.progress.R;

@RunWith(SevenRunner.class)
public class ImportProgressTest {

    private static final int FINISH = 2;
    private static final int ERROR = -1;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Deque<Consumer<AlertDialog>> answers = new ArrayDeque<>();
    private final List<String> defaultsSeen = new ArrayList<>();
    private AlertDialog answered;
    private ActivityController<ImportProgress> controller;
    private File game;

    @Before
    public void setUp() throws Exception {
        game = folder.newFolder("game");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    static File zip(File file, Object... namesAndContents) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                Object content = namesAndContents[i + 1];
                out.write(content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static Consumer<AlertDialog> item(int index) {
        return dialog -> shadowOf(dialog).clickOnItem(index);
    }

    private Consumer<AlertDialog> input(String text) {
        return dialog -> {
            EditText edit = dialog.findViewById(android.R.id.edit);
            defaultsSeen.add(edit.getText().toString());
            if (text != null) {
                edit.setText(text);
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        };
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private WebView webView() {
        return controller.get().findViewById(R.id.import_web_view);
    }

    private BridgeHelper.JsBridge page() {
        return (BridgeHelper.JsBridge) shadowOf(webView()).getJavascriptInterface(BridgeHelper.BRIDGE_NAME);
    }

    /**
     * Opens ImportProgress on the archive as the system does, answers its dialogs in turn and, as
     * the game page, its importData, until the status shows.
     */
    private String importArchive(File archive, int status) throws Exception {
        controller = Robolectric.buildActivity(ImportProgress.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive))).setup();
        long end = System.currentTimeMillis() + 20_000;
        boolean dataAnswered = false;
        while (!text(R.id.import_status).endsWith("（" + status + "）")) {
            assertTrue("timed out: " + text(R.id.import_log), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != answered && dialog.isShowing()) {
                answered = dialog;
                answers.remove().accept(dialog);
            }
            String script = shadowOf(webView()).getLastEvaluatedJavascript();
            if (!dataAnswered && script != null && script.contains("onImportData")) {
                dataAnswered = true;
                page().onImportData(true);
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
        return text(R.id.import_log);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fullPackageBecomesANewPrivateVersionWithoutItsInnerFolder() throws Exception {
        byte[] settings = new byte[600_000];
        new Random(1).nextBytes(settings);
        File archive = zip(folder.newFile("full.zip"),
                "pkg/game/Version.txt", "1.10",
                "pkg/index.html", "<html></html>",
                "pkg/无名杀 - 数据 - 2024-01-01 00:00:00", "{\"config\":1}",
                "pkg/AppData/WebViewUserData/Local Storage/000003.log", settings);
        answers.add(item(0));
        answers.add(input("v1"));
        String log = importArchive(archive, FINISH);

        File version = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "v1");
        assertEquals("1.10", read(new File(version, "game/Version.txt")));
        assertFalse(log, new File(version, "pkg").exists());
        assertEquals(version.getPath(), GameResourceUtil.getGamePath());
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("config\\\":1"));
        assertTrue(log, log.contains("游戏数据已导入"));
        File webViewData = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "app_webview_v1/Local Storage/000003.log");
        assertArrayEquals(settings, Files.readAllBytes(webViewData.toPath()));
    }

    @Test
    public void fullPackageOverTheCurrentVersionOrInSharedStorage() throws Exception {
        GameResourceUtil.setGamePath(game.getPath());
        File archive = zip(folder.newFile("full.zip"), "game/Version.txt", "2.0");
        answers.add(item(0));
        importArchive(archive, FINISH);
        assertEquals("2.0", read(new File(game, "game/Version.txt")));
        controller.pause().stop().destroy();

        answers.add(item(2));
        controller = Robolectric.buildActivity(ImportProgress.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive))).setup();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != answered && dialog.isShowing()) {
                answered = dialog;
                answers.remove().accept(dialog);
            }
            Thread.sleep(20);
        }
        assertEquals("未获取到SD卡权限，无法解压，请检查系统设置。", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answers.add(item(2));
        answers.add(input(""));
        importArchive(archive, FINISH);
        File shared = new File(Environment.getExternalStorageDirectory(), "online.valvabex.progress");
        assertTrue(new File(shared, ".nomedia").isFile());
        File version = new File(GameResourceUtil.getGamePath());
        assertEquals(shared, version.getParentFile());
        assertTrue(version.getName().matches("\\d{14}"));
        assertEquals("2.0", read(new File(version, "game/Version.txt")));
    }
}
