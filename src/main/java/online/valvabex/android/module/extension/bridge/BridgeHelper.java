/*
 * Drives the game page inside a WebView. Each request wraps a JavaScript function with
 * JSON-encoded arguments and evaluates it on the main thread. The page answers by calling methods
 * of the JsBridge object registered under BRIDGE_NAME, and each answer is posted back to the main
 * thread and handed to the OnJsBridgeCallback. Requests and answers are matched only by method,
 * not by any id, so concurrent requests of the same kind cannot be told apart.
 */
package online.valvabex.android.module.extension.bridge;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.xiaoleilu.hutool.util.StrUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import online.valvabex.common.util.GameResourceUtil;

/**
 * 与游戏页面通信：在页面中执行一行 JavaScript，页面通过 {@link #BRIDGE_NAME} 对象回答，
 * 回答在主线程交给 {@link OnJsBridgeCallback}
 */
public class BridgeHelper {

    /**
     * Page scripts reach the JsBridge object by this name, and the scripts built below call back
     * through it, so both must use the same value.
     */
    public static final String BRIDGE_NAME = "jsBridge";

    private final WebView webView;
    private final OnJsBridgeCallback callback;
    /**
     * Used twice: evaluateJavascript must run on the UI thread, and JavascriptInterface methods
     * are called on a WebView background thread, so their answers are moved to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public BridgeHelper(WebView webView, OnJsBridgeCallback callback) {
        this.webView = webView;
        this.callback = callback;
        WebSettings settings = webView.getSettings();
        // JavaScript is required both for the request scripts and for the JsBridge interface. File
        // access is needed because the page is loaded from a file URI.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        webView.addJavascriptInterface(new JsBridge(), BRIDGE_NAME);
        // If no game path is stored, nothing is loaded, and the scripts below then run without the
        // game's lib and game objects.
        String gamePath = GameResourceUtil.getGamePath();
        if (StrUtil.isNotEmpty(gamePath)) {
            webView.loadUrl(Uri.fromFile(new File(gamePath, "index.html")).toString());
        }
    }

    public void getExtensions() {
        // The list is sent as JSON text because a JavaScript interface method receives only
        // strings and primitives.
        call("function () { " + BRIDGE_NAME + ".onExtensionGet(JSON.stringify(lib.config.extensions)); }");
    }

    public void getExtensionState(String name) {
        // An extension counts as enabled unless its flag is exactly false, so a missing flag is
        // reported as true.
        call("function (n) { " + BRIDGE_NAME + ".onExtensionStateGet(n, lib.config['extension_' + n + '_enable'] !== false); }", name);
    }

    public void addExtension(String name, boolean enable) {
        // The name is pushed only if it is not already listed, so repeated adds do not duplicate
        // it. The enable flag is saved either way, and the answer always reports success.
        call("function (n, e) {"
                + " if (lib.config.extensions.indexOf(n) < 0) { lib.config.extensions.push(n); game.saveConfig('extensions', lib.config.extensions); }"
                + " game.saveConfig('extension_' + n + '_enable', e);"
                + " " + BRIDGE_NAME + ".onAddExtension(true, n); }", name, enable);
    }

    public void removeExtension(String name) {
        // Success is reported only when the name was found. The extension's enable flag stays in
        // the config.
        call("function (n) {"
                + " var i = lib.config.extensions.indexOf(n);"
                + " if (i >= 0) { lib.config.extensions.splice(i, 1); game.saveConfig('extensions', lib.config.extensions); }"
                + " " + BRIDGE_NAME + ".onRemoveExtension(i >= 0, n); }", name);
    }

    public void enableExtension(String name, boolean enable) {
        call("function (n, e) { game.saveConfig('extension_' + n + '_enable', e); " + BRIDGE_NAME + ".onEnableExtension(n, e); }", name, enable);
    }

    /**
     * 把导出的游戏数据交给页面导入，页面一定会回答（失败时回答 false）
     */
    public void importData(String data) {
        // ImportProgress waits on a latch that only this answer releases; the catch makes sure the
        // answer is sent even when the import throws.
        call("function (d) { try { game.importData(d); " + BRIDGE_NAME + ".onImportData(true); }"
                + " catch (e) { " + BRIDGE_NAME + ".onImportData(false); } }", data);
    }

    /**
     * 在 WebView 的线程里执行 (function)(参数...)，参数按 JSON 写入
     */
    private void call(String function, Object... args) {
        // Each argument becomes a JSON literal, which is also a valid JavaScript literal, so
        // strings arrive quoted and escaped. For example, call(f, "a", true) produces (f)("a",
        // true);.
        String argList = Arrays.stream(args).map(JSON::toJSONString).collect(Collectors.joining(", "));
        String script = "(" + function + ")(" + argList + ");";
        // Posted because callers such as the import worker run on other threads. The evaluation
        // result is ignored, so answers come only through JsBridge.
        mainHandler.post(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * 页面回答用的对象
     */
    public class JsBridge {

        @JavascriptInterface
        public void onExtensionGet(String json) {
            // When parsing yields null, the callback receives null rather than an empty array.
            List<String> list = JSON.parseArray(json, String.class);
            String[] names = list == null ? null : list.toArray(new String[0]);
            // Each answer is posted, so callback code always runs on the main thread and never on
            // the WebView's binder thread.
            mainHandler.post(() -> callback.onExtensionGet(names));
        }

        @JavascriptInterface
        public void onExtensionStateGet(String name, boolean on) {
            mainHandler.post(() -> callback.onExtensionStateGet(name, on));
        }

        @JavascriptInterface
        public void onAddExtension(boolean success, String name) {
            mainHandler.post(() -> callback.onAddExtension(success, name));
        }

        @JavascriptInterface
        public void onRemoveExtension(boolean success, String name) {
            mainHandler.post(() -> callback.onRemoveExtension(success, name));
        }

        @JavascriptInterface
        public void onEnableExtension(String name, boolean enable) {
            mainHandler.post(() -> callback.onEnableExtension(name, enable));
        }

        @JavascriptInterface
        public void onImportData(boolean success) {
            mainHandler.post(() -> callback.onImportData(success));
        }
    }
}
