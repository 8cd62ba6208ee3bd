/*
 * Receives the game page's answers to BridgeHelper's requests, with one method per request kind.
 * BridgeHelper delivers every call on the main thread.
 */
package online.valvabex.android.module.extension.bridge;

/**
 * 游戏页面的回答，都在主线程回调
 */
public interface OnJsBridgeCallback {

    void onExtensionGet(String[] list);

    void onExtensionStateGet(String name, boolean on);

    void onAddExtension(boolean success, String name);

    void onRemoveExtension(boolean success, String name);

    /**
     * enable is a boxed Boolean here, but BridgeHelper passes an autoboxed primitive, so it is
     * never null when it comes from that path.
     */
    void onEnableExtension(String name, Boolean enable);

    void onImportData(boolean success);

    /**
     * 什么都不做，调用方只重写需要的回调
     */
    class OnJsBridgeCallbackImpl implements OnJsBridgeCallback {

        @Override
        public void onExtensionGet(String[] list) {
        }

        @Override
        public void onExtensionStateGet(String name, boolean on) {
        }

        @Override
        public void onAddExtension(boolean success, String name) {
        }

        @Override
        public void onRemoveExtension(boolean success, String name) {
        }

        @Override
        public void onEnableExtension(String name, Boolean enable) {
        }

        @Override
        public void onImportData(boolean success) {
        }
    }
}
