/*
 * Shows the local extension list by placing a LocalExtensionFragment in the window's content area,
 * tagged with PagerHelper's local-extension tag.
 */
package online.valvabex.android.module.extension;

import android.app.Activity;
import android.os.Bundle;

import online.valvabex.android.module.extension.fragment.LocalExtensionFragment;
import online.valvabex.android.module.extension.fragment.PagerHelper;

/**
 * 启动页：本地扩展管理
 */
public class ExtensionManageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the earlier
        // fragment itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LocalExtensionFragment(), PagerHelper.SUB_FRAGMENT_LOCAL_EXTENSION)
                    .commit();
        }
    }
}
