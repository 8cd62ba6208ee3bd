/*
 * Base fragment for list screens. Subclasses supply the custom views, title row, adapter and
 * refresh logic, and this class calls them in a fixed order once the view exists. It refreshes
 * again on every resume and owns the loading indicator shown while a refresh runs.
 */
package online.valvabex.android.module.extension.adapter;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import online.valvabex.android.module.about.R;
import online.valvabex.common.versionAdapter.VersionListRecyclerAdapter;

/**
 * 列表页面：视图创建后依次初始化自定义视图、标题行、适配器，然后刷新；每次回到前台再刷新一次
 */
public abstract class AdapterListAbstract extends Fragment {

    protected VersionListRecyclerAdapter adapter;

    private View loadingView;

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        loadingView = root.findViewById(R.id.loading_text);
        initCustomView(root);
        initTitle(root.findViewById(R.id.title_row));
        initAdapter(root);
        // refresh runs here and again in onResume, so on first display it runs twice; subclasses
        // must tolerate repeated calls.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    protected abstract void initCustomView(View root);

    protected abstract void initTitle(View title);

    protected abstract void initAdapter(View root);

    protected abstract void refresh();

    /**
     * 显示加载中（可在子线程调用）
     */
    protected void startLoading() {
        requireActivity().runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
    }

    /**
     * Unlike startLoading, this touches the view directly, so it must be called on the UI thread.
     */
    protected void endLoading() {
        loadingView.setVisibility(View.GONE);
    }
}
