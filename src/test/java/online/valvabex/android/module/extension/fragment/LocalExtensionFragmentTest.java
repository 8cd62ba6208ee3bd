/*
 * Exercises the local extension list in ExtensionManageActivity against a temporary game folder.
 * The folder holds extension subfolders a, b and boss, each with an extension.js, and c without
 * one. The test plays the game page: it calls the JsBridge registered on the WebView with the
 * game's extension list and each extension's enabled state. It reads the last evaluated script to
 * see what the activity asked the page. It then checks the rows, toasts and loading text. The
 * expected row sets hold only a and b.
 */
package online.valvabex.android.module.extension.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import online.valvabex.SevenRunner;
import online.valvabex.android.module.about.R;
import online.valvabex.android.module.extension.ExtensionManageActivity;
import online.valvabex.android.module.extension.bridge.BridgeHelper;
import online.valvabex.android.module.extension.eventbus.CustomEventBus;
import online.valvabex.common.util.GameResourceUtil;

@RunWith(SevenRunner.class)
public class LocalExtensionFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File game;
    private ActivityController<ExtensionManageActivity> controller;

    @Before
    public void setUp() throws Exception {
        game = folder.newFolder("game");
        for (String name : new String[]{"a", "b", "boss"}) {
            File extension = new File(game, "extension/" + name + "/extension.js");
            extension.getParentFile().mkdirs();
            Files.write(extension.toPath(), ("game.import(\"extension\", {name:\"" + name + "\"});").getBytes());
        }
        new File(game, "extension/c").mkdirs();
        // The game path is static state set before each test; tests that need another folder or
        // none set it again before launching.
        GameResourceUtil.setGamePath(game.getPath());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Unlike a plain poll, this fails the test after 10 s. It runs the callback before idling, so
     * answers given in a round are handled in the same round.
     */
    private static void await(BooleanSupplier done, Runnable meanwhile) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            meanwhile.run();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private void launch() {
        controller = Robolectric.buildActivity(ExtensionManageActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView webView() {
        return controller.get().findViewById(R.id.web_view_local_extension);
    }

    /**
     * The bridge object the activity registered under BRIDGE_NAME; calling its methods stands in
     * for answers from the page.
     */
    private BridgeHelper.JsBridge page() {
        return (BridgeHelper.JsBridge) shadowOf(webView()).getJavascriptInterface(BridgeHelper.BRIDGE_NAME);
    }

    private List<View> rows() {
        ViewGroup list = controller.get().findViewById(R.id.version_list_recycler);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String describe(View row) {
        return ((TextView) row.findViewById(R.id.version_list_name)).getText()
                + " enabled=" + ((Switch) row.findViewById(R.id.extension_list_enable)).isChecked()
                + " shown=" + ((Switch) row.findViewById(R.id.extension_list_show)).isChecked();
    }

    private List<String> described() {
        List<String> described = new ArrayList<>();
        rows().forEach(row -> described.add(describe(row)));
        // Sorting by natural order makes the comparison independent of row order.
        described.sort(null);
        return described;
    }

    /**
     * Plays the page: the game's list holds "a"; "a" is switched off, "b" on.
     */
    private void showList() throws InterruptedException {
        launch();
        // Answers the extension-list request with just "a", which shows up as shown=true on a's
        // row. The state answers are repeated every round, because the activity may ask after the
        // first round; a's false becomes enabled=false.
        page().onExtensionGet("[\"a\"]");
        await(() -> rows().size() == 2, () -> {
            page().onExtensionStateGet("a", false);
            page().onExtensionStateGet("b", true);
        });
    }

    private View row(String name) {
        // The trailing space keeps a name from matching a longer name, so "b" does not match a
        // "boss" row.
        return rows().stream().filter(row -> describe(row).startsWith(name + " ")).findFirst().orElseThrow(AssertionError::new);
    }

    @Test
    public void listShowsExtensionFoldersWithTheStatesThePageGave() throws Exception {
        showList();
        assertEquals(List.of("a enabled=false shown=true", "b enabled=true shown=false"), described());
        assertEquals(View.GONE, controller.get().findViewById(R.id.loading_text).getVisibility());
        assertFalse(((TextView) row("a").findViewById(R.id.version_list_size)).getText().toString().isEmpty());
    }

    @Test
    public void switchesReachThePageAndItsAnswerShows() throws Exception {
        showList();
        row("a").findViewById(R.id.extension_list_enable).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        // Switching a on asks the page to enable a. The test then answers as the page would, and
        // the toast confirms the answer reached the activity.
        assertTrue(script, script.contains("onEnableExtension") && script.endsWith("(\"a\", true);"));
        page().onEnableExtension("a", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("开启扩展：a", ShadowToast.getTextOfLatestToast());

        row("b").findViewById(R.id.extension_list_show).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        script = shadowOf(webView()).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("onAddExtension") && script.endsWith("(\"b\", true);"));
        // onAddExtension takes the flag first and the name second, the reverse of
        // onEnableExtension.
        page().onAddExtension(true, "b");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("添加扩展：b", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheFolderAfterConfirming() throws Exception {
        showList();
        // Tapping a row opens a choice dialog whose first item leads to a confirm dialog. The
        // folder is deleted asynchronously, so the test waits for the success toast.
        row("a").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File extension = new File(game, "extension/a");
        await(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()), () -> { });
        assertFalse(extension.exists());
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("onRemoveExtension"));
    }

    @Test
    public void gameEventsChangeTheShownStateAtTheNextRefresh() throws Exception {
        showList();
        EventBus.getDefault().post(new CustomEventBus("新增扩展", JSONArray.parseArray("[\"b\"]")));
        EventBus.getDefault().post(new CustomEventBus("删除扩展", JSONArray.parseArray("[\"a\"]")));
        int[] rounds = {0};
        // The events take effect only on a refresh. A pause and resume every 40 rounds, roughly
        // every two seconds, triggers one, and the state answers are repeated for each scan.
        await(() -> described().equals(List.of("a enabled=false shown=false", "b enabled=true shown=true")), () -> {
            if (rounds[0]++ % 40 == 0) {
                controller.pause().resume();
            }
            page().onExtensionStateGet("a", false);
            page().onExtensionStateGet("b", true);
        });
    }

    @Test
    public void withoutGameOrExtensionFolderTheListIsEmpty() throws Exception {
        GameResourceUtil.setGamePath(null);
        launch();
        // Nothing is expected to appear, so a fixed sleep gives background work time instead of
        // waiting on a condition.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows().isEmpty());
        controller.pause().stop().destroy();

        GameResourceUtil.setGamePath(folder.newFolder("no-extensions").getPath());
        launch();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows().isEmpty());
    }

    @Test
    public void anExtensionThePageDoesNotAnswerForCountsAsEnabled() throws Exception {
        long start = System.currentTimeMillis();
        launch();
        await(() -> rows().size() == 2, () -> { });
        // With no state answers, the rows wait at least 3 s and then count both extensions as
        // enabled.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals(List.of("a enabled=true shown=false", "b enabled=true shown=false"), described());

        // leaving the screen while the scan waits for the page
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions from background threads that outlive the activity during the next 4
        // s. The original handler is restored in finally, even if the sleep is interrupted.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            controller.pause().resume();
            controller.pause().stop().destroy();
            Thread.sleep(4000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());

        // more silent extensions than the scan's 8 s allow: the loading state ends with the toast
        for (int i = 0; i < 3 * Math.max(2, Runtime.getRuntime().availableProcessors()); i++) {
            File extension = new File(game, "extension/s" + i + "/extension.js");
            extension.getParentFile().mkdirs();
            Files.write(extension.toPath(), new byte[1]);
        }
        launch();
        await(() -> "【扩展管理】：获取某个扩展是否开启超时！".equals(ShadowToast.getTextOfLatestToast()), () -> { });
        assertEquals(View.GONE, controller.get().findViewById(R.id.loading_text).getVisibility());
    }
}
