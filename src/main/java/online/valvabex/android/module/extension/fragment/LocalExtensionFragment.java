/*
 * Lists the extension folders found under the game path's extension directory and lets the user
 * enable, show, hide or delete each one, talking to a WebView script bridge for state. Bridge
 * replies arrive as callbacks that either replace or edit the shared listExtension, or complete an
 * RxJava emitter that a scanning thread is blocked on. refresh runs the folder scan on a pool
 * thread, waits up to 8 seconds for it, and hands the result to the adapter on the UI thread.
 * EventBus events, received only between onStart and onStop, keep the imported list in step with
 * changes made elsewhere.
 */
package online.valvabex.android.module.extension.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.lxj.xpopup.core.BasePopupView;
import com.xiaoleilu.hutool.util.CollectionUtil;
import com.xiaoleilu.hutool.util.StrUtil;
import com.xiaoleilu.hutool.util.ThreadUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import online.valvabex.android.module.about.R;
import online.valvabex.android.module.extension.adapter.AdapterListAbstract;
import online.valvabex.android.module.extension.bridge.BridgeHelper;
import online.valvabex.android.module.extension.bridge.OnJsBridgeCallback;
import online.valvabex.android.module.extension.eventbus.CustomEventBus;
import online.valvabex.common.util.FileSizeUtils;
import online.valvabex.common.util.GameResourceUtil;
import online.valvabex.common.util.RxToast;
import online.valvabex.common.util.XPopupUtil;
import online.valvabex.common.versionAdapter.VersionData;
import online.valvabex.common.versionAdapter.VersionListRecyclerAdapter;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalExtensionFragment extends AdapterListAbstract {

    /**
     * Emitter of the pending resetExtensionList call; it is set just before the bridge request and
     * cleared by the first onExtensionGet reply.
     */
    private ObservableEmitter<List<String>> emitterExtension;

    /**
     * Folder names dropped from the scan, so these extensions never appear as rows and can't be
     * deleted or toggled from this page.
     */
    private final List<String> ignoredDeleteExtension = CollectionUtil.newArrayList("boss", "cardpile", "coin", "wuxing", "AIoptimize");

    /**
     * Pending state queries keyed by extension name; a concurrent map because the parallel scan
     * registers entries from several threads while bridge replies remove them. A second query for
     * the same name replaces the first emitter.
     */
    private final ConcurrentHashMap<String, ObservableEmitter<Boolean>> extensionStateEmitters = new ConcurrentHashMap<>();

    private BridgeHelper bridgeHelper = null;

    /**
     * 获取已引入的扩展
     */
    private volatile List<String> listExtension = new Vector<>();

    /**
     * Starts false so the first refresh call only flips it and loads nothing; every later call
     * runs the full scan.
     */
    private Boolean firstLoading = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.extension_fragment_version_control, container, false);
    }

    @Override
    protected void initCustomView(View root) {
        WebView webView = root.findViewById(R.id.web_view_local_extension);
        root.findViewById(R.id.loading_text).setVisibility(View.GONE);
        // These callbacks keep listExtension current and complete the emitters that
        // getExtensionState and resetExtensionList block on.
        bridgeHelper = new BridgeHelper(webView, new OnJsBridgeCallback.OnJsBridgeCallbackImpl() {
            @Override
            public void onExtensionGet(String[] list) {
                // The old list is emptied before the reference is swapped, so code still holding
                // the old object sees no entries.
                if (CollectionUtil.isNotEmpty(listExtension)) {
                    listExtension.clear();
                    listExtension = null;
                }

                // A null reply becomes an empty list, so the field is non-null again after every
                // reply.
                if (Objects.isNull(list)) {
                    listExtension = new Vector<>();
                } else {
                    listExtension = new Vector<>(Arrays.asList(list));
                }

                // Only the first reply after resetExtensionList reaches its waiting emitter. The
                // emitter is then cleared, so later replies only replace the field.
                if (Objects.nonNull(emitterExtension)) {
                    emitterExtension.onNext(listExtension);
                    emitterExtension = null;
                }
            }

            @Override
            public void onExtensionStateGet(String name, boolean on) {
                ObservableEmitter<Boolean> emitter = extensionStateEmitters.get(name);

                if (Objects.nonNull(emitter)) {
                    emitter.onNext(on);
                }
                // Removing the entry after the lookup means one reply completes one query; a reply
                // with no pending query is dropped.
                extensionStateEmitters.remove(name);
            }

            @Override
            public void onAddExtension(boolean success, String name) {
                // The imported list changes only on success, but the toast is shown either way.
                if (success) listExtension.add(name);
                RxToast.showToastShort(getContext(), "添加扩展：" + name);
            }

            @Override
            public void onRemoveExtension(boolean success, String name) {
                if (success) listExtension.remove(name);
                RxToast.showToastShort(getContext(), "移除扩展：" + name);
            }

            @Override
            public void onEnableExtension(String name, Boolean enable) {
                RxToast.showToastShort(getContext(), (enable ? "开启" : "关闭") + "扩展：" + name);
            }
        });
    }


    @Override
    protected void initTitle(View title) {
        // Header labels for the name, size, enabled and shown columns.
        TextView name = title.findViewById(R.id.title_text_1);
        TextView size = title.findViewById(R.id.title_text_2);
        TextView enable = title.findViewById(R.id.title_text_3);
        TextView free4 = title.findViewById(R.id.title_text_4);
        TextView show = title.findViewById(R.id.title_text_5);

        name.setText("扩展名称");
        size.setText("扩展大小");
        enable.setText("是否开启");
        // The fourth column is not used on this page; the fifth is made visible for the shown
        // switch.
        free4.setVisibility(View.GONE);
        show.setText("是否显示");
        show.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initAdapter(View root) {
        RecyclerView recyclerView = root.findViewById(R.id.version_list_recycler);

        adapter = new VersionListRecyclerAdapter() {

            @Override
            protected void onItemClick(View view, VersionData versionData) {
                // Clicking a row opens a one-item menu whose only entry leads to the delete
                // confirmation.
                XPopupUtil.asAttachList(getActivity(), new String[]{"删除"}, view, (i, s) -> {
                    deleteExtension(versionData);
                }).show();
            }

            @Override
            public void onItemDelete(VersionData data) {
                // The popup is dismissed in finally, so it closes whether the deletion succeeds or
                // fails.
                BasePopupView loadingPopupView = XPopupUtil.loading(getActivity(), "正在删除...");
                ThreadUtil.execute(() -> {
                    try {
                        // The extension is first removed from the imported list through the
                        // bridge, then its folder is deleted; only an IOException from the delete
                        // is reported as failure.
                        bridgeHelper.removeExtension(data.getName());
                        FileUtils.deleteDirectory(new File(data.getPath()));
                        runOnUiThread(() -> RxToast.success(getActivity(), "删除成功"));
                    } catch (IOException e) {
                        e.printStackTrace();
                        runOnUiThread(() -> RxToast.error(getActivity(), "删除失败：" + e.getMessage()));
                    } finally {
                        runOnUiThread(loadingPopupView::dismiss);
                    }
                });
            }

            @Override
            public void replaceList(List<VersionData> data) {
                // Called on the UI thread from refresh, so the loading state ends before the rows
                // are swapped.
                endLoading();
                this.list.clear();
                this.list.addAll(data);
                notifyDataSetChanged();
            }

            @Override
            protected void onSwitch(View v, VersionData data) {
                boolean checked = ((SwitchCompat) v).isChecked();
                // The enable switch turns the extension on or off; the other switch adds it to or
                // removes it from the imported list, which is what the shown column reflects.
                if (v.getId() == R.id.extension_list_enable) {
                    bridgeHelper.enableExtension(data.getName(), checked);
                } else {
                    if (checked) {
                        bridgeHelper.addExtension(data.getName(), true);
                    } else {
                        bridgeHelper.removeExtension(data.getName());
                    }
                }
            }
        };

        adapter.isLocalExtension = true;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getContext(), R.anim.versioin_list_anim));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void refresh() {
        if (!firstLoading) {
            firstLoading = true;
            return;
        }
        // Asks the bridge for a fresh imported list without waiting; the reply replaces
        // listExtension through onExtensionGet, possibly before or during the scan.
        bridgeHelper.getExtensions();

        online.valvabex.common.util.ThreadUtil.getThreadPool().execute(() -> {
            // execAsync runs the scan on its own thread so this pool thread can cap the wait with
            // future.get.
            Future<List<VersionData>> future = ThreadUtil.execAsync(() -> {
                String path = GameResourceUtil.getGamePath();
                List<VersionData> list = new ArrayList<>();

                // No game path, or no extension directory, gives an empty list without starting
                // the loading state.
                if (StrUtil.isEmpty(path)) {
                    return list;
                }
                String extensionPath = path + File.separator + "extension";
                File parent = new File(extensionPath);
                if (!parent.exists() || !parent.isDirectory()) {
                    return list;
                }

                startLoading();

                // listExtension is null only briefly inside onExtensionGet; in that case the list
                // is fetched again, blocking for up to 3 seconds.
                if (Objects.isNull(listExtension)) {
                    resetExtensionList();
                }

                // The stream is parallel because each item may block for up to 3 seconds in
                // getExtensionState. Run in sequence, three such waits (9 s) would already pass
                // the 8-second limit on the whole scan.
                list = Arrays.stream(parent.listFiles(pathname -> pathname.isDirectory()))
                        .parallel()
                        .filter(file -> {
                            File extension = new File(extensionPath + File.separator + file.getName() + File.separator + "extension.js");
                            // A folder counts only if it isn't ignored and holds an extension.js
                            // file; for example extension/foo/extension.js makes foo a row, while
                            // extension/coin is skipped even with that file.
                            return !ignoredDeleteExtension.contains(file.getName()) &&
                                    extension.exists() &&
                                    extension.isFile();
                        })
                        .map(file -> {
                            VersionData data = new VersionData();
                            String name = file.getName();
                            data.setName(name);
                            data.setPath(file.getPath());
                            long startTime = System.currentTimeMillis();
                            // The enabled state waits on the bridge, while the shown state is a
                            // lookup in listExtension, so it reflects whichever list is current
                            // when this item runs.
                            boolean extensionState = getExtensionState(name);
                            boolean extensionShow = getExtensionShow(name);
                            Log.i(getClass().getName(), "【" + name + "】获取时间" + (System.currentTimeMillis() - startTime) + "MS");
                            data.setEnable(extensionState);
                            data.setShow(extensionShow);
                            data.setSize(FileSizeUtils.getFileSize(file));
                            return data;
                        })
                        .collect(Collectors.toList());

                return list;
            });

            try {
                // On timeout or any other failure the adapter list is left unchanged, the loading
                // state ends and a toast is shown. Once the user has left, nothing is shown.
                List<VersionData> list = future.get(8, TimeUnit.SECONDS);

                runOnUiThread(() -> adapter.replaceList(list));
            } catch (TimeoutException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    endLoading();
                    RxToast.showToastShort(getContext(), "【扩展管理】：获取某个扩展是否开启超时！");
                });
            } catch (Throwable e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    endLoading();
                    RxToast.showToastShort(getContext(), "【扩展管理】：请重新尝试刷新！");
                });
            }
        });
    }

    /**
     * 在界面线程执行；用户已离开本页（没有 Activity）时不执行
     */
    private void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    /**
     * 获取扩展是否开启
     *
     * @param extensionName 扩展名称
     * @return 状态
     */
    private boolean getExtensionState(String extensionName) {
        try {
            // The emitter is stored before the request is sent so the reply callback can find it;
            // the body runs on an io thread while the caller blocks. No reply within 3 seconds
            // yields true, an empty completion yields false through blockingFirst, and any error
            // yields false.
            return Observable.create(((ObservableEmitter<Boolean> emitter) -> {
                        extensionStateEmitters.put(extensionName, emitter);
                        bridgeHelper.getExtensionState(extensionName);
                    }))
                    .timeout(3, TimeUnit.SECONDS, Observable.just(true))
                    .subscribeOn(Schedulers.io())
                    .blockingFirst(false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取扩展是否显示
     *
     * @param extensionName 扩展名称
     * @return 状态
     */
    private boolean getExtensionShow(String extensionName) {
        // An extension is shown when its name is in the imported list.
        return listExtension.contains(extensionName);
    }

    private void deleteExtension(VersionData data) {
        // Deletion happens only after the user confirms, through the adapter's onItemDelete.
        XPopupUtil.asConfirm(getActivity(), "删除本地扩展", String.format("确定要删除扩展「%s」嘛？", data.getName()), () -> {
            adapter.onItemDelete(data);
        });
    }

    /**
     * 重新获取已引入的扩展
     */
    private void resetExtensionList() {
        // Unlike getExtensionState there is no subscribeOn, so the request is sent from, and the
        // wait happens on, the calling thread; no reply within 3 seconds leaves an empty Vector.
        listExtension = Observable.create(((ObservableEmitter<List<String>> emitter) -> {
                    emitterExtension = emitter;
                    bridgeHelper.getExtensions();
                }))
                .timeout(3, TimeUnit.SECONDS, Observable.just(new Vector<>()))
                .blockingFirst(new Vector<>());
    }


    /**
     * 接收eventbus，更新已引入的扩展列表
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onExtensions(CustomEventBus eventBus) {
        // Runs on an EventBus background thread, so it may block in resetExtensionList without
        // stalling the UI.
        JSONArray args = eventBus.getArgs();
        switch (eventBus.getEvent()) {
            case "新增扩展": {
                String name = args.getString(0);
                // A name is added only once, so repeated add events leave no duplicates.
                if (!listExtension.contains(name)) {
                    listExtension.add(name);
                }
                break;
            }
            case "删除扩展": {
                String name = args.getString(0);
                listExtension.remove(name);
                break;
            }
            // The leave-game-screen event re-reads the whole list from the bridge, blocking this
            // thread for up to 3 seconds.
            case "退出无名杀游戏界面":
                resetExtensionList();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only while the fragment is started, so events sent while stopped are
        // missed until the next refresh or re-read brings the list back in step.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
