/*
 * Declares the typed view holder for the asset screen. Public final fields expose the layout's two
 * buttons, four check boxes, two progress bars, radio group, radio button and path text view, and
 * a protected bindable field holds the AssetFragmentData that drives them. The class is abstract:
 * setData is left to a subclass, and getData only returns whatever mData holds. Every static
 * inflate and bind factory resolves through ViewDataBinding with the sub_fragment_asset_layout
 * resource, so the binding class comes from that layout id.
 */
package online.valvabex.android.module.download;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.daimajia.numberprogressbar.NumberProgressBar;

import online.valvabex.android.module.download.databinding.AssetFragmentData;

public abstract class AssetFragmentBinding extends ViewDataBinding {
  @NonNull
  public final Button buttonClickAskUpdate;

  @NonNull
  public final Button buttonClickAskUpdateAsset;

  @NonNull
  public final CheckBox checkboxAssetAudio;

  @NonNull
  public final CheckBox checkboxAssetFont;

  @NonNull
  public final CheckBox checkboxAssetImage;

  @NonNull
  public final CheckBox checkboxButtonAutoUpdate;

  @NonNull
  public final NumberProgressBar downloadProgressAsset;

  @NonNull
  public final NumberProgressBar downloadProgressInfo;

  @NonNull
  public final RadioGroup radioGroupUpdate;

  @NonNull
  public final RadioButton ratioButtonGitcode;

  @NonNull
  public final TextView tvAssetPath;

  /**
   * Only a subclass assigns this, so it stays null until the first setData call and getData can
   * return null.
   */
  @Bindable
  protected AssetFragmentData mData;

  /**
   * Receives views that were already found in the inflated layout, plus the count of observable
   * local fields, and only stores them; no values or listeners are applied here.
   */
  protected AssetFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button buttonClickAskUpdate, Button buttonClickAskUpdateAsset, CheckBox checkboxAssetAudio,
      CheckBox checkboxAssetFont, CheckBox checkboxAssetImage, CheckBox checkboxButtonAutoUpdate,
      NumberProgressBar downloadProgressAsset, NumberProgressBar downloadProgressInfo,
      RadioGroup radioGroupUpdate, RadioButton ratioButtonGitcode, TextView tvAssetPath) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonClickAskUpdate = buttonClickAskUpdate;
    this.buttonClickAskUpdateAsset = buttonClickAskUpdateAsset;
    this.checkboxAssetAudio = checkboxAssetAudio;
    this.checkboxAssetFont = checkboxAssetFont;
    this.checkboxAssetImage = checkboxAssetImage;
    this.checkboxButtonAutoUpdate = checkboxButtonAutoUpdate;
    this.downloadProgressAsset = downloadProgressAsset;
    this.downloadProgressInfo = downloadProgressInfo;
    this.radioGroupUpdate = radioGroupUpdate;
    this.ratioButtonGitcode = ratioButtonGitcode;
    this.tvAssetPath = tvAssetPath;
  }

  public abstract void setData(@Nullable AssetFragmentData data);

  @Nullable
  public AssetFragmentData getData() {
    return mData;
  }

  @NonNull
  public static AssetFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the process-wide default binding component and delegates, so the four-argument
    // overload is the one place that inflates with a parent and attach flag.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AssetFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<AssetFragmentBinding>inflateInternal(inflater, R.layout.sub_fragment_asset_layout, root, attachToRoot, component);
  }

  @NonNull
  public static AssetFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates to the two-argument overload with the default binding component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AssetFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and false for attaching, so the caller must add the returned root view
    // to a container itself.
    return ViewDataBinding.<AssetFragmentBinding>inflateInternal(inflater, R.layout.sub_fragment_asset_layout, null, false, component);
  }

  @NonNull
  public static AssetFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AssetFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds to a view that is already inflated; the cast holds only if the view came from this
    // layout, because the library picks the binding class by layout id.
    return (AssetFragmentBinding)bind(component, view, R.layout.sub_fragment_asset_layout);
  }
}
