/*
 * Downloads a list of files, each named relative to baseURL, into a local directory, through
 * either a shared OkHttp client or Hutool's HTTP request. A download method fetches every file in
 * parallel: the request runs on netExecutor through a blocking Rx observable, the body is written
 * on ThreadUtil's executor, and a final stage records failures and notifies the response
 * interceptors. Files that fail for any reason other than a CustomException are tried again in a
 * new round. downloadFailNum is shared by both download methods, is never reset, and caps those
 * rounds. The OkHttp client is static, so builder() and close() affect every instance.
 */
package online.valvabex.android.module.download;

import android.util.Log;

import com.xiaoleilu.hutool.http.Header;
import com.xiaoleilu.hutool.http.HttpRequest;
import com.xiaoleilu.hutool.http.HttpResponse;
import com.xiaoleilu.hutool.io.FileUtil;
import com.xiaoleilu.hutool.util.CollectionUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import online.valvabex.android.module.download.databinding.CustomException;
import online.valvabex.common.GameLog;
import online.valvabex.common.util.ThreadUtil;

import org.apache.commons.io.IOUtils;

public class HttpUtils implements Closeable {
    /**
     * Shown to the user when a Hutool request gets HTTP 401; it ends that file's download without
     * another round.
     */
    private final String errorDownloadURLMsg = "当前地址无法进行下载，可能地址已损坏，建议加群下载";
    private final Object downloadFailLock = new Object();
    /**
     * Static, so every instance sends through and rebuilds the same client; builder() replaces it
     * with a copy carrying the current timeout and interceptors.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient();
    private final List<Interceptor> interceptors = new ArrayList<>();
    private final List<Interceptor> networkInterceptors = new ArrayList<>();
    /**
     * Each is called once per file per round with the failure, or null on success, and the URL;
     * files rejected with a CustomException skip them.
     */
    private final List<ResponseInterceptor> responseInterceptors = new ArrayList<>();
    /**
     * Bounds the attempts in httpGet, the delayed retries in huToolHttpGet and the shared budget
     * of the RetryInterceptor; the public constructor sets 3.
     */
    private final int maxRetry;
    /**
     * Read only by builder(), in units of timeUnit, so changing it or timeUnit takes effect only
     * on the next builder() call.
     */
    public Integer WRITE_FILE_TIMEOUT = 50;

    public TimeUnit timeUnit = TimeUnit.SECONDS;
    /**
     * Runs the blocking request stage of each download; the write and completion stages run on
     * ThreadUtil's shared executor instead.
     */
    private ExecutorService netExecutor = ThreadUtil.newFixedThreadPoolByBlockingCoefficient(0.9f);
    /**
     * Prefix for every file URL; a slash is inserted when it lacks a trailing one, so "base" and
     * "a.txt" give "base/a.txt".
     */
    private String baseURL = "";


    /**
     * Registers the RetryInterceptor before builder() so the client built here already contains
     * it.
     */
    private HttpUtils(Integer maxRetry) {
        this.maxRetry = maxRetry;
        addInterceptor(new RetryInterceptor(maxRetry));
        builder();
    }

    public HttpUtils(String baseURL) {
        this(3);
        this.baseURL = baseURL;
    }

    /**
     * Starts from the current static client, so settings made earlier are kept, then applies the
     * write timeout and the registered interceptors.
     */
    public HttpUtils builder() {
        OkHttpClient.Builder builder = okHttpClient.newBuilder();
        builder.writeTimeout(WRITE_FILE_TIMEOUT, timeUnit);
        if (CollectionUtil.isNotEmpty(interceptors)) {
            interceptors.forEach(builder::addInterceptor);
        }

        if (CollectionUtil.isNotEmpty(networkInterceptors)) {
            networkInterceptors.forEach(builder::addNetworkInterceptor);
        }
        okHttpClient = builder.build();
        return this;
    }

    /**
     * Interceptors added here or through the two methods below are used only after the next
     * builder() call.
     */
    public void addInterceptor(Interceptor interceptor) {
        this.interceptors.add(interceptor);

    }

    public void addNetworkInterfaces(Interceptor interceptor) {
        this.networkInterceptors.add(interceptor);
    }

    public void addResponseInterceptors(ResponseInterceptor responseInterceptor) {
        this.responseInterceptors.add(responseInterceptor);
    }


    /**
     * Runs the OkHttp request on the RxJava io scheduler.
     */
    public Observable<Response> httpGet(String url) {
        return httpGet(url, Schedulers.io());
    }

    /**
     * Bypasses the OkHttp client and its interceptors; defer rebuilds and re-sends the request on
     * each resubscription from retryWhen.
     */
    public Observable<HttpResponse> huToolHttpGet(String url) {
        return Observable.defer(() -> {
            final HttpRequest httpRequest = HttpRequest.get(url);
            httpRequest.header(Header.USER_AGENT, "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Safari/537.36", true);
            httpRequest.disableCache().timeout(30000).setFollowRedirects(false);
            HttpResponse httpResponse = httpRequest.execute();
            // Accepts only statuses 200 to 206; redirects are not followed, so a 3xx reaches the
            // generic error below and is retried.
            if (Objects.nonNull(httpResponse.getStatus()) && 200 <= httpResponse.getStatus() && httpResponse.getStatus() <= 206) {
                return Observable.just(httpResponse);
            }

            Log.e("HttpUtils", "请求失败！失败状态码：" + httpResponse.getStatus());
            // 404 and 401 throw a CustomException, which the retry handler rethrows, so these
            // statuses are never retried.
            if (Objects.equals(HttpURLConnection.HTTP_NOT_FOUND, httpResponse.getStatus())) {
                throw new CustomException("文件不存在！");
            } else if (Objects.equals(HttpURLConnection.HTTP_UNAUTHORIZED, httpResponse.getStatus())) {
                throw new CustomException(errorDownloadURLMsg);
            }
            return Observable.error(new RuntimeException("请求失败！失败状态码：" + httpResponse.getStatus()));

        }).retryWhen(observable ->  observable.zipWith(Observable.range(1, maxRetry), (e, num) -> {
            // a CustomException is final and is not retried
            if (e instanceof CustomException) {
                throw e;
            }
            // Pairs each error with the next number from 1 to maxRetry; once the range is used up
            // no further retry is scheduled.
            return num;
        }).flatMap(num -> {
            Log.d("HttpUtils", url);
            Log.i("HttpUtils", "body：retryNum=" + num + ", url=" + url);
            // Waits num seconds before resubscribing, so with maxRetry 3 the delays are 1, 2 and 3
            // seconds.
            return Observable.timer(num, TimeUnit.SECONDS);
        }));
    }


    /**
     * Makes up to maxRetry attempts on the OkHttp client, each of which may also be repeated
     * inside RetryInterceptor, and emits the first successful response still open; the subscriber
     * must close it.
     */
    public Observable<Response> httpGet(String url, Scheduler schedulers) {
        return Observable.<Response>create(emitter -> {
            Request request = new Request.Builder().url(url).build();
            Response response = null;
            try {
                int retryNum = 0;
                // Loops while no response exists or the last one failed; with maxRetry 3 it stops
                // after the third attempt at the latest.
                while (retryNum < maxRetry && (Objects.isNull(response) || !response.isSuccessful())) {
                    retryNum++;
                    System.out.println("body：retryNum=" + retryNum + ", url=" + request.url().encodedPath());
                    try {
                        // the failed answer before is closed (a synthetic timeout answer has no body)
                        if (Objects.nonNull(response) && Objects.nonNull(response.body())) response.close();
                        response = okHttpClient.newCall(request).execute();
                        // A 404 ends the stream at once with a CustomException, so the file is not
                        // retried in this or a later round.
                        if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                            response.close();
                            emitter.onError(new CustomException("文件不存在！"));
                            return;
                        }
                    } catch (SocketTimeoutException e) {
                        // A timeout becomes a bodyless 502 response, so the loop condition sees a
                        // failure and tries again; on the last attempt it ends in the outer catch
                        // instead. Other IOExceptions go straight to that catch without a retry.
                        response = new Response.Builder().request(request.newBuilder().build()).code(502).protocol(Protocol.HTTP_2).message("请求超时！").build();
                        if (retryNum >= maxRetry) {
                            e.printStackTrace();
                            throw new RuntimeException("网络链接超时！");
                        }
                    }
                }
                // A response that is still unsuccessful after maxRetry attempts fails the stream
                // (the outer catch turns it into "网络错误"), so the file is tried in the next round.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new RuntimeException("请求失败！失败状态码：" + response.code());
                }
                emitter.onNext(response);
            } catch (Exception e) {
                // Every error raised in the try, including the final timeout, reaches the
                // subscriber as the same generic RuntimeException.
                GameLog.e("DOWNLOAD", "请求异常：", e);
                emitter.onError(new RuntimeException("网络错误"));
            }
        }).subscribeOn(schedulers);
    }

    /**
     * Each call is one round over fileNameList; it blocks until every file has finished, then
     * recurses on the failed names until none fail or the round limit throws a CustomException to
     * the caller.
     */
    public void downloadFileList(List<String> fileNameList, String path) {
        List<String> newFileNames = Collections.synchronizedList(new ArrayList<>());
        CompletableFuture[] futures = fileNameList.parallelStream().map(fileName -> {
            final String url = (baseURL.endsWith("/") ? baseURL : baseURL + "/") + fileName;
            // blockingFirst rethrows the observable's error, which the future wraps in a
            // CompletionException for the later stages.
            return CompletableFuture.supplyAsync(() -> httpGet(url).blockingFirst(), netExecutor)
                    .thenAcceptAsync(response -> writeFile(response, resolveTarget(path, fileName)), ThreadUtil.getExecutorService())
                    .whenCompleteAsync((result, errorThrowable) -> {
                        // the stage before hands on its exception wrapped in a CompletionException
                        if(errorThrowable instanceof CompletionException && errorThrowable.getCause() instanceof CustomException) return;
                        // A null errorThrowable means the file was written; any other failure
                        // queues the file for the next round.
                        if (Objects.nonNull(errorThrowable)) newFileNames.add(fileName);
                        // Interceptors are called on success too, with a null throwable.
                        responseInterceptors.forEach(responseInterceptor -> responseInterceptor.run(errorThrowable, url));
                    }, ThreadUtil.getExecutorService());
        }).collect(Collectors.toList()).toArray(new CompletableFuture[0]);
        try {
            // join throws when any file failed, because the final stage keeps the failure; those
            // failures are already in newFileNames, so the exception is dropped.
            CompletableFuture.allOf(futures).join();
        } catch (Exception e) {
        }

        if (newFileNames.size() > 0) {
            synchronized (downloadFailLock) {
                // downloadFailNum is incremented before the check and never reset, so an instance
                // allows three repeat rounds in total across both download methods; the fourth
                // round with failures throws.
                if (++downloadFailNum > 3) {
                    throw new CustomException("在线更新失败次数过多，可能由于当前是下载高峰期，建议加群下载");
                }
            }
            downloadFileList(newFileNames, path);
        }
    }

    /**
     * Same rounds as downloadFileList, but fetches through huToolHttpGet and writes with
     * huToolWriteFile.
     */
    public void huToolDownloadFileList(List<String> fileNameList, String path) {
        List<String> newFileNames = Collections.synchronizedList(new ArrayList<>());
        CompletableFuture[] futures = fileNameList.parallelStream().map(fileName -> {
            final String url = (baseURL.endsWith("/") ? baseURL : baseURL + "/") + fileName;
            return CompletableFuture.supplyAsync(() -> huToolHttpGet(url).blockingFirst(), netExecutor)
                    .thenAcceptAsync(response -> huToolWriteFile(response, resolveTarget(path, fileName)), ThreadUtil.getExecutorService())
                    .whenCompleteAsync((result, errorThrowable) -> {
                        // the stage before hands on its exception wrapped in a CompletionException
                        if(errorThrowable instanceof CompletionException && errorThrowable.getCause() instanceof CustomException) return;
                        if (Objects.nonNull(errorThrowable)) newFileNames.add(fileName);
                        responseInterceptors.forEach(responseInterceptor -> responseInterceptor.run(errorThrowable, url));
                    }, ThreadUtil.getExecutorService());
        }).collect(Collectors.toList()).toArray(new CompletableFuture[0]);
        try {
            CompletableFuture.allOf(futures).join();
        } catch (Exception e) {
        }

        if (newFileNames.size() > 0) {
            synchronized (downloadFailLock) {
                if (++downloadFailNum > 3) {
                    throw new CustomException("在线更新失败次数过多，可能由于当前是下载高峰期，建议加群下载");
                }
            }
            huToolDownloadFileList(newFileNames, path);
        }
    }

    /**
     * Keeps downloads inside path: the canonical target must start with the canonical directory
     * plus a separator, so fileName "../x" under "/d/p" resolves to "/d/x" and is rejected, while
     * "sub/x" passes. The returned path is the uncanonical one.
     */
    private static String resolveTarget(String path, String fileName) {
        String target = path + File.separator + fileName;
        try {
            String base = new File(path + File.separator).getCanonicalPath();
            // The trailing separator stops a sibling such as "/d/pp" from matching the directory
            // "/d/p".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!new File(target).getCanonicalPath().startsWith(prefix)) {
                throw new CustomException("文件路径无效：" + fileName);
            }
        } catch (IOException e) {
            // A path that cannot be resolved is rejected the same way, as a CustomException, so
            // the file is not retried.
            throw new CustomException("文件路径无效：" + fileName);
        }
        return target;
    }

    private void huToolWriteFile(HttpResponse response, String path) {
        // Reads the whole body into memory before the file is opened.
        byte[] data = response.bodyBytes();
        FileOutputStream out = null;
        try {
            File file = new File(path);
            // Creates missing parent directories, which file names with subfolders need.
            FileUtil.mkParentDirs(file);
            out = new FileOutputStream(file);
            out.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("DOWNLOAD", "download failed");
            // a file that is not written counts as failed and is downloaded again
            throw new RuntimeException("download failed", e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Counts rounds that ended with failures, for both download methods; guarded by
     * downloadFailLock.
     */
    private int downloadFailNum = 0;

    /**
     * Reads the whole body into memory; any failure is rethrown so the file is retried in the next
     * round.
     */
    private void writeFile(Response response, String path) throws RuntimeException {
        ResponseBody body = response.body();

        FileOutputStream out = null;
        try {
            File file = new File(path);
            FileUtil.mkParentDirs(file);
            out = new FileOutputStream(file);
            out.write(body.bytes());
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("DOWNLOAD", "download failed");
            throw new RuntimeException("download failed", e);
        } finally {
            try {
                // Closing the body releases the OkHttp connection; errors while closing are
                // ignored and do not fail the file.
                IOUtils.close(out, body);
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void close() throws IOException {
        // After close netExecutor is null, so no download can run on this instance afterwards.
        netExecutor.shutdown();
        netExecutor = null;
        // The client is static, so evicting its pooled connections affects every instance.
        okHttpClient.connectionPool().evictAll();
        Cache cache = okHttpClient.cache();
        if (cache != null) {
            cache.close();
        }
    }

    /**
     * Callback for each finished file; errorThrowable is null on success and holds the failure
     * otherwise.
     */
    public interface ResponseInterceptor {
        void run(Throwable errorThrowable, String url);
    }

    public static class RetryInterceptor implements Interceptor {
        /**
         * The counter lives on the interceptor, not on each request, so every request through it
         * shares one budget of maxRetry extra calls, and the counter is never reset. Requests on
         * several threads take from it at once, so it is atomic.
         */
        private final AtomicInteger retryNum = new AtomicInteger();
        private final int maxRetry;

        public RetryInterceptor(int maxRetry) {
            this.maxRetry = maxRetry;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // The same copy of the original request is sent on each try, unchanged.
            Request request = chain.request().newBuilder().build();
            System.out.println("intercept，1，retryNum=" + retryNum + ", url=" + request.url());
            Response response = chain.proceed(request);
            // getAndUpdate returns the old count and raises it only below maxRetry: with maxRetry
            // 3 the counts 0, 1 and 2 allow a retry and 3 stops the loop, so after three retries
            // in total no request is retried here again.
            while (!response.isSuccessful() && retryNum.getAndUpdate(n -> n < maxRetry ? n + 1 : n) < maxRetry) {
                System.out.println("intercept，2，retryNum=" + retryNum + ", url=" + request.url() + ", code=" + response.code());
                // OkHttp makes no new request while the failed answer is still open
                response.close();
                response = chain.proceed(request);
            }
            return response;
        }
    }
}
