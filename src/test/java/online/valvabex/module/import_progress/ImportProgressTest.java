/*
 * Drives ImportProgress the way the system opens an archive. Each test builds a zip, or an
 * encrypted one through the zip tool, and starts the activity with a VIEW intent on it. It answers
 * dialogs from a queue of prepared responses and plays the game page's importData request until
 * the status text ends in (2) or (-1). The tests then check where files landed, what the log says,
 * and which script the WebView last evaluated. A ZipAbstract subclass tests the extension-name and
 * password rules with no archive.
 */
package online.valvabex.module.import_progress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.reactivex.rxjava3.core.ObservableEmitter;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import online.valvabex.SevenRunner;
import online.valvabex.android.module.extension.bridge.BridgeHelper;
import online.valvabex.common.util.GameResourceUtil;
import online.valvabex.module.import_progress.Abstract.ZipAbstract;
import online.valvabex.module.import_progress.exception.AnalysisFileNameException;
import online.valvabex.module.import_progress.util.ImportUtil;
import online.valvabex.progress.R;

@RunWith(SevenRunner.class)
public class ImportProgressTest {

    /**
     * The activity shows these status codes in full-width parentheses at the end of the status
     * text.
     */
    private static final int FINISH = 2;
    private static final int ERROR = -1;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Queued answers are used in order, one per new dialog. An unexpected extra dialog makes
     * remove throw NoSuchElementException, and answerUntil fails if any answer is left unused.
     */
    private final Deque<Consumer<AlertDialog>> answers = new ArrayDeque<>();
    private final List<String> defaultsSeen = new ArrayList<>();
    /**
     * A field rather than a local, so a dialog still showing from an earlier wait in the same test
     * is not answered a second time.
     */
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

    /**
     * Arguments alternate entry name and content. A byte[] is written as it is, and anything else
     * as its UTF-8 string; zip(f, "a.txt", "x") makes one entry. An odd count runs past the array
     * end.
     */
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

    /**
     * Records the prefilled text of each input dialog before answering. A null text keeps that
     * default, and otherwise the text replaces it; both then press OK.
     */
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
     * Destroys the previous activity first, so each import runs on a fresh one and earlier imports
     * cannot post into it.
     */
    private void open(File archive) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(ImportProgress.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive))).setup();
    }

    /**
     * Answers the dialogs in turn and, as the game page, importData, until done.
     */
    private void answerUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        boolean dataAnswered = false;
        while (!done.getAsBoolean()) {
            // The log goes into the timeout message to show how far the import got.
            assertTrue("timed out: " + text(R.id.import_log), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != answered && dialog.isShowing()) {
                answered = dialog;
                answers.remove().accept(dialog);
            }
            String script = shadowOf(webView()).getLastEvaluatedJavascript();
            // importData is answered at most once per wait, the first time its script is seen.
            if (!dataAnswered && script != null && script.contains("onImportData")) {
                dataAnswered = true;
                page().onImportData(true);
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
    }

    /**
     * Opens ImportProgress on the archive as the system does and waits for the status.
     */
    private String importArchive(File archive, int status) throws Exception {
        open(archive);
        // The wait matches the status code inside full-width parentheses, for example "（2）" for
        // FINISH.
        answerUntil(() -> text(R.id.import_status).endsWith("（" + status + "）"));
        return text(R.id.import_log);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fullPackageBecomesANewPrivateVersionWithoutItsInnerFolder() throws Exception {
        // A fixed seed makes the 600,000 bytes repeatable. They must reach the version's own
        // WebView data folder, app_webview_v1, byte for byte.
        byte[] settings = new byte[600_000];
        new Random(1).nextBytes(settings);
        File archive = zip(folder.newFile("full.zip"),
                "pkg/game/Version.txt", "1.10",
                "pkg/index.html", "<html></html>",
                "pkg/无名杀 - 数据 - 2024-03-01 00:00:00", "{\"config\":0}",
                "pkg/无名杀 - 数据 - 2024-01-01 00:00:00", "{\"config\":1}",
                "pkg/AppData/WebViewUserData/Local Storage/000003.log", settings);
        // The first dialog's first item creates a new version, and the input names it v1, so it
        // lands in the external files dir under v1.
        answers.add(item(0));
        answers.add(input("v1"));
        String log = importArchive(archive, FINISH);

        File version = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "v1");
        assertEquals("1.10", read(new File(version, "game/Version.txt")));
        // The archive's single top folder pkg is stripped, so its contents sit directly in v1.
        assertFalse(log, new File(version, "pkg").exists());
        assertEquals(version.getPath(), GameResourceUtil.getGamePath());
        // Of the two data entries, the page receives the content of the one holding config 1, and
        // the log has no time-conversion error.
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("config\\\":1"));
        assertTrue(log, log.contains("游戏数据已导入"));
        assertFalse(log, log.contains("时间类型转换错误"));
        File webViewData = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "app_webview_v1/Local Storage/000003.log");
        assertArrayEquals(settings, Files.readAllBytes(webViewData.toPath()));
    }

    @Test
    public void fullPackageOverTheCurrentVersionOrInSharedStorage() throws Exception {
        GameResourceUtil.setGamePath(game.getPath());
        File archive = zip(folder.newFile("full.zip"), "game/Version.txt", "2.0");
        // With a game path set, the first item writes over the current game folder, so Version.txt
        // there becomes 2.0.
        answers.add(item(0));
        importArchive(archive, FINISH);
        assertEquals("2.0", read(new File(game, "game/Version.txt")));

        // a package whose inner folder has the current game folder's name
        answers.add(item(0));
        // An inner folder with the same name as the game folder is also stripped:
        // game/game/Version.txt ends up as game/Version.txt.
        importArchive(zip(folder.newFile("named.zip"), "game/game/Version.txt", "2.1"), FINISH);
        assertEquals("2.1", read(new File(game, "game/Version.txt")));

        // The third item targets shared storage. Without the storage permissions the import shows
        // a toast and then ends with status -1, which is why there are two waits.
        answers.add(item(2));
        open(archive);
        answerUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("未获取到SD卡权限，无法解压，请检查系统设置。", ShadowToast.getTextOfLatestToast());
        answerUntil(() -> text(R.id.import_status).endsWith("（" + ERROR + "）"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answers.add(item(2));
        // With the permissions, an empty name gives a 14-digit folder under the shared folder, a
        // .nomedia file is created there, and the game path switches to it.
        answers.add(input(""));
        importArchive(archive, FINISH);
        File shared = new File(Environment.getExternalStorageDirectory(), "online.valvabex.progress");
        assertTrue(new File(shared, ".nomedia").isFile());
        File version = new File(GameResourceUtil.getGamePath());
        assertEquals(shared, version.getParentFile());
        assertTrue(version.getName().matches("\\d{14}"));
        assertEquals("2.0", read(new File(version, "game/Version.txt")));
    }

    @Test
    public void resourcePackageGoesUnderTheGameAtItsCopyPath() throws Exception {
        GameResourceUtil.setGamePath(game.getPath());
        File archive = zip(folder.newFile("asset.zip"),
                "assetInfo.json", "{\"name\":\"皮肤\",\"version\":\"1\",\"copyToAssetURL\":\"image/skin\"}",
                "a.png", "png");
        // A resource package needs no dialog: assetInfo.json's copyToAssetURL image/skin puts
        // a.png at game/image/skin/a.png, and its name appears in the log.
        String log = importArchive(archive, FINISH);
        assertEquals("png", read(new File(game, "image/skin/a.png")));
        assertTrue(log, log.contains("名称：皮肤"));
        // Scans this process's open descriptors on Linux. No descriptor may still point into the
        // game folder, so every extracted file was closed. A descriptor that disappears while
        // being read is skipped.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse("a written file is still open", descriptors.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(game.toPath());
                } catch (Exception e) {
                    return false;
                }
            }));
        }
    }

    @Test
    public void extensionsGoUnderTheGameAndAreAddedThroughTheBridge() throws Exception {
        GameResourceUtil.setGamePath(game.getPath());
        // The name in the header comment wins over the one in game.import, so the folder is named
        // from the header. The bridge is asked to add it, and the page's answer is logged.
        String js = "//qingyaopackage:{\"name\":\"模板扩展\"}\ngame.import(\"extension\", {name:\"别名\"});";
        importArchive(zip(folder.newFile("ext.zip"), "extension.js", js, "skin/a.png", "png"), FINISH);
        assertEquals(js, read(new File(game, "extension/模板扩展/extension.js")));
        assertTrue(new File(game, "extension/模板扩展/skin/a.png").isFile());
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().endsWith("(\"模板扩展\", true);"));
        page().onAddExtension(true, "模板扩展");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(R.id.import_log).contains("已添加扩展：模板扩展"));

        // Two extension.js files in separate top folders become two extensions, each named after
        // its folder.
        importArchive(zip(folder.newFile("many.zip"), "one/extension.js", "1", "two/extension.js", "2"), FINISH);
        assertEquals("1", read(new File(game, "extension/one/extension.js")));
        assertEquals("2", read(new File(game, "extension/two/extension.js")));
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("onAddExtension"));

        // With no name in the script, an input dialog offers the archive's name without its
        // extension; keeping it installs the extension under that name.
        answers.add(input(null));
        importArchive(zip(folder.newFile("手动扩展.zip"), "extension.js", "var a = 1;"), FINISH);
        assertEquals(List.of("手动扩展"), defaultsSeen);
        assertEquals("var a = 1;", read(new File(game, "extension/手动扩展/extension.js")));
    }

    /**
     * zip -P writes ZipCrypto, whose one check byte lets a wrong password through once in 256
     * archives; such an archive is made again.
     */
    private File encryptedZip(String js) throws Exception {
        // Needs the zip command on PATH. Each pass rebuilds the archive until a trial extraction
        // with the password "wrong" yields no bytes.
        File source = folder.newFolder("source");
        Files.write(new File(source, "extension.js").toPath(), js.getBytes(StandardCharsets.UTF_8));
        File archive = new File(folder.getRoot(), "加密扩展[p=secret].zip");
        // Starts at 1 so the loop runs at least once.
        long[] openedBytes = {1};
        while (openedBytes[0] > 0) {
            archive.delete();
            assertEquals(0, new ProcessBuilder("zip", "-q", "-P", "secret", archive.getPath(), "extension.js")
                    .directory(source).start().waitFor());
            if (!SevenZip.isInitializedSuccessfully()) {
                SevenZip.initSevenZipFromPlatformJAR();
            }
            openedBytes[0] = 0;
            try (IInArchive zip = SevenZip.openInArchive(null, new RandomAccessFileInStream(new RandomAccessFile(archive, "r")))) {
                zip.extractSlow(0, data -> {
                    openedBytes[0] += data.length;
                    return data.length;
                }, "wrong");
            }
        }
        return archive;
    }

    @Test
    public void encryptedArchiveAsksAgainUntilThePasswordOpensIt() throws Exception {
        GameResourceUtil.setGamePath(game.getPath());
        String js = "game.import(\"extension\", {name:\"加密\"});";
        File archive = encryptedZip(js);
        // a wrong password that passes the archive's one check byte and opens bytes
        String passing = null;
        try (IInArchive zip = SevenZip.openInArchive(null, new RandomAccessFileInStream(new RandomAccessFile(archive, "r")))) {
            for (int i = 0; passing == null && i < 100_000; i++) {
                long[] openedBytes = {0};
                zip.extractSlow(0, data -> {
                    openedBytes[0] += data.length;
                    return data.length;
                }, "wrong" + i);
                passing = openedBytes[0] > 0 ? "wrong" + i : null;
            }
        }
        // Four password dialogs follow, each prefilled with "secret" taken from the [p=secret]
        // file name. Both "wrong" and the passing wrong password are rejected with a toast, and
        // the final answer keeps the default and opens the archive.
        answers.add(input(""));
        answers.add(input("wrong"));
        answers.add(input(passing));
        answers.add(input(null));
        importArchive(archive, FINISH);
        assertEquals(List.of("secret", "secret", "secret", "secret"), defaultsSeen);
        assertTrue(ShadowToast.showedToast("密码解析失败，请输入正确的密码，当前密码：wrong"));
        assertTrue(ShadowToast.showedToast("密码解析失败，请输入正确的密码，当前密码：" + passing));
        assertEquals(js, read(new File(game, "extension/加密/extension.js")));
    }

    @Test
    public void importErrorsAreLoggedWithStatusMinusOne() throws Exception {
        File extension = zip(folder.newFile("ext.zip"), "extension.js", "game.import(\"extension\", {name:\"e\"});");
        // An extension with no game path set fails and tells the user to import the base package
        // first.
        assertTrue(importArchive(extension, ERROR).contains("请先导入游戏本体包"));

        GameResourceUtil.setGamePath(game.getPath());
        // An archive with no recognised layout fails.
        assertTrue(importArchive(zip(folder.newFile("readme.zip"), "readme.txt", "?"), ERROR).contains("未能识别出来"));

        // A copy path that climbs out of the game folder fails the import, and nothing is written
        // above it.
        File outside = zip(folder.newFile("outside.zip"), "assetInfo.json", "{\"copyToAssetURL\":\"../outside\"}", "a.png", "png");
        assertTrue(importArchive(outside, ERROR).contains("非法路径"));
        assertFalse(new File(folder.getRoot(), "outside").exists());

        File escaping = zip(folder.newFile("escaping.zip"), "extension.js", "game.import(\"extension\", {name:\"e\"});",
                "../../../escaped.txt", "x");
        // An extension archive with one escaping entry still finishes. The log names the entry as
        // an illegal path, and that entry is not written.
        assertTrue(importArchive(escaping, FINISH).contains("非法路径：../../../escaped.txt"));
        assertFalse(new File(folder.getRoot(), "escaped.txt").exists());

        // a damaged entry (a byte of the first entry's data changed) fails the import
        File damaged = zip(folder.newFile("damaged.zip"), "a.txt", "abcdefghij".repeat(100), "extension.js", "game.import(\"extension\", {name:\"d\"});");
        try (RandomAccessFile file = new RandomAccessFile(damaged, "rw")) {
            // A zip local file header is 30 fixed bytes followed by the name. When it has no extra
            // field, this offset is 5 bytes into a.txt's compressed data, and that byte is flipped
            // with XOR 0xff.
            file.seek(30 + "a.txt".length() + 5);
            int b = file.read();
            file.seek(30 + "a.txt".length() + 5);
            file.write(b ^ 0xff);
        }
        // The damaged data makes extraction fail, the log records it, and the import ends with
        // status -1.
        assertTrue(importArchive(damaged, ERROR).contains("解压失败"));
    }

    @Test
    public void extensionNameAndPasswordRules() throws Exception {
        // The header's name wins; a broken header falls back to game.import; an empty name is
        // skipped in favour of a later one; and a script with no name throws
        // AnalysisFileNameException.
        NameRules rules = new NameRules();
        assertEquals("模板", rules.name("//qingyaopackage:{\"name\":\"模板\"}\ngame.import(\"extension\",{name:\"导入\"})"));
        assertEquals("导入", rules.name("//qingyaopackage:{broken\ngame.import(\"extension\",{name:\"导入\"})"));
        assertEquals("后者", rules.name("game.import(\"extension\",{name:\"\"})\ngame.import(\"extension\",{name:\"后者\"})"));
        assertThrows(AnalysisFileNameException.class, () -> rules.name("var a;"));

        // The password can come from [p=…], [p:…] or a full-width parenthesised form; a file name
        // without one gives an empty string.
        assertEquals("1234", rules.password("包[p=1234].zip"));
        assertEquals("1234", rules.password("包[p:1234].zip"));
        assertEquals("abc", rules.password("包（解压密码：abc）.7z"));
        assertEquals("", rules.password("包.zip"));
    }

    /**
     * ZipAbstract's own name and password rules, without an archive.
     */
    static class NameRules extends ZipAbstract {
        /**
         * Reaches ZipAbstract's name and password parsing with every archive step left empty. The
         * listener is a proxy that returns null for every call, so whatever the parsing reports is
         * dropped.
         */
        NameRules() {
            listener = (ImportUtil.onCopyListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{ImportUtil.onCopyListener.class}, (proxy, method, args) -> null);
        }

        String name(String extensionJs) throws Exception {
            return getExtensionName(new BufferedReader(new StringReader(extensionJs)));
        }

        String password(String fileName) {
            return parsePasswordForFileName(fileName);
        }

        @Override
        public void checkGetPassword(ObservableEmitter<String> emitter) {
        }

        @Override
        protected void setPassword(String password) {
        }

        @Override
        protected void parseExtensionName(ObservableEmitter<String> emitter) {
        }

        @Override
        protected void extractAll(String unZipPath) {
        }

        @Override
        protected String[] getDestFullPath(String unZipPath) {
            return null;
        }

        @Override
        protected void init() {
        }

        @Override
        protected void destroy() {
        }
    }
}
