/*
 * Tells the data binding runtime which binding class to create for a layout, and turns layout tags
 * and binding ids into their names for this module. A single root view gets
 * AssetFragmentBindingImpl only when its layout id is known and its tag matches exactly. An
 * unknown layout yields null, which lets the base adapters mapper returned by collectDependencies
 * be asked instead.
 */
package online.valvabex.android.module.download;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_SUBFRAGMENTASSETLAYOUT = 1;

  /**
   * Maps resource layout ids to the small local constants used in the switch. SparseIntArray.get
   * returns 0 for an absent key, which is why 0 is never used as a local id and the callers test
   * for a value above 0.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(online.valvabex.android.module.download.R.layout.sub_fragment_asset_layout, LAYOUT_SUBFRAGMENTASSETLAYOUT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout without a tag is treated as an error, because the binding class cannot be
      // chosen.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_SUBFRAGMENTASSETLAYOUT: {
          // Only the tag ending in _0 is accepted; a known layout with any other tag throws
          // instead of returning a mismatched binding.
          if ("layout/sub_fragment_asset_layout_0".equals(tag)) {
            return new AssetFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for sub_fragment_asset_layout is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // For a known layout the multi-root path only checks that the first view is tagged, then
    // returns null; no binding in this module is built from several root views.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Unknown tags give 0, the same value a null tag gets.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id that is not in the table.
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Adds the base adapters mapper so the runtime can look up layouts and ids this module does
    // not know.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(17);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "assetPath");
      sKeys.put(2, "assetSize");
      sKeys.put(3, "canAssetUpdate");
      sKeys.put(4, "canUpdate");
      sKeys.put(5, "currentDownloadProgress");
      sKeys.put(6, "data");
      sKeys.put(7, "downloadAssetProgress");
      sKeys.put(8, "downloadProgress");
      sKeys.put(9, "updateAssetStatus");
      sKeys.put(10, "updateBtnAssetStr");
      sKeys.put(11, "updateBtnStr");
      sKeys.put(12, "updateChangeLog");
      sKeys.put(13, "updateStatus");
      sKeys.put(14, "updateUri");
      sKeys.put(15, "updateVersion");
      sKeys.put(16, "version");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

    static {
      sKeys.put("layout/sub_fragment_asset_layout_0", online.valvabex.android.module.download.R.layout.sub_fragment_asset_layout);
    }
  }
}
