/*
 * Imports an archive from a content Uri into the game's storage and reports progress to a
 * listener. The constructor loads the native 7-Zip engine, opens the archive once, and caches its
 * items plus one SevenDto header per item. The password prompt and check, the package
 * classification in getDestFullPath and the extension-name parsing all read those cached items.
 * extractAll sums file sizes for the progress bar, starts a 200 ms progress timer and calls
 * unZipToPath, which runs one extraction task or a pool of six, each opening its own stream and
 * archive handle; it then imports a game-data entry through the JS bridge and copies WebView user
 * data. replaceStr, set by getDestFullPath, is stripped from entry paths in every later step, so
 * classification has to run before extraction.
 */
package online.valvabex.module.import_progress.util;

import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.xiaoleilu.hutool.date.DateUtil;
import com.xiaoleilu.hutool.lang.Assert;
import com.xiaoleilu.hutool.util.CollectionUtil;
import com.xiaoleilu.hutool.util.StrUtil;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.sevenzipjbinding.ArchiveFormat;
import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.SevenZipNativeInitializationException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream;
import net.sf.sevenzipjbinding.simple.ISimpleInArchive;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;

import online.valvabex.common.GameLog;
import online.valvabex.common.util.FileSizeUtils;
import online.valvabex.common.util.FileUtil;
import online.valvabex.common.util.GameResourceUtil;
import online.valvabex.common.util.RxToast;
import online.valvabex.common.util.ThreadUtil;
import online.valvabex.common.util.XPopupUtil;
import online.valvabex.module.import_progress.Abstract.ZipAbstract;
import online.valvabex.module.import_progress.ImportProgress;
import online.valvabex.module.import_progress.callback.ExtractCallback;
import online.valvabex.module.import_progress.dto.AssetInfoDto;
import online.valvabex.module.import_progress.dto.SevenDto;
import online.valvabex.module.import_progress.enums.FileEnum;
import online.valvabex.module.import_progress.exception.AnalysisFileNameException;
import online.valvabex.module.import_progress.lib.MyIInStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Extends ZipAbstract, whose context, listener, headers and extractStatus fields this class sets
 * and reads.
 */
public class SevenUtil extends ZipAbstract {

    private final static String TAG = "SEVEN_UTIL";
    /**
     * Every extraction pass opens a fresh MyIInStream on this Uri, and its path also gives
     * originFile.
     */
    private final Uri data;
    /**
     * 原始文件
     */
    private File originFile;
    /**
     * 需要替换的字符串
     */
    private String replaceStr;
    /**
     * 解压包，也就是inArchive
     */
    private IInArchive archive;
    /**
     * 压缩包内容
     */
    private List<ISimpleInArchiveItem> archiveList;
    /**
     * 是否已经初始化了seven
     */
    private boolean initSeven = false;
    /**
     * 密码（外界传递进来的）
     */
    private String password;


    /**
     * 输入流
     */
    private MyIInStream inStream = null;

    /**
     * 压缩包信息概览
     */
    private ArchiveFormat archiveFormat;

    /**
     * 进度定时器
     */
    private static Disposable disposable;


    /**
     * 线程数量
     */
    private final int processors = 6;
    /**
     * Maps a worker thread name to the last completed value that thread reported. noticeProgress
     * reads it from the timer thread, so it must be a concurrent map.
     */
    private final ConcurrentHashMap<String, Long> threadProgress = new ConcurrentHashMap<>();
    /**
     * Grows by the total byte size each time extractAll runs; the local file count in unZipToPath
     * shadows it and is what onFinish receives.
     */
    private final AtomicLong count = new AtomicLong();

    /**
     * 构建方法
     *
     * @param data     路径
     * @param context  ImportProgress
     * @param listener 进度监听器
     * @throws IOException IO异常
     */
    public SevenUtil(Uri data, ImportProgress context, ImportUtil.onCopyListener listener) throws IOException {
        // context and listener are set before the init steps because both steps report through the
        // listener, and MyIInStream needs the context.
        this.context = context;
        this.listener = listener;
        this.data = data;
        initSevenZip();
        initArchive();
    }


    /**
     * 把集合，根据线程数量，进行拆分
     */
    public static List<List<ISimpleInArchiveItem>> splitList(List<ISimpleInArchiveItem> dataList, int size) {
        // Chunk length is the list size divided by the chunk count, rounded up, and one chunk
        // starts at each multiple of it. Example: 7000 items and size 6 give splitSize 1167 and
        // ceil(7000/1167) = 6 chunks, the last holding 1165. There can be fewer chunks than size:
        // 10 items give splitSize 2 and 5 chunks. An empty list gives splitSize 0, the limit
        // becomes (long) NaN, which is 0, and the result is empty.
        final int splitSize = (int) Math.ceil(dataList.size() / (double) size);
        // The chunks are subList views of the input, so the list must keep its size while they are
        // in use.
        return Stream.iterate(0, n -> n + splitSize)
                .limit((long) Math.ceil(dataList.size() / (double) splitSize))
                .map(i -> dataList.subList(i, Math.min(i + splitSize, dataList.size())))
                .collect(Collectors.toList());
    }

    /**
     * 初始化7-zip
     */
    private void initSevenZip() {
        // The engine state is static, so after one successful load later instances skip straight
        // to opening the archive.
        if (!SevenZip.isInitializedSuccessfully()) {
            try {
                listener.addMessage("开始初始化7-Zip引擎");
                // 初始化7-Zip Android库和必需的本机库
                SevenZip.initSevenZipFromPlatformJAR();
                listener.addMessage("初始化完毕！");
            } catch (SevenZipNativeInitializationException e) {
                listener.addErrorMessage("初始化7-Zip引擎异常：");
                listener.addErrorMessage(Log.getStackTraceString(e));
                // A failed load escapes the constructor as a RuntimeException, so no instance is
                // ever built without the engine.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 初始化
     */
    private void initArchive() throws IOException {
        // initArchive runs from both the constructor and init(); the flag makes the second call a
        // no-op, so the archive is not opened twice.
        if (initSeven) {
            return;
        }
        // The flag is set before opening, so if openInArchive throws, later init() calls do not
        // retry.
        initSeven = true;
        listener.addMessage("开始读取压缩包");
        // The stream is kept in a field so destroy can close it together with the archive.
        inStream = new MyIInStream(data, context);
        // 以只读打开存档；打不开时关闭输入流
        try {
            // A null format makes 7-Zip detect the archive type from the stream contents.
            archive = SevenZip.openInArchive(null, inStream);
        } catch (SevenZipException e) {
            inStream.close();
            throw e;
        }
        // Only the name of originFile is used, as the default text for the password and
        // extension-name prompts.
        originFile = new File(data.getPath());

        // 通过简单接口访问档案项目
        ISimpleInArchive simpleInArchive = archive.getSimpleInterface();

        // 获取档案中所有项目
        archiveList = Arrays.asList(simpleInArchive.getArchiveItems());
        // unZipToPath reads the cached format to keep 7z archives on a single task.
        archiveFormat = archive.getArchiveFormat();
        listener.addMessage("读取完毕，压缩包类型：" + archiveFormat.getMethodName());
        // Each item yields one SevenDto, in archive order. If reading a property throws, the error
        // is reported and the partly filled DTO is still kept, so headers stays the same size as
        // archiveList.
        headers = archiveList.stream()
                .map(item -> {
                    SevenDto sevenDto = new SevenDto();
                    try {
                        String name = FileUtil.getFileName(item.getPath());
                        sevenDto.setName(name);
                        sevenDto.setPath(item.getPath());
                        sevenDto.setSize(item.getSize());
                        sevenDto.setIsFile(!item.isFolder());
                        sevenDto.setIsFolder(item.isFolder());
                        sevenDto.setEncrypted(item.isEncrypted());
                    } catch (SevenZipException e) {
                        Log.e(TAG, "initArchive: Dto转换异常", e.getCauseFirstPotentialThrown());
                        listener.addErrorMessage("转换异常");
                        listener.addErrorMessage(e);
                    }
                    return sevenDto;
                })
                .collect(Collectors.toList());
    }

    public ArchiveFormat getArchiveFormat() {
        return archiveFormat;
    }

    /**
     * 解析指定的数据
     */
    public ByteArrayOutputStream extractSlow(int index) throws IOException {
        // index is a position in archiveList, which follows archive order.
        ISimpleInArchiveItem item = archiveList.get(index);
        return extractSlow(item);
    }

    public ByteArrayOutputStream extractSlow(ISimpleInArchiveItem item) throws IOException {
        // 把条目内容全部写入内存中的字节流
        ByteArrayOutputStream outData = new ByteArrayOutputStream();
        // The whole entry is buffered in memory. Write errors are only logged, and the full chunk
        // length is still reported as consumed. An entry that does not extract cleanly (a wrong
        // password, a CRC error) throws.
        ISequentialOutStream outStream = data -> {
            // Inside this lambda, data is the chunk passed in by 7-Zip, not the Uri field of the
            // same name.
            try {
                outData.write(data);
            } catch (IOException e) {
                Log.e(TAG, "输出字节流异常：", e);
            }
            return data.length; // 返回已处理的字节数
        };
        ExtractOperationResult result;
        // A blank or null password uses the overload without a password.
        if (StrUtil.isNotBlank(password)) {
            result = item.extractSlow(outStream, password);
        } else {
            result = item.extractSlow(outStream);
        }
        // Any result other than OK becomes a SevenZipException, which setPassword treats as a
        // wrong password.
        if (result != ExtractOperationResult.OK) {
            throw new SevenZipException("解压失败：" + result);
        }
        return outData;
    }

    @Override
    protected void setPassword(String password) throws IOException {
        // The password is stored before it is checked, so the retry toast shows the rejected value
        // and later extraction uses whatever was set last.
        this.password = password;
        // The test entry must be encrypted, non-empty and a file, so a wrong password gives a
        // visible failure; any one match is enough. Entries whose properties cannot be read are
        // skipped.
        ISimpleInArchiveItem item = archiveList.stream().filter(simpleInArchiveItem -> {
            try {
                return simpleInArchiveItem.isEncrypted() && simpleInArchiveItem.getSize() > 0 && !simpleInArchiveItem.isFolder();
            } catch (SevenZipException e) {
                Log.e(TAG, "获取文件是否加密和大小异常：", e);
            }
            return false;
        }).findAny().orElse(null);
        if (Objects.isNull(item)) {
            listener.addErrorMessage("未能找到带有密码，且大于0B的文件，无法对文件进行校验密码！！");
            // With no such entry the password stays unchecked and the import goes on.
            return;
        }
        try (ByteArrayOutputStream outData = extractSlow(item)) {
            byte[] bytes = outData.toByteArray();
            // An entry known to be larger than zero that yields no bytes also counts as a wrong
            // password.
            if (bytes.length == 0) {
                askPasswordAgain("输入的密码错误！！！");
                return;
            }
            listener.addMessage("解析完毕密码正确。");
        } catch (SevenZipException e) {
            // A wrong password that passes the archive's quick check fails the entry's check.
            askPasswordAgain("输入的密码错误！！！" + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "解析密码异常：", e);
            listener.addErrorMessage("解析密码异常：");
            listener.addErrorMessage(e);
        }

    }

    /**
     * 密码错误：提示后重新询问密码
     */
    private void askPasswordAgain(String errorMessage) throws IOException {
        listener.addErrorMessage(errorMessage);
        // The toast has to be shown on the UI thread, so it is posted there; the new prompt then
        // goes through checkGetSetPassword.
        context.runOnUiThread(() -> RxToast.error(context, "密码解析失败，请输入正确的密码，当前密码：" + this.password));
        checkGetSetPassword();
    }

    @Override
    public void checkGetPassword(ObservableEmitter<String> emitter) {
        //判断是否需要密码
        listener.addMessage("正在解析密码");
        // Only file headers count, so encrypted folder entries alone do not trigger a prompt.
        boolean anyMatch = headers.stream().filter(SevenDto::getIsFile).anyMatch(SevenDto::getEncrypted);
        if (!anyMatch) {
            //不需要密码
            listener.addMessage("该压缩包不需要密码");
            // An empty string tells the subscriber that no password is needed.
            emitter.onNext("");
            return;
        }

        context.runOnUiThread(() -> {
            // The dialog's default password comes from the archive's file name through
            // parsePasswordForFileName.
            String defaultPassword = parsePasswordForFileName(originFile.getName());
            XPopupUtil.asInput2Confirm(context, "请输入压缩包密码", "请确认压缩包密码！", defaultPassword, input -> {
                // A blank input reopens the same prompt by recursion, so on this path the emitter
                // only receives a non-blank password.
                if (StrUtil.isBlank(input)) {
                    checkGetPassword(emitter);
                    return;
                }
                listener.addMessage("输入的密码为：" + input);
                emitter.onNext(input);
            });
        });
    }

    @Override
    public void init() throws IOException {
        initSevenZip();
        initArchive();
    }

    @Override
    protected void extractAll(String unZipPath) {
        try {
            // The first element is the target directory; a second one, present only for extension
            // packages, holds the extension name or the joined list of names.
            String[] destFullPath = getDestFullPath(unZipPath);
            String targetPath = destFullPath[0];
            String extensionName = destFullPath.length > 1 ? destFullPath[1] : null;
            listener.addMessage("开始导入，目标位置：" + targetPath);
            // 初始化 进度条最大值
            long sum = headers.stream().filter(SevenDto::getIsFile).map(SevenDto::getSize).reduce(Long::sum).orElse(0L);
            listener.onBegin(sum, 1);
            count.addAndGet(sum);
            listener.addMessage("压缩包大小：" + FileSizeUtils.formatFileSize(sum));
            // Extraction, the game-data import and the AppData copy all finish here before
            // onExtractSaved is called.
            unZipToPath(targetPath);
            //把压扶包解压到这里
            listener.onExtractSaved(targetPath, extensionName, extractStatus);
            destroy();
        } catch (IOException | IllegalArgumentException | InterruptedException exception) {
            Log.e(TAG, "异常：", exception);
            // IOException, IllegalArgumentException and InterruptedException go to onError; any
            // other RuntimeException leaves the method after the finally block.
            onError(exception);
        } finally {
            try {
                // finally runs destroy on both the success path and the error path, so the timer
                // stops and the stream and archive are closed even when extraction fails.
                destroy();
            } catch (IOException e) {
                Log.e(TAG, "destroy异常：", e);
            }
        }
    }


    /**
     * 解压到地方
     */
    private void unZipToPath(String absolutePath) throws IOException, InterruptedException {
        long startTime = System.currentTimeMillis();
        // The timer starts before extraction so the bar moves while the tasks write; destroy stops
        // it.
        progressHandler();
        // This local count of file entries shadows the count field; it decides the threading and
        // is passed to onFinish.
        long count = headers.stream().filter(SevenDto::getIsFile).count();
        listener.addMessage("文件数量为：" + count);
        // Above 3000 files a non-7z archive is split across the pool; otherwise one task on the
        // current thread gets a null index array, which extracts every item.
        if (count > 3000) {
            if (ArchiveFormat.SEVEN_ZIP.equals(getArchiveFormat())) {
                listener.addMessage(ArchiveFormat.SEVEN_ZIP.getMethodName() + "不支持多线程解压！");
                unArchiveTask(absolutePath, null);
            } else {
                // Each of the up to six tasks receives one consecutive run of item indices from
                // archiveList, folders included, and opens its own stream and archive, so no 7-Zip
                // handle is shared between threads.
                listener.addMessage("启动多线程进行解压");
                // 创建线程池，处理任务
                ExecutorService executor = Executors.newFixedThreadPool(processors);
                // 把要解析的字节码，给拆分了
                // 遍历集合
                List<Callable<String>> tasks = splitList(archiveList, processors)
                        .parallelStream()
                        .map(item -> item.stream()
                                .mapToInt(ISimpleInArchiveItem::getItemIndex)
                                .toArray()
                        )
                        .map(arr -> (Callable<String>) () -> unArchiveTask(absolutePath, arr)).collect(Collectors.toList());
                try {
                    // invokeAll blocks until every chunk has finished, so unArchiveGameData and
                    // onFinish run only after all files are written; a failed chunk fails the import.
                    for (Future<String> future : executor.invokeAll(tasks)) {
                        // get rethrows a task's failure wrapped in ExecutionException; the first
                        // failure in task order ends the loop.
                        future.get();
                    }
                } catch (ExecutionException e) {
                    // The cause is unwrapped so callers see the task's own message.
                    throw new IOException(e.getCause().getMessage(), e.getCause());
                } finally {
                    // invokeAll has already waited for every task, so shutdown only releases the
                    // pool threads.
                    executor.shutdown();
                }

            }
        } else {
            unArchiveTask(absolutePath, null);
        }
        // 解压游戏设置
        unArchiveGameData();
        // Both follow-up steps open the archive themselves and catch every Throwable, so a failure
        // in either one does not fail the import.
        unArchiveToAppData(absolutePath);
        long endTime = System.currentTimeMillis();
        // Integer division gives whole seconds, so a 1999 ms run shows 1.
        listener.addMessage(String.format("解压完毕,耗时：%s 秒", (endTime - startTime) / 1000));
        // onFinish receives the number of file entries, not bytes.
        this.listener.onFinish(count);
        listener.addMessage("正在保存设置，请稍后！");
    }

    /**
     * 解压到AppData
     */
    private void unArchiveToAppData(String absolutePath) {
        // This step opens its own stream and archive, which try-with-resources closes, instead of
        // using the shared fields.
        try (
                MyIInStream myIInStream = new MyIInStream(data, context);
                IInArchive archive = SevenZip.openInArchive(null, myIInStream)
        ) {

            // An entry qualifies when its path, with every occurrence of replaceStr removed,
            // starts with the WebView-data folder, compared case-sensitively.
            List<ISimpleInArchiveItem> webViewItems = Arrays.stream(archive.getSimpleInterface().getArchiveItems())
                    .filter(item -> {
                        String path = "";
                        try {
                            path = StrUtil.nullToDefault(item.getPath(), "");
                            if (StrUtil.isNotEmpty(replaceStr)) {
                                path = path.replace(replaceStr, "");
                            }
                        } catch (SevenZipException e) {
                            e.printStackTrace();
                        }
                        return StrUtil.startWith(path, "AppData/WebViewUserData/", false);
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            if (CollectionUtil.isEmpty(webViewItems)) {
                return;
            }
            listener.addMessage("检测到游戏设置，进行导入游戏设置！");
            // The directory name is the last segment of the extraction target.
            String fileName = new File(absolutePath).getName();
            File externalFilesDir = context.getExternalFilesDir(fileName);
            // The copy happens only when the app's external files directory for that name already
            // exists.
            if (!externalFilesDir.exists()) {
                return;
            }
            // The parent of the files directory is the app's private data directory; the data goes
            // into app_webview_ plus the target name there, which is created if missing.
            File filesDir = context.getFilesDir().getParentFile();
            File appFilesWebView = new File(filesDir, "app_webview_" + fileName);
            String desFullFilePath = com.xiaoleilu.hutool.io.FileUtil.mkdir(appFilesWebView).getAbsolutePath();
            // 先删除上一次的，旧的内容，然后创建新的空文件。
            webViewItems.forEach(item -> {
                int i = item.getItemIndex();
                try {
                    boolean isFolder = item.isFolder();
                    String path = item.getPath();
                    if (isFolder) {
                        return;
                    }
                    // Example: with replaceStr "pkg/", the entry
                    // pkg/AppData/WebViewUserData/Default/Cookies becomes pkg/Default/Cookies here
                    // and Default/Cookies after removePrefix, so it is written to
                    // app_webview_<name>/Default/Cookies.
                    path = path.replace("AppData/WebViewUserData/", "");
                    String filePath = desFullFilePath + File.separator + StrUtil.removePrefix(path, replaceStr);
                    File file = new File(filePath);
                    // A path that resolves outside the WebView directory, for example through
                    // "..", is reported and skipped.
                    if (!isInsideDir(appFilesWebView, file)) {
                        listener.addErrorMessage("非法路径：" + path);
                        return;
                    }
                    // Any earlier file is deleted and recreated empty before extraction appends
                    // each chunk to it.
                    com.xiaoleilu.hutool.io.FileUtil.del(file);
                    com.xiaoleilu.hutool.io.FileUtil.touch(file);
                    System.out.println(file.getAbsoluteFile());
                    if (StrUtil.isNotBlank(password)) {
                        // Each entry is extracted by its own index, with the stored password when
                        // one is set; here too the lambda's data is the chunk, not the Uri field.
                        archive.extractSlow(i, data -> {
                            com.xiaoleilu.hutool.io.FileUtil.writeBytes(data, file, 0, data.length, true);
                            return data.length;
                        }, password);
                    } else {
                        archive.extractSlow(i, data -> {
                            com.xiaoleilu.hutool.io.FileUtil.writeBytes(data, file, 0, data.length, true);
                            return data.length;
                        });
                    }
                } catch (IOException e) {
                    // An IOException escapes forEach as a RuntimeException, stops the remaining
                    // copies and is only printed by the outer catch.
                    throw new RuntimeException(e);
                }
            });
            listener.addMessage("导入游戏设置完毕！");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 解压游戏数据，并没有保存到本地
     */
    private void unArchiveGameData() {
        try (
                MyIInStream myIInStream = new MyIInStream(data, context);
                IInArchive archive = SevenZip.openInArchive(null, myIInStream)
        ) {
            // An entry qualifies when its path, with replaceStr removed, starts with the fixed
            // data-file prefix; the comparator below parses the rest of the path as a date-time.
            List<ISimpleInArchiveItem> gameDataItems = Arrays.stream(archive.getSimpleInterface().getArchiveItems())
                    .filter(item -> {
                        String path = "";
                        try {
                            path = StrUtil.nullToDefault(item.getPath(), "");
                            if (StrUtil.isNotEmpty(replaceStr)) {
                                path = path.replace(replaceStr, "");
                            }
                        } catch (SevenZipException e) {
                            e.printStackTrace();
                        }
                        return StrUtil.startWith(path, "无名杀 - 数据 - ", false);
                    })
                    .filter(Objects::nonNull)
                    .sorted((o1, o2) -> {
                        // The comparator strips replaceStr and the prefix and compares what is
                        // left as date-times, ascending. If either side fails to parse, the pair
                        // counts as equal and an error is reported.
                        String date1 = "";
                        String date2 = "";
                        try {
                            date1 = o1.getPath().replace(StrUtil.nullToEmpty(replaceStr), "").replace("无名杀 - 数据 - ", "");
                            date2 = o2.getPath().replace(StrUtil.nullToEmpty(replaceStr), "").replace("无名杀 - 数据 - ", "");
                        } catch (SevenZipException e) {
                            e.printStackTrace();
                        }
                        try {
                            return DateUtil.parseDateTime(date1).compareTo(DateUtil.parseDateTime(date2));
                        } catch (Exception e) {
                            listener.addErrorMessage("时间类型转换错误，排序异常，这并不耽误你导入游戏数据！");
                            listener.addErrorMessage(e);
                        }
                        return 0;
                    })
                    .collect(Collectors.toList());
            if (CollectionUtil.isEmpty(gameDataItems)) {
                return;
            }
            listener.addMessage("开始导入游戏数据！");
            // Only the first element of the ascending order is imported; the others are ignored.
            ISimpleInArchiveItem gameDataItem = gameDataItems.get(0);
            // The entry is decoded as UTF-8 and handed to the JS bridge on the UI thread. This
            // worker then waits on importDataCountDownLatch, so the import goes no further until
            // the latch is counted down, and the archive stays open while it waits.
            String gameData = IOUtils.toString(this.extractSlow(gameDataItem).toByteArray(), StandardCharsets.UTF_8.toString());
            //设置数据
            context.runOnUiThread(() -> context.bridgeHelper.importData(gameData));
            // 等待JS反馈
            context.importDataCountDownLatch.await();
            listener.addMessage("导入游戏设置完毕！");
        } catch (Throwable e) {
            e.printStackTrace();
            listener.addErrorMessage("导入游戏设置失败！");
            listener.addErrorMessage(e);
        }
    }


    /**
     * 解压任务
     */
    private String unArchiveTask(String absolutePath, int[] unArchiveArr) throws IOException {
        // Each call opens its own MyIInStream and IInArchive over the Uri, so parallel tasks never
        // share a native handle; both are closed when the task ends.
        try (
                MyIInStream myIInStream = new MyIInStream(data, context);
                IInArchive archive = SevenZip.openInArchive(null, myIInStream)
        ) {

            // 请求提取指定项目(为null时提取全部)
            String name = Thread.currentThread().getName();
            // A null unArchiveArr extracts every item, otherwise only the given indices; the
            // thread name captured above is the key for this task's progress.
            archive.extract(unArchiveArr, false, new ExtractCallback() {
                /**
                 * 当前项的输出文件，该项解压完（setOperationResult）就关闭
                 */
                private RandomAccessFile outFile;

                @Override
                public ISequentialOutStream getStream(int i, ExtractAskMode extractAskMode) throws SevenZipException {
                    // The callback only receives the item index, so folder flag and path are
                    // looked up as properties.
                    Boolean isFolder = (Boolean) archive.getProperty(i, PropID.IS_FOLDER);
                    String path = (String) archive.getProperty(i, PropID.PATH);
                    // Returning null skips the item, so directories are created only by
                    // forceMkdirParent for the files inside them.
                    if (isFolder) {
                        return null;
                    }
                    // only the inner folder at the start of the entry's path is taken off
                    String filePath = absolutePath + File.separator + StrUtil.removePrefix(path, replaceStr);
                    // Example: with absolutePath /x/game and replaceStr "pkg/", the entry
                    // pkg/a/b.js is written to /x/game/a/b.js.
                    File file = new File(filePath);
                    try {
                        // An entry whose path would resolve outside the target directory is
                        // reported and skipped instead of written.
                        if (!isInsideDir(new File(absolutePath), file)) {
                            listener.addErrorMessage("非法路径：" + path);
                            return null;
                        }
                        // The existing file is deleted so the new RandomAccessFile starts empty;
                        // opening in rw mode alone would keep any bytes beyond the new length.
                        if (file.isFile()) {
                            com.xiaoleilu.hutool.io.FileUtil.del(file);
                        }
                        FileUtils.forceMkdirParent(file);
                        try {
                            return new RandomAccessFileOutStream(outFile = new RandomAccessFile(file, "rw"));
                        } catch (IOException e) {
                            System.out.println("非法路径：" + file.getAbsolutePath());
                            throw e;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "解压异常了", e);
                        listener.addErrorMessage("解压异常：");
                        listener.addErrorMessage(e.getMessage());
                        throw new RuntimeException(e);
                    }

                }

                @Override
                public void setOperationResult(ExtractOperationResult extractOperationResult) throws SevenZipException {
                    // Closing here releases each item's file handle as soon as that item ends, so
                    // open handles do not pile up across entries.
                    IOUtils.closeQuietly(outFile);
                    outFile = null;
                    super.setOperationResult(extractOperationResult);
                }

                @Override
                public String cryptoGetTextPassword() {
                    // The stored field is returned as it is, null when no password was set.
                    return password;
                }

                @Override
                public void setCompleted(long completeValue) throws SevenZipException {
                    // Example: if pool-1-thread-1 reports 4000 and pool-1-thread-2 reports 2500,
                    // the next timer tick sends 6500.
                    super.setCompleted(completeValue);
                    // Progress is stored per thread name. Each task reports its own completed
                    // value, and noticeProgress sums the latest value from every thread.
                    SevenUtil.this.threadProgress.put(name, completeValue);
                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
            // an entry that fails (a write error, a CRC error) fails the task and so the import;
            // the extractor hands on the callback's own error as the cause
            throw new IOException(e.getCause() != null ? e.getCause() : e);
        }
        // The returned string only serves as the Callable result; no caller reads its value.
        return "true";
    }

    /**
     * 判断文件规范路径是否位于目录之内
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links before the comparison.
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so a sibling such as /data/gamex is not taken as inside
        // /data/game; the directory itself counts as inside.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /**
     * 每200毫秒刷新一次进度
     */
    private void progressHandler() {
        // Any running timer is stopped first, which also pushes one final progress value.
        dispose();
        // interval emits on RxJava's computation scheduler, so noticeProgress and the listener run
        // off the UI thread; the field is static, so all instances share one timer.
        disposable = Flowable.interval(200, TimeUnit.MILLISECONDS)
                .subscribe(aLong -> noticeProgress());
    }

    /**
     * 通知进度
     */
    private void noticeProgress() {
        // Each value is the latest one for its thread, so the sum is the total across tasks;
        // before any report it is 0.
        Long progress = threadProgress.keySet()
                .stream()
                .map(key -> threadProgress.getOrDefault(key, 0L))//获取到这个值
                .filter(Objects::nonNull)
                .reduce(Long::sum)
                .orElse(0L);
        GameLog.e("zyq", "progress：" + progress);
        listener.onProgress(progress);
    }

    /**
     * 结束
     */
    private void dispose() {
        // The final noticeProgress runs only when a live timer was disposed, so repeated calls
        // send no extra updates.
        if (Objects.nonNull(disposable) && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
            noticeProgress();
        }
    }

    /**
     * 获取安装目标路径(本体包返回Android/data/online.valvabex.progress/files/没名杀(可能是U盘或者TF卡Android/data/online.valvabex.progress/files/没名杀)下，其他返回Android/data/online.valvabex.progress/files/没名杀/{packName})
     */
    @Override
    protected String[] getDestFullPath(String packName) throws IOException {
        // The checks run in a fixed order: base package, then resource package, then extension
        // package; the first match decides the target.
        List<String> nameList = CollectionUtil.newArrayList();
        // A path that cannot be read aborts the whole classification with a RuntimeException.
        List<String> pathList = archiveList.stream()
                .map(simpleInArchiveItem -> {
                    try {
                        return simpleInArchiveItem.getPath();
                    } catch (SevenZipException e) {
                        Log.e(TAG, "获取路径异常：", e);
                        listener.addErrorMessage("获取路径异常：");
                        listener.addErrorMessage(e);
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.toList());
        //判断是否为游戏本体：本体包的特征 game/Version.txt
        String versionFilePath = pathList.stream()
                .filter(n -> n.endsWith(FileEnum.GAME_FOLDER_FILE)).findAny()
                .orElse(null);
        // Example: if the marker file sits at pkg/ followed by the marker path, replaceStr becomes
        // "pkg/" and extraction later writes files without that folder; with the marker at the
        // root it is empty and paths are kept as they are.
        if (StrUtil.isNotBlank(versionFilePath)) {
            replaceStr = versionFilePath.replace(FileEnum.GAME_FOLDER_FILE, "");
            if (StrUtil.isNotEmpty(replaceStr)) {
                listener.addMessage("本体内部还有目录：" + replaceStr);
            }
            listener.addMessage("识别为「本体包」(完整包)！");
            // The target is chosen in the dialog built by showSingleChoiceDialog; blockingFirst
            // holds the calling thread until that dialog emits a path.
            String destPath = Observable.create(this::showSingleChoiceDialog)
                    .subscribeOn(Schedulers.from(ThreadUtil.getThreadPool()))
                    .blockingFirst();
            nameList.add(destPath);
            return nameList.toArray(new String[0]);
        }
        // Resource and extension packages both go under the game path, so an installed base
        // package is required first.
        if (StrUtil.isEmpty(GameResourceUtil.getGamePath())) {
            throw new IOException("未能识别此压缩包是本体包，且未导入本体包，请先导入游戏本体包(完整包)！");
        }
        //判断是否为资源包目录：检查是否存在assetInfo.json(存在则为资源包)
        ISimpleInArchiveItem assetInfo = archiveList.stream()
                .filter(e -> {
                    try {
                        return e.getPath().endsWith("assetInfo.json");
                    } catch (SevenZipException ex) {
                        return false;
                    }
                })
                .findAny()
                .orElse(null);
        if (Objects.nonNull(assetInfo)) {
            //说明是资源包
            AssetInfoDto assetInfoDto;
            // The whole assetInfo.json entry is read into memory and parsed as UTF-8 JSON; invalid
            // JSON is shown as text and then turned into an IOException.
            try (ByteArrayOutputStream outData = extractSlow(assetInfo)) {
                String value = new String(outData.toByteArray(), StandardCharsets.UTF_8);
                try {
                    assetInfoDto = JSONObject.parseObject(value, AssetInfoDto.class);
                } catch (Exception e) {
                    listener.addMessage(value);
                    throw new IOException("资源包assetInfo转为失败，请检查JSON格式！");
                }
                listener.addMessage("识别为「资源包」！");
                listener.addMessage("资源包详细信息：");
                listener.addMessage("名称：" + assetInfoDto.getName());
                listener.addMessage("作者：" + assetInfoDto.getAuthor());
                listener.addMessage("版本号：" + assetInfoDto.getVersion());
                listener.addMessage("介绍：" + assetInfoDto.getDescription());
                // copyToAssetURL is resolved relative to the game directory and checked so that it
                // cannot leave it.
                File file = new File(GameResourceUtil.getGamePath() + File.separator + assetInfoDto.getCopyToAssetURL());
                if (!isInsideDir(new File(GameResourceUtil.getGamePath()), file))
                    throw new IOException("非法路径，停止导入此资源包！！！");
                nameList.add(file.getAbsolutePath());
                return nameList.toArray(new String[0]);
            }
        }

        //检查是否为扩展包
        String extensionJsPath = pathList.stream().filter(e -> e.endsWith("extension.js")).findAny().orElse(null);
        // An extension.js anywhere in the archive marks an extension package.
        if (StrUtil.isNotBlank(extensionJsPath)) {
            //说明是扩展包
            String destPath = GameResourceUtil.getGamePath();
            listener.addMessage("识别为「扩展包」！");
            String extensionName = getExtensionName();
            String[] split = StrUtil.split(extensionName, "{!@#$%^&*~}");
            // A name that splits on the delimiter into more than one part holds several
            // extensions, so the target is the extension folder itself and the joined names go in
            // the second element.
            if (Objects.nonNull(split) && split.length > 1) {
                nameList.add(destPath + File.separator + "extension");
                nameList.add(extensionName);
                listener.addMessage("识别为多个扩展包");
                return nameList.toArray(new String[0]);
            }
            // A single extension goes into a folder named after it under extension.
            nameList.add(destPath + File.separator + "extension" + File.separator + extensionName);
            nameList.add(extensionName);
            return nameList.toArray(new String[0]);
        }
        // An archive that matches none of the three kinds is rejected.
        throw new IOException("请仔细检查检查一下压缩包，未能识别出来！");
    }


    /**
     * 解析扩展名称
     */
    @Override
    protected void parseExtensionName(ObservableEmitter<String> emitter) throws IOException {
        List<String> extensionJsPathList = archiveList.stream()
                .map(item -> {
                    try {
                        return item.getPath();
                    } catch (SevenZipException e) {
                        Log.e(TAG, "getPath", e);
                        listener.addErrorMessage("解析压缩包文件名称异常：" + e.getMessage());
                        throw new RuntimeException(e);
                    }
                })
                .filter(path -> path.endsWith("extension.js")).collect(Collectors.toList());
        // Hutool's Assert throws IllegalArgumentException when no extension.js exists, which
        // extractAll passes to onError.
        Assert.isTrue(CollectionUtil.isNotEmpty(extensionJsPathList), "该压缩包缺少扩展主要文件extension.js");
        // When every extension.js sits below at least one folder, each first folder is taken as an
        // extension name. Example: a/extension.js and b/extension.js yield "a" and "b", joined
        // with the delimiter; a repeated folder appears only once.
        boolean allMatch = extensionJsPathList.stream().allMatch(str -> str.split(File.separator).length > 1);
        //判断是多个包还是一个包
        if (allMatch) {
            //添加多个扩展包，然后把名称给返回出来
            String names = extensionJsPathList.stream()
                    .map(str -> str.split("/")[0])
                    .distinct()
                    .reduce((e1, e2) -> e1 + "{!@#$%^&*~}" + e2)
                    .orElse("");
            listener.addMessage("解析的扩展名称集合：" + Arrays.toString(StrUtil.split(names, "{!@#$%^&*~}")));
            // The delimiter is always put in front, so even a single folder name is emitted as
            // delimiter plus name.
            emitter.onNext("{!@#$%^&*~}" + names);
            return;
        }
        listener.addMessage("正在解析扩展名称");
        //修改后，需要进行二次解析
        setExtensionNameEdit(extractSlow(archiveList.stream().filter(e -> {
            try {
                return Objects.equals("extension.js", e.getPath());
            } catch (SevenZipException ex) {
                listener.addErrorMessage("解析压缩包文件名称异常：");
                listener.addErrorMessage(ex);
                throw new RuntimeException(ex);
            }
        }).findFirst().orElseThrow(() -> new IOException("该压缩包缺少扩展主要文件extension.js"))), emitter);
    }


    /**
     * 重新设置扩展名称，因为名称可能经过更改，如果自动获取报错了，需要手动输入。
     *
     * @param outData 输出流
     */
    private void setExtensionNameEdit(ByteArrayOutputStream outData, ObservableEmitter<String> emitter) throws IOException {
        // outData is closed in the finally block whether parsing succeeded or fell back to the
        // prompt.
        try {
            try (ByteArrayInputStream bio = new ByteArrayInputStream(outData.toByteArray());
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bio, StandardCharsets.UTF_8))) {
                // getExtensionName reads the name from the script text; an
                // AnalysisFileNameException sends the user to a prompt instead.
                String extensionName = getExtensionName(bufferedReader);
                listener.addMessage("扩展名称为：" + extensionName);
                emitter.onNext(extensionName);
            } catch (AnalysisFileNameException e) {
                listener.addMessage("解析扩展名称失败需要玩家手动输入！");
                String fileName = originFile.getName();
                context.runOnUiThread(() -> {
                    // The prompt's default comes from the archive file name; whatever the user
                    // types is emitted, blank input included.
                    String defaultName = parseFileName(fileName);
                    XPopupUtil.asInput2Confirm(context,
                            "解析失败：请输入本扩展名称",
                            defaultName, input -> {
                                listener.addMessage("输入的扩展名称为：" + input);
                                emitter.onNext(input);
                            });
                });

            }
        } finally {
            outData.close();
        }
    }

    /**
     * 释放内存
     */
    @Override
    protected void destroy() throws IOException {
        // Stopping the timer first also sends one last progress value before the stream and
        // archive are closed.
        dispose();
        // 释放输入文件流
        inStream.close();
        // 关闭档案
        archive.close();

    }
}
