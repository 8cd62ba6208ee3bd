/*
 * Base class for archive extractors that import game packages. extractTask runs the subclass hooks
 * init, setPassword and extractAll in order, and routes I/O and argument failures to onError.
 * onError reports them to the listener and tears down through destroy. Subclasses supply the
 * password and the extension name by emitting through an ObservableEmitter on a pool thread while
 * the caller blocks for the first value. Shared helpers sort the archive's entry list into a
 * package kind, pull a password out of a file name, read an extension name from script lines, and
 * ask the user where a game package should be extracted.
 */
package online.valvabex.module.import_progress.Abstract;

import android.Manifest;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.permissionx.guolindev.PermissionX;
import com.xiaoleilu.hutool.io.FileUtil;
import com.xiaoleilu.hutool.util.CollectionUtil;
import com.xiaoleilu.hutool.util.StrUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import online.valvabex.common.util.AppUtils;
import online.valvabex.common.util.FileUriUtils;
import online.valvabex.common.util.GameResourceUtil;
import online.valvabex.common.util.RxToast;
import online.valvabex.common.util.ThreadUtil;
import online.valvabex.common.util.XPopupUtil;
import online.valvabex.module.import_progress.ImportProgress;
import online.valvabex.module.import_progress.dto.SevenDto;
import online.valvabex.module.import_progress.enums.FileEnum;
import online.valvabex.module.import_progress.exception.AnalysisFileNameException;
import online.valvabex.module.import_progress.util.ImportUtil;

/**
 * zip解压缩器
 *
 */
public abstract class ZipAbstract {

    /**
     * Marker prefix of a template line. getExtensionName(BufferedReader) removes it and parses the
     * rest of the line as JSON to read its "name" field.
     */
    protected static final String QINGYAO_PACKAGE = "//qingyaopackage:";
    /**
     * 扩展名匹配
     */
    protected static final Pattern suffixPattern = Pattern.compile("(\\.\\w+)$");
    /**
     * 解压密码正则解析：括号内的 p=xxx 或 解压密码：xxx
     */
    protected static final Pattern passwordPattern = Pattern.compile("[\\[\\(（【](p[=|：|:](.*)|解压密码[:|：|=](.*))[\\]\\)）】]");
    /**
     * Characters removed from a matched password block: ASCII and full-width colons, round,
     * square, corner and lenticular brackets, and the equals sign.
     */
    protected static final Pattern specialPattern = Pattern.compile("\\：|\\:|\\[|\\]|\\(|\\)|（|）|「|」|【|】|=");
    private static final String TAG = "ZIP_ABSTRACT";
    /**
     * 默认版本别名的日期格式
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Archive entries read by autoIdentify, which keeps only file entries; if the list is empty,
     * autoIdentify returns "".
     */
    protected List<SevenDto> headers = CollectionUtil.newArrayList();
    protected ImportProgress context;
    /**
     * Receives progress messages, errors and the import status code.
     */
    protected ImportUtil.onCopyListener listener;
    /**
     * 解压状态
     */
    protected ExtractStatus extractStatus;

    protected ZipAbstract() {
    }

    /**
     * A failure in one step skips the later steps. Runtime exceptions other than
     * IllegalArgumentException, such as NoSuchElementException from an empty emission, are not
     * caught here and reach the caller. destroy is only called from here on the error path.
     */
    public void extractTask(String destDirectory) {
        try {
            // 初始化
            init();
            // 检查、获取密码
            checkGetSetPassword();
            // 解压
            extractAll(destDirectory);
        } catch (IOException | IllegalArgumentException e) {
            onError(e);
        }
    }

    /**
     * The LinkedHashMap keeps insertion order, so the first key matched by any file name wins. For
     * example, an archive holding both assetInfo.json and extension.js yields "asset". Matching
     * uses endsWith, so an entry at a sub-path such as "dir/extension.js" also counts.
     */
    protected String autoIdentify() {
        Map<String, String> map = new LinkedHashMap<>();
        // 安卓完整包
        map.put(FileEnum.GAME_FOLDER_FILE, "game");
        // 安卓简版包
        map.put("assetInfo.json", "asset");
        // 安卓插件包
        map.put("extension.js", "extension.js");
        // 获取压缩包内的所有的文件名
        List<String> list = headers.stream().filter(SevenDto::getIsFile).map(SevenDto::getName).collect(Collectors.toList());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String val = list.stream().filter(e -> e.endsWith(entry.getKey())).findAny().orElse(null);
            if (StrUtil.isNotBlank(val)) {
                return entry.getValue();
            }
        }
        return "";
    }

    /**
     * A null or empty password means no password, and setPassword is skipped.
     */
    protected void checkGetSetPassword() throws IOException {
        // 判断是否需要密码
        String password = getPassword();
        if (StrUtil.isNotEmpty(password)) {
            setPassword(password);
        }
    }

    private String getPassword() throws IOException {
        // Blocks the calling thread until checkGetPassword emits. Implementations must call onNext
        // at least once, since completing empty makes blockingFirst throw NoSuchElementException.
        // blockingFirst wraps an IOException in a RuntimeException; it is unwrapped for onError.
        try {
            return Observable.create(this::checkGetPassword)
                    .subscribeOn(Schedulers.from(ThreadUtil.getThreadPool()))
                    .blockingFirst();
        } catch (RuntimeException e) {
            if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
            throw e;
        }
    }

    /**
     * Runs on a pool thread while getPassword blocks. It must emit at least one value, with an
     * empty string meaning no password.
     */
    public abstract void checkGetPassword(ObservableEmitter<String> emitter) throws IOException;

    /**
     * 从文件名中用[]或（）等括号提供的内容提取压缩文件的解压密码
     *
     * @param fileName 压缩文件名
     * @return 提取到的解压密码
     */
    protected String parsePasswordForFileName(String fileName) {
        // group() is the whole bracketed match, so the brackets are stripped afterwards. For
        // example, "包[p=1234].zip" or "包[p:1234].zip" matches "[p=1234]" or "[p:1234]", becomes
        // "[1234]", then "1234". Any colon, equals sign or bracket inside the password itself is
        // removed too.
        Matcher matcher = passwordPattern.matcher(fileName);
        // With the other bracket form, "包【解压密码：abc】.zip" matches "【解压密码：abc】". The leading
        // replaceFirst does not apply, removing 解压密码 leaves "【：abc】", and the special characters
        // then strip it to "abc". No match returns "".
        return (matcher.find()) ?
                matcher.group()
                        .replaceFirst("^.p[=|：|:]", "")
                        .replace("解压密码", "")
                        .replaceAll(specialPattern.pattern(), "")
                : "";
    }

    /**
     * Removes only the last extension, so "pack.tar.gz" becomes "pack.tar" and a name without a
     * dot is returned unchanged.
     */
    protected String parseFileName(String fileName) {
        return fileName.replaceAll(suffixPattern.pattern(), "");
    }

    /**
     * Only called with a non-empty password.
     */
    protected abstract void setPassword(String password) throws IOException;

    /**
     * Blocks until parseExtensionName emits. Unlike getPassword, an IOException is not unwrapped
     * and reaches the caller inside the RuntimeException from blockingFirst.
     */
    public String getExtensionName() {
        return Observable.create(this::parseExtensionName)
                .subscribeOn(Schedulers.from(ThreadUtil.getThreadPool()))
                .blockingFirst();
    }

    /**
     * Each line is checked first for the template marker, then for a game.import( call. A failed
     * marker parse is only logged, so the same line still gets the game.import( check and scanning
     * goes on. The first name found is returned.
     */
    protected String getExtensionName(BufferedReader bufferedReader) throws AnalysisFileNameException, IOException {
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            try {
                // 解析模版
                if (line.contains(QINGYAO_PACKAGE)) {
                    // For example, a line of //qingyaopackage: followed by {"name":"Foo"} yields
                    // "Foo". If the rest is not JSON, parseObject throws and the generic catch
                    // logs the line.
                    String name = JSON.parseObject(line.replace(QINGYAO_PACKAGE, "")).getString("name");
                    if (StrUtil.isEmpty(name)) {
                        // Caught by the catch just below, so an empty template name does not end
                        // the scan.
                        throw new AnalysisFileNameException("解析名称异常：解析模版得到的名称为空或者null\n" + line);
                    }
                    listener.addMessage("已解析模版名称：" + name + "\n" + line);
                    return name;
                }
            } catch (AnalysisFileNameException e) {
                e.printStackTrace();
                listener.addMessage(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                listener.addMessage("解析模版异常：" + line + "\n" + Log.getStackTraceString(e));
            }
            // 从 game.import( 所在行的 name:"..." 中读取名称
            if (line.contains("game.import(")) {
                // Only the exact form name:" with no spaces is found. For example, in
                // game.import("extension",function(){return {name:"Foo",... the start moves past
                // name:" and the substring up to the next quote is "Foo".
                int startIndex = line.indexOf("name:\"");
                if (startIndex >= 0) {
                    startIndex += "name:\"".length();
                    String name = StrUtil.sub(line, startIndex, line.indexOf('\"', startIndex));
                    // An empty name:"" does not count and the scan continues.
                    if (name.length() != 0) return name;
                }
            }
        }
        // Reached when no line yields a name, including an empty reader.
        throw new AnalysisFileNameException("解析文件名异常，未解析到文件名称！");
    }

    /**
     * Like checkGetPassword, it must emit at least once or blockingFirst throws.
     */
    protected abstract void parseExtensionName(ObservableEmitter<String> emitter) throws IOException;

    /**
     * 解压压缩包内的所有内容
     *
     * @param unZipPath 解压目录
     */
    protected abstract void extractAll(String unZipPath) throws IOException;

    /**
     * 获取压缩包内文件的最终保存目录
     *
     * @param unZipPath 解压目录
     * @return 最终保存目录
     */
    protected abstract String[] getDestFullPath(String unZipPath) throws IOException;

    /**
     * Sets status -1 (ERROR) and then destroys. Any exception from the listener or destroy is only
     * logged, so onError never throws.
     */
    protected void onError(Throwable e) {
        try {
            listener.addErrorMessage(e);
            listener.changeImportType(ExtractStatus.ERROR.status);
            destroy();
        } catch (Exception e1) {
            e1.printStackTrace();
            Log.e(TAG, "", e1);
        }
    }

    /**
     * Teardown for outside callers; every exception from destroy is swallowed.
     */
    public void destroyed() {
        try {
            destroy();
        } catch (Exception ignored) {
        }
    }

    protected abstract void init() throws IOException;

    protected abstract void destroy() throws IOException;

    /**
     * The "overwrite current version" option is only offered when a current game path exists. The
     * chosen destination path is emitted later from the dialog callback, so a subscriber waiting
     * on the emitter blocks until the user picks. runOnUiThread lets this method be called from a
     * non-UI thread.
     */
    protected void showSingleChoiceDialog(ObservableEmitter<String> emitter) {
        String path = GameResourceUtil.getGamePath();
        List<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder("当前压缩包被识别为游戏本体，请选择解压路径");
        if (!TextUtils.isEmpty(path)) {
            list.add("覆盖当前版本");
            sb.append("  ")
                    .append("当前版本路径：")
                    .append("「").append(FileUriUtils.replacePath(path)).append("」");
        }
        list.add("新增版本,私有目录,速度极快");
        list.add("新增版本,Android同级目录,速度极慢,数据会一直保留(推荐安卓13使用)");
        String[] options = list.toArray(new String[0]);
        context.runOnUiThread(() -> {
            XPopupUtil.asCenterList(context, sb.toString(), options, (position, text) ->
                    context.runOnUiThread(() -> importAsset(text, emitter)));
        });
    }

    /**
     * Dispatches on the option text, so these strings must stay identical to those added in
     * showSingleChoiceDialog. Any other text falls through to default and emits nothing.
     */
    private void importAsset(String text, ObservableEmitter<String> emitter) {
        switch (text) {
            case "新增版本,Android同级目录,速度极慢,数据会一直保留(推荐安卓13使用)":
                // Requests read and write storage permissions; when they are granted, the path is
                // built under the external storage root.
                PermissionX.init(context).permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .request((allGranted, grantedList, deniedList) -> {
                            // On denial a toast is shown and the import ends with an error.
                            if (allGranted) {
                                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                                // 外部存储根目录下以应用包名命名的目录
                                File gameFile = new File(externalStorageDirectory.getAbsolutePath() + File.separator + AppUtils.getAppPackageName());
                                FileUtil.mkdir(gameFile);
                                // 防止图库读取
                                File nomediaFiles = new File(gameFile.getAbsolutePath() + File.separator + ".nomedia");
                                // Creates .nomedia when it is missing or is not a regular file. A
                                // creation failure is printed and the import continues.
                                if (!nomediaFiles.exists() || !nomediaFiles.isFile()) {
                                    try {
                                        nomediaFiles.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The default alias is the current time to the second, 14 digits
                                // in yyyyMMddHHmmss form.
                                String defaultAlias = dateFormat.format(new Date());
                                context.runOnUiThread(() -> XPopupUtil.asInput2Confirm(context, "请输入本版本的别名", "例如：懒人包、完整包、武将界面版、手杀版、十周年版...", defaultAlias, fileName -> {
                                    // Blank input falls back to the default alias, and the emitted
                                    // path is the package-named directory plus the alias.
                                    if (StrUtil.isEmpty(fileName)) fileName = defaultAlias;
                                    emitter.onNext(gameFile.getPath() + File.separator + fileName);
                                }));
                            } else {
                                RxToast.error(context, "未获取到SD卡权限，无法解压，请检查系统设置。");
                                emitter.onError(new IOException("未获取到SD卡权限，无法解压"));
                            }
                        });
                return;
            case "新增版本,私有目录,速度极快":
                // Private directory path: no permission request is needed, and the alias step
                // works the same way.
                File appRootFiles = GameResourceUtil.getAppRootFiles(context);
                String defaultAlias = dateFormat.format(new Date());
                context.runOnUiThread(() -> XPopupUtil.asInput2Confirm(context, "请输入本版本的别名", "例如：懒人包、蒸UI版、武将界面版、手杀版、十周年版...", defaultAlias, fileName -> {
                    if (StrUtil.isEmpty(fileName)) fileName = defaultAlias;
                    emitter.onNext(appRootFiles.getPath() + File.separator + fileName);
                }));
                return;
            case "覆盖当前版本":
                // Only offered when getGamePath was non-empty in showSingleChoiceDialog; the
                // existing game path is emitted as the destination.
                emitter.onNext(new File(GameResourceUtil.getGamePath()).getPath());
                return;
            default:
        }
    }

    /**
     * onError passes ERROR's status, -1, to the listener. Enum constants are single shared
     * instances, so the setters below change the values seen by every user of the constant.
     */
    @Getter
    public enum ExtractStatus {
        INIT(0, "初始化中"),
        EXTRACTING(1, "解压中"),
        FINISH(2, "解压完成"),
        ERROR(-1, "解压异常");

        private Integer status;
        private String info;

        ExtractStatus(Integer status, String info) {
            this.status = status;
            this.info = info;
        }

        public void setStatus(Integer status) {
            this.status = status;
        }

        public void setInfo(String info) {
            this.info = info;
        }
    }

}
