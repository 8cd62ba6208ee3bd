/*
 * Keeps the views of the asset download screen in step with one AssetFragmentData object. setData,
 * or a property-change notification from the data, sets bits in mDirtyFlags and requests a rebind.
 * executeBindings then reads only the properties whose bits are set and writes them into the text
 * views, buttons, check box and radio button. Every access to mDirtyFlags is inside
 * synchronized(this), so a notification that arrives while a bind is running adds bits instead of
 * being lost. Toggling the status check box calls _internalCallbackOnCheckedChanged, which writes
 * updateStatus back to the data, so the check box works in both directions.
 */
package online.valvabex.android.module.download;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import online.valvabex.android.module.download.generated.callback.OnCheckedChangeListener;

public class AssetFragmentBindingImpl extends AssetFragmentBinding implements OnCheckedChangeListener.Listener {

    /**
     * No included layouts, so mapBindings has none to resolve.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view resource ids to slots 13 to 19 of the bindings array; views without ids, which are
     * found through their layout tags, fill slots 0 to 12.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.radio_group_update, 13);
        sViewsWithIds.put(R.id.checkbox_button_auto_update, 14);
        sViewsWithIds.put(R.id.downloadProgressInfo, 15);
        sViewsWithIds.put(R.id.checkbox_asset_image, 16);
        sViewsWithIds.put(R.id.checkbox_asset_font, 17);
        sViewsWithIds.put(R.id.checkbox_asset_audio, 18);
        sViewsWithIds.put(R.id.downloadProgressAsset, 19);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView11;
    @NonNull
    private final android.widget.TextView mboundView12;
    @NonNull
    private final android.widget.TextView mboundView3;
    @NonNull
    private final android.widget.TextView mboundView4;
    @NonNull
    private final android.widget.CheckBox mboundView5;
    @NonNull
    private final android.widget.TextView mboundView6;
    @NonNull
    private final android.widget.TextView mboundView8;
    @NonNull
    private final android.widget.TextView mboundView9;
    /**
     * Built in the constructor with source id 1 and this binding as its listener; it is attached
     * to mboundView5 only during a full rebind.
     */
    @NonNull
    private final android.widget.CompoundButton.OnCheckedChangeListener mCallback1;

    public AssetFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 20 is the array size mapBindings returns, one slot for each index 0 to 19 that the
        // private constructor reads; an index of 20 or more would fall outside it.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }
    private AssetFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observable local fields: only data, which setData registers at
        // index 0 and onFieldChange handles as case 0.
        super(bindingComponent, root, 1
            , (android.widget.Button) bindings[7]
            , (android.widget.Button) bindings[10]
            , (android.widget.CheckBox) bindings[18]
            , (android.widget.CheckBox) bindings[17]
            , (android.widget.CheckBox) bindings[16]
            , (android.widget.CheckBox) bindings[14]
            , (com.daimajia.numberprogressbar.NumberProgressBar) bindings[19]
            , (com.daimajia.numberprogressbar.NumberProgressBar) bindings[15]
            , (android.widget.RadioGroup) bindings[13]
            , (android.widget.RadioButton) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        // Clearing each tag after lookup removes the marker that was used to find the view.
        this.buttonClickAskUpdate.setTag(null);
        this.buttonClickAskUpdateAsset.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView11 = (android.widget.TextView) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView12 = (android.widget.TextView) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.CheckBox) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView8 = (android.widget.TextView) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (android.widget.TextView) bindings[9];
        this.mboundView9.setTag(null);
        this.ratioButtonGitcode.setTag(null);
        this.tvAssetPath.setTag(null);
        // Marks the root view as belonging to this binding, so the library can find the binding
        // again from the view.
        setRootTag(root);
        // listeners
        mCallback1 = new OnCheckedChangeListener(this, 1);
        // Queues the first bind with only the full-rebind bit set; every mask in executeBindings
        // includes that bit, so every view is written and mCallback1 is attached.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. It replaces the all-ones initial value of mDirtyFlags,
                // which the field initializer sets after the superclass constructor returns and
                // before this constructor's body runs. 0x8000 on its own already passes every test
                // in executeBindings.
                mDirtyFlags = 0x8000L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including a full-rebind request.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the data variable is accepted; any other id returns false, which tells the caller
        // the value was not taken.
        if (BR.data == variableId) {
            setData((online.valvabex.android.module.download.databinding.AssetFragmentData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setData(@Nullable online.valvabex.android.module.download.databinding.AssetFragmentData Data) {
        // Moves the change observer from the previous data object to the new one, which may be
        // null, so the new object's property notifications arrive through onFieldChange with local
        // id 0.
        updateRegistration(0, Data);
        this.mData = Data;
        synchronized(this) {
            // Bit 0x1 means the whole data object changed. Every mask in executeBindings contains
            // it, so a new data object refreshes every bound value; the listener setup is the
            // exception, because it tests only 0x8000.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.data);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Index 0 is the only registered observable; a notification for any other index changes
        // nothing and returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeData((online.valvabex.android.module.download.databinding.AssetFragmentData) object, fieldId);
        }
        return false;
    }
    private boolean onChangeData(online.valvabex.android.module.download.databinding.AssetFragmentData Data, int fieldId) {
        // Each recognised property id sets one bit and returns true to request a rebind. _all sets
        // 0x1, the same bit as a new data object. Any other id, such as updateAssetStatus, sets
        // nothing and returns false.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.updateUri) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.assetPath) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.version) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.assetSize) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == BR.updateStatus) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.downloadProgress) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.canUpdate) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == BR.updateBtnStr) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == BR.updateVersion) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == BR.updateChangeLog) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        else if (fieldId == BR.canAssetUpdate) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        else if (fieldId == BR.updateBtnAssetStr) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        else if (fieldId == BR.downloadAssetProgress) {
            synchronized(this) {
                    mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        else if (fieldId == BR.currentDownloadProgress) {
            synchronized(this) {
                    mDirtyFlags |= 0x4000L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copies and clears the flags under the lock, so a notification that lands during this
        // pass sets fresh bits and triggers another pass rather than being wiped.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String dataCurrentDownloadProgress = null;
        java.lang.String dataAssetSize = null;
        java.lang.String dataDownloadAssetProgress = null;
        java.lang.String dataUpdateBtnStr = null;
        java.lang.String dataToStringCurrentDownloadProgress = null;
        boolean dataUpdateStatusNotFive = false;
        boolean dataCanUpdate = false;
        // mData is read once into a local, so every value in this pass comes from the same object
        // even if setData runs meanwhile.
        online.valvabex.android.module.download.databinding.AssetFragmentData data = mData;
        java.lang.String dataVersion = null;
        java.lang.String dataAssetPath = null;
        boolean dataCanAssetUpdate = false;
        java.lang.String dataUpdateBtnAssetStr = null;
        java.lang.String dataDownloadProgress = null;
        boolean dataAssetSizeIsNull = false;
        java.lang.String dataAssetSizeText = null;
        java.lang.String dataVersionStr = null;
        java.lang.String dataUpdateVersion = null;
        java.lang.String dataUpdateChangeLog = null;
        int dataUpdateStatus = 0;
        int dataUpdateStatusVisibility = 0;
        java.lang.String dataUpdateUri = null;
        boolean dataUpdateUriIsGitcode = false;

        // 0xffff covers bits 0 to 15, the whole-data, property and full-rebind bits. Each inner
        // block tests a mask of the full-rebind bit, the whole-data bit and one property bit. For
        // example, a change to assetSize sets 0x10; 0x10 & 0x8011 is non-zero, so the asset-size
        // block and its text view run, while a mask such as 0x8009 does not match.
        if ((dirtyFlags & 0xffffL) != 0) {


            if ((dirtyFlags & 0x9001L) != 0) {

                    // With null data the getters are skipped, so each local keeps its default: a
                    // null string, false, or 0.
                    if (data != null) {
                        // read data.updateBtnAssetStr
                        dataUpdateBtnAssetStr = data.getUpdateBtnAssetStr();
                    }
            }
            if ((dirtyFlags & 0x8011L) != 0) {

                    if (data != null) {
                        // read data.assetSize
                        dataAssetSize = data.getAssetSize();
                    }


                    // read data.assetSize == null
                    dataAssetSizeIsNull = dataAssetSize == null;
                // Records in the local copy which side of the null test applies, using 0x20000 or
                // 0x10000, above the sixteen bits that mDirtyFlags uses; these bits never reach
                // mDirtyFlags.
                if((dirtyFlags & 0x8011L) != 0) {
                    if(dataAssetSizeIsNull) {
                            dirtyFlags |= 0x20000L;
                    }
                    else {
                            dirtyFlags |= 0x10000L;
                    }
                }
            }
            // The label is joined with Java string concatenation, so a null progress value gives
            // the label followed by the text null rather than an empty field.
            if ((dirtyFlags & 0xc001L) != 0) {

                    if (data != null) {
                        // read data.currentDownloadProgress
                        dataCurrentDownloadProgress = data.getCurrentDownloadProgress();
                    }


                    // read ("当前已下载的文件:") + (data.currentDownloadProgress)
                    dataToStringCurrentDownloadProgress = ("当前已下载的文件:") + (dataCurrentDownloadProgress);
            }
            if ((dirtyFlags & 0xa001L) != 0) {

                    if (data != null) {
                        // read data.downloadAssetProgress
                        dataDownloadAssetProgress = data.getDownloadAssetProgress();
                    }
            }
            if ((dirtyFlags & 0x8041L) != 0) {

                    if (data != null) {
                        // read data.downloadProgress
                        dataDownloadProgress = data.getDownloadProgress();
                    }
            }
            // The same concatenation rule applies here: with null data or a null change log, the
            // shown text is the label followed by null.
            if ((dirtyFlags & 0x8401L) != 0) {

                    if (data != null) {
                        // read data.updateChangeLog
                        dataUpdateChangeLog = data.getUpdateChangeLog();
                    }


                    // read ("更新日志:") + (data.updateChangeLog)
                    dataUpdateChangeLog = ("更新日志:") + (dataUpdateChangeLog);
            }
            if ((dirtyFlags & 0x8201L) != 0) {

                    if (data != null) {
                        // read data.updateVersion
                        dataUpdateVersion = data.getUpdateVersion();
                    }


                    // read ("最新版本:") + (data.updateVersion)
                    dataUpdateVersion = ("最新版本:") + (dataUpdateVersion);
            }
            if ((dirtyFlags & 0x8801L) != 0) {

                    if (data != null) {
                        // read data.canAssetUpdate
                        dataCanAssetUpdate = data.isCanAssetUpdate();
                    }
            }
            if ((dirtyFlags & 0x8101L) != 0) {

                    if (data != null) {
                        // read data.updateBtnStr
                        dataUpdateBtnStr = data.getUpdateBtnStr();
                    }
            }
            if ((dirtyFlags & 0x8081L) != 0) {

                    if (data != null) {
                        // read data.canUpdate
                        dataCanUpdate = data.isCanUpdate();
                    }
            }
            // Two values come from one status. The check box is checked when the status is not 5,
            // and it is visible (View.VISIBLE, 0) only when the status is 5, otherwise gone
            // (View.GONE, 8). For status 5 it is unchecked and visible; for status 3 it is checked
            // and gone.
            if ((dirtyFlags & 0x8021L) != 0) {

                    if (data != null) {
                        // read data.updateStatus
                        dataUpdateStatus = data.getUpdateStatus();
                    }


                    // read data.updateStatus != 5
                    dataUpdateStatusNotFive = (dataUpdateStatus) != (5);
                // As at 411, these local-only bits record which side of the status test was taken.
                if((dirtyFlags & 0x8021L) != 0) {
                    if(dataUpdateStatusNotFive) {
                            dirtyFlags |= 0x40000L;
                    }
                    else {
                            dirtyFlags |= 0x80000L;
                    }
                }


                    // read data.updateStatus == 5 ? 0 : 8
                    dataUpdateStatusVisibility = ((dataUpdateStatus) == (5)) ? (0) : (8);
            }
            // The literal is compared with equals, so a null updateUri gives false and leaves
            // ratioButtonGitcode unchecked.
            if ((dirtyFlags & 0x8003L) != 0) {

                    if (data != null) {
                        // read data.updateUri
                        dataUpdateUri = data.getUpdateUri();
                    }


                    // read whether data.updateUri is the gitcode mirror address
                    dataUpdateUriIsGitcode = "https://gitcode.example/example-user/example-repo/-/raw/master".equals(dataUpdateUri);
            }
            if ((dirtyFlags & 0x8009L) != 0) {

                    if (data != null) {
                        // read data.version
                        dataVersion = data.getVersion();
                    }


                    // read ("资源版本: ") + (data.version)
                    dataVersionStr = ("资源版本: ") + (dataVersion);
            }
            if ((dirtyFlags & 0x8005L) != 0) {

                    if (data != null) {
                        // read data.assetPath
                        dataAssetPath = data.getAssetPath();
                    }


                    // read ("资源路径：") + (data.assetPath)
                    dataAssetPath = ("资源路径：") + (dataAssetPath);
            }
        }
        // Runs after the block above has resolved the null test: a null asset size shows a
        // placeholder after the size label instead of the text null.
        if ((dirtyFlags & 0x8011L) != 0) {

                // read data.assetSize == null ? "加载中..." : data.assetSize
                dataAssetSizeText = (dataAssetSizeIsNull) ? ("加载中...") : (dataAssetSize);
                // read ("资源大小：") + (data.assetSize == null ? "加载中..." : data.assetSize)
                dataAssetSizeText = ("资源大小：") + (dataAssetSizeText);
        }
        // canUpdate only enables or disables the first button; its text is set separately from
        // updateBtnStr under mask 0x8101.
        if ((dirtyFlags & 0x8081L) != 0) {

            this.buttonClickAskUpdate.setEnabled(dataCanUpdate);
        }
        if ((dirtyFlags & 0x8101L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.buttonClickAskUpdate, dataUpdateBtnStr);
        }
        if ((dirtyFlags & 0x8801L) != 0) {

            this.buttonClickAskUpdateAsset.setEnabled(dataCanAssetUpdate);
        }
        if ((dirtyFlags & 0x9001L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.buttonClickAskUpdateAsset, dataUpdateBtnAssetStr);
        }
        if ((dirtyFlags & 0xa001L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView11, dataDownloadAssetProgress);
        }
        if ((dirtyFlags & 0xc001L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView12, dataToStringCurrentDownloadProgress);
        }
        if ((dirtyFlags & 0x8009L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, dataVersionStr);
        }
        if ((dirtyFlags & 0x8011L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, dataAssetSizeText);
        }
        if ((dirtyFlags & 0x8021L) != 0) {

            // The checked state and the visibility are written in the same step from the same
            // status value.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.mboundView5, dataUpdateStatusNotFive);
            this.mboundView5.setVisibility(dataUpdateStatusVisibility);
        }
        // Only the full-rebind bit attaches the listener. That happens on the first bind and after
        // invalidateAll, not on every data change.
        if ((dirtyFlags & 0x8000L) != 0) {

            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.mboundView5, mCallback1, null);
        }
        if ((dirtyFlags & 0x8041L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView6, dataDownloadProgress);
        }
        if ((dirtyFlags & 0x8201L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView8, dataUpdateVersion);
        }
        if ((dirtyFlags & 0x8401L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView9, dataUpdateChangeLog);
        }
        if ((dirtyFlags & 0x8003L) != 0) {

            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.ratioButtonGitcode, dataUpdateUriIsGitcode);
        }
        if ((dirtyFlags & 0x8005L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvAssetPath, dataAssetPath);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnCheckedChanged(int sourceId, android.widget.CompoundButton callbackArg_0, boolean callbackArg_1) {
        // localize variables for thread safety
        // data
        online.valvabex.android.module.download.databinding.AssetFragmentData data = mData;
        // data != null
        boolean dataNotNull = false;



        // The event is ignored when no data is set, so toggling before setData has no effect.
        dataNotNull = (data) != (null);
        if (dataNotNull) {




            // Checking the box stores status 3; unchecking passes the current status back through
            // the setter unchanged.
            if (callbackArg_1) {
                data.setUpdateStatus(3);
            } else {
                data.setUpdateStatus(data.getUpdateStatus());
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffff_ffff_ffff_ffffL;
    /* flag mapping
        flag 0 (0x1L): data
        flag 1 (0x2L): data.updateUri
        flag 2 (0x4L): data.assetPath
        flag 3 (0x8L): data.version
        flag 4 (0x10L): data.assetSize
        flag 5 (0x20L): data.updateStatus
        flag 6 (0x40L): data.downloadProgress
        flag 7 (0x80L): data.canUpdate
        flag 8 (0x100L): data.updateBtnStr
        flag 9 (0x200L): data.updateVersion
        flag 10 (0x400L): data.updateChangeLog
        flag 11 (0x800L): data.canAssetUpdate
        flag 12 (0x1000L): data.updateBtnAssetStr
        flag 13 (0x2000L): data.downloadAssetProgress
        flag 14 (0x4000L): data.currentDownloadProgress
        flag 15 (0x8000L): null
        flag 16 (0x10000L): data.assetSize == null ? "加载中..." : data.assetSize
        flag 17 (0x20000L): data.assetSize == null ? "加载中..." : data.assetSize
        flag 18 (0x40000L): data.updateStatus == 5 ? 0 : 8
        flag 19 (0x80000L): data.updateStatus == 5 ? 0 : 8
    flag mapping end*/
}
