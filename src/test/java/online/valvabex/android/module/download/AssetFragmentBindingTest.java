/*
 * Checks the data-bound asset panel. An AssetFragmentData is set on an inflated
 * AssetFragmentBinding, the main looper is idled, and the test reads every TextView's text plus
 * the enabled, checked and visible flags. Later setter calls on the same data object must show up
 * without another setData call. The last test checks that bind rejects a view whose tag is wrong
 * or missing.
 */
package online.valvabex.android.module.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import online.valvabex.SevenRunner;
import online.valvabex.android.module.download.databinding.AssetFragmentData;

@RunWith(SevenRunner.class)
public class AssetFragmentBindingTest {

    private final LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());

    /**
     * Collects the view and all its descendants depth-first, with each parent before its children.
     * The root itself is included, so a lone view gives a one-element list.
     */
    private static List<View> views(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    private static List<String> texts(AssetFragmentBinding binding) {
        // Idles the main looper first, so binding updates still pending from the last setter have
        // been applied before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        return views(binding.getRoot()).stream().filter(TextView.class::isInstance)
                .map(view -> ((TextView) view).getText().toString()).collect(Collectors.toList());
    }

    /**
     * Finds the status checkbox by its label, because it has no id used here; a missing box throws
     * AssertionError.
     */
    private static CheckBox statusCheckBox(AssetFragmentBinding binding) {
        return (CheckBox) views(binding.getRoot()).stream()
                .filter(view -> view instanceof CheckBox && ((CheckBox) view).getText().toString().equals("跳过此次更新"))
                .findFirst().orElseThrow(AssertionError::new);
    }

    @Test
    public void panelShowsItsDataAndFollowsEachChange() {
        AssetFragmentBinding binding = AssetFragmentBinding.inflate(inflater);
        AssetFragmentData data = new AssetFragmentData();
        data.setVersion("1.2");
        data.setAssetPath("/game");
        data.setDownloadProgress("50%");
        data.setUpdateVersion("2.0");
        data.setUpdateChangeLog("修复");
        data.setUpdateBtnStr("更新本体");
        data.setCanUpdate(true);
        data.setUpdateBtnAssetStr("更新资源");
        data.setDownloadAssetProgress("3/10");
        data.setCurrentDownloadProgress("a.png");
        data.setUpdateUri("https://gitcode.example/example-user/example-repo/-/raw/master");
        binding.setData(data);

        List<String> texts = texts(binding);
        // The list itself is the failure message, so a mismatch shows every text found. The size
        // has not been set yet, so the panel shows its loading text.
        assertTrue(texts.toString(), texts.containsAll(List.of("资源版本: 1.2", "资源大小：加载中...", "资源路径：/game",
                "50%", "最新版本:2.0", "更新日志:修复", "更新本体", "更新资源", "3/10", "当前已下载的文件:a.png")));
        assertTrue(binding.buttonClickAskUpdate.isEnabled());
        assertFalse(binding.buttonClickAskUpdateAsset.isEnabled());
        assertTrue(binding.ratioButtonGitcode.isChecked());

        // These setters change the already-bound object; the second check shows the panel follows
        // them, for example a version of 1.3 is rendered as "资源版本: 1.3".
        data.setAssetSize("3MB");
        data.setVersion("1.3");
        data.setCanUpdate(false);
        data.setUpdateUri("https://other.example/raw");
        texts = texts(binding);
        assertTrue(texts.toString(), texts.containsAll(List.of("资源大小：3MB", "资源版本: 1.3")));
        assertFalse(binding.buttonClickAskUpdate.isEnabled());
        assertFalse(binding.ratioButtonGitcode.isChecked());
    }

    @Test
    public void statusCheckBoxShowsOnlyAtStatusFiveAndCheckingSetsThree() {
        AssetFragmentBinding binding = AssetFragmentBinding.inflate(inflater, new LinearLayout(RuntimeEnvironment.getApplication()), true);
        AssetFragmentData data = new AssetFragmentData();
        data.setUpdateStatus(1);
        binding.setData(data);
        texts(binding);
        CheckBox status = statusCheckBox(binding);
        assertEquals(View.GONE, status.getVisibility());

        data.setUpdateStatus(5);
        texts(binding);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertFalse(status.isChecked());

        // The box is visible only at status 5. Clicking it writes 3 back into the data object, and
        // that change in turn hides the box again.
        status.performClick();
        texts(binding);
        assertEquals(3, data.getUpdateStatus());
        assertEquals(View.GONE, status.getVisibility());
    }

    @Test
    public void bindRefusesAViewWithoutTheLayoutTag() {
        // bind checks the root's tag: a tag for another layout gives IllegalArgumentException, and
        // no tag gives a RuntimeException with a fixed message.
        View view = inflater.inflate(R.layout.sub_fragment_asset_layout, null);
        view.setTag("layout/other_0");
        assertThrows(IllegalArgumentException.class, () -> AssetFragmentBinding.bind(view));
        view.setTag(null);
        RuntimeException error = assertThrows(RuntimeException.class, () -> AssetFragmentBinding.bind(view));
        assertEquals("view must have a tag", error.getMessage());
    }
}
