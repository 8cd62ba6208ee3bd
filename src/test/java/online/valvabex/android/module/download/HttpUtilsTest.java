/*
 * Runs HttpUtils against a local MockWebServer whose base URL ends in /files. A requested name
 * maps to /files/<name>, and a successful body echoes that path. Both download methods are checked
 * for writing nested files, retrying a failed answer within one call, treating 404 as final, not
 * writing names that leave the target folder, and ending in CustomException. A response
 * interceptor adds one Throwable per report to a list: a marker with the message "ok" for success,
 * or the reported error.
 */
package online.valvabex.android.module.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import online.valvabex.SevenRunner;
import online.valvabex.android.module.download.databinding.CustomException;

@RunWith(SevenRunner.class)
public class HttpUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    /**
     * A concurrent list, so entries the interceptor adds on whatever thread runs it can be read
     * from the test thread.
     */
    private final List<Throwable> told = new CopyOnWriteArrayList<>();
    private HttpUtils httpUtils;
    private File target;

    @Before
    public void setUp() throws Exception {
        server.start();
        httpUtils = new HttpUtils(server.url("/files").toString());
        httpUtils.addResponseInterceptors((error, url) -> told.add(error == null ? new Throwable("ok") : error));
        target = new File(folder.getRoot(), "game");
    }

    @After
    public void tearDown() throws Exception {
        httpUtils.close();
        server.shutdown();
    }

    /**
     * The first failures requests are answered with failureCode, the later ones with the file.
     */
    private void serve(int failureCode, int failures) {
        // The counter decides per request: serve(500, 1) answers the first request with 500 and
        // every later one with the file. Passing Integer.MAX_VALUE makes every answer fail.
        // dispatch is synchronized so that the increment cannot race.
        server.setDispatcher(new Dispatcher() {
            private int count = 0;

            @Override
            public synchronized MockResponse dispatch(RecordedRequest request) {
                if (count++ < failures) {
                    return new MockResponse().setResponseCode(failureCode).setBody("error");
                }
                return new MockResponse().setBody("content of " + request.getPath());
            }
        });
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(target, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Every recorded entry must be the success marker, and there must be exactly count of them.
     */
    private void assertOnlySuccessesTold(int count) {
        assertEquals(told.toString(), count, told.size());
        told.forEach(throwable -> assertEquals("ok", throwable.getMessage()));
    }

    @Test
    public void bothFlavoursDownloadAFileList() throws Exception {
        serve(200, 0);
        httpUtils.downloadFileList(List.of("a.js", "dir/b.js"), target.getPath());
        assertEquals("content of /files/a.js", read("a.js"));
        assertEquals("content of /files/dir/b.js", read("dir/b.js"));

        httpUtils.huToolDownloadFileList(List.of("c.js", "dir/d.js"), target.getPath());
        assertEquals("content of /files/c.js", read("c.js"));
        assertEquals("content of /files/dir/d.js", read("dir/d.js"));
        // Four files give four success reports, one per file.
        assertOnlySuccessesTold(4);
    }

    @Test
    public void aFailedAnswerIsAskedAgainInTheSameRound() throws Exception {
        // The single call must still produce the file after the first 500, and the 500 adds no
        // entry to told.
        serve(500, 1);
        httpUtils.downloadFileList(List.of("a.js"), target.getPath());
        assertEquals("content of /files/a.js", read("a.js"));

        serve(500, 1);
        httpUtils.huToolDownloadFileList(List.of("b.js"), target.getPath());
        assertEquals("content of /files/b.js", read("b.js"));
        assertOnlySuccessesTold(2);
    }

    @Test
    public void aMissingFileIsFinal() {
        // A 404 is not retried, so exactly one request reaches the server.
        serve(404, Integer.MAX_VALUE);
        httpUtils.huToolDownloadFileList(List.of("missing.js"), target.getPath());
        assertEquals(1, server.getRequestCount());

        serve(404, Integer.MAX_VALUE);
        // A 404 writes no file, reports nothing to the interceptor and throws nothing.
        httpUtils.downloadFileList(List.of("missing.js"), target.getPath());
        assertFalse(new File(target, "missing.js").exists());
        assertTrue(told.isEmpty());
    }

    @Test
    public void aNameLeavingTheFolderIsRefused() {
        serve(200, 0);
        // Both names are still requested, two requests in all, but neither file is created above
        // the target folder.
        httpUtils.downloadFileList(List.of("../x"), target.getPath());
        httpUtils.huToolDownloadFileList(List.of("../y"), target.getPath());
        assertEquals(2, server.getRequestCount());
        assertFalse(new File(folder.getRoot(), "x").exists());
        assertFalse(new File(folder.getRoot(), "y").exists());
    }

    @Test
    public void aFileThatKeepsFailingEndsInCustomException() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every attempt loses its connection without an answer.
                return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
            }
        });
        CustomException error = assertThrows(CustomException.class,
                () -> httpUtils.downloadFileList(List.of("a.js"), target.getPath()));
        assertTrue(error.getMessage().startsWith("在线更新失败次数过多"));
        // Four failures were reported to the interceptor before the call gave up.
        assertEquals(4, told.size());

        // an error answer is no file, and neither is a file that could not be written
        serve(500, Integer.MAX_VALUE);
        assertThrows(CustomException.class, () -> httpUtils.downloadFileList(List.of("b.js"), target.getPath()));
        assertFalse(new File(target, "b.js").exists());
        serve(200, 0);
        // A folder already sitting at c.js means the download cannot be written as a file, and
        // both methods then end in CustomException.
        assertTrue(new File(target, "c.js").mkdirs());
        assertThrows(CustomException.class, () -> httpUtils.downloadFileList(List.of("c.js"), target.getPath()));
        assertThrows(CustomException.class, () -> httpUtils.huToolDownloadFileList(List.of("c.js"), target.getPath()));
    }
}
