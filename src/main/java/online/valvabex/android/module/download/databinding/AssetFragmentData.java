/*
 * Holds the asset panel's state as observable properties for data binding. Lombok generates a
 * getter for every field and marks each with @Bindable, which gives each property an id in BR.
 * Every setter stores its value and then calls notifyPropertyChanged with that id, so bound views
 * read the new value back through the getter. No setter compares the old and new values, so
 * setting the same value again still refreshes the views.
 */
package online.valvabex.android.module.download.databinding;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import lombok.Getter;
import online.valvabex.android.module.download.BR;

/**
 * 资源面板的数据：每个属性改变时通知绑定
 */
@Getter(onMethod_ = {@Bindable})
public class AssetFragmentData extends BaseObservable {

    // Each field backs one bindable property, and data binding derives the BR id from the getter's
    // name. The id used in a setter must therefore match its field's name.
    private String updateUri;
    private String assetPath;
    private String version;
    private String assetSize;
    private int updateStatus;
    private String downloadProgress;
    private boolean canUpdate;
    private String updateBtnStr;
    private String updateVersion;
    private String updateChangeLog;
    private boolean canAssetUpdate;
    private String updateBtnAssetStr;
    private String downloadAssetProgress;
    private String currentDownloadProgress;
    private int updateAssetStatus;

    // The field is assigned before the notification because listeners react by calling the getter;
    // in the reverse order they would read the previous value.
    public void setUpdateUri(String updateUri) {
        this.updateUri = updateUri;
        notifyPropertyChanged(BR.updateUri);
    }

    public void setAssetPath(String assetPath) {
        this.assetPath = assetPath;
        notifyPropertyChanged(BR.assetPath);
    }

    public void setVersion(String version) {
        this.version = version;
        notifyPropertyChanged(BR.version);
    }

    public void setAssetSize(String assetSize) {
        this.assetSize = assetSize;
        notifyPropertyChanged(BR.assetSize);
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
        notifyPropertyChanged(BR.updateStatus);
    }

    public void setDownloadProgress(String downloadProgress) {
        this.downloadProgress = downloadProgress;
        notifyPropertyChanged(BR.downloadProgress);
    }

    // For boolean fields Lombok generates an is-style getter (isCanUpdate), and binding
    // expressions still refer to the property as canUpdate.
    public void setCanUpdate(boolean canUpdate) {
        this.canUpdate = canUpdate;
        notifyPropertyChanged(BR.canUpdate);
    }

    public void setUpdateBtnStr(String updateBtnStr) {
        this.updateBtnStr = updateBtnStr;
        notifyPropertyChanged(BR.updateBtnStr);
    }

    public void setUpdateVersion(String updateVersion) {
        this.updateVersion = updateVersion;
        notifyPropertyChanged(BR.updateVersion);
    }

    public void setUpdateChangeLog(String updateChangeLog) {
        this.updateChangeLog = updateChangeLog;
        notifyPropertyChanged(BR.updateChangeLog);
    }

    public void setCanAssetUpdate(boolean canAssetUpdate) {
        this.canAssetUpdate = canAssetUpdate;
        notifyPropertyChanged(BR.canAssetUpdate);
    }

    public void setUpdateBtnAssetStr(String updateBtnAssetStr) {
        this.updateBtnAssetStr = updateBtnAssetStr;
        notifyPropertyChanged(BR.updateBtnAssetStr);
    }

    public void setDownloadAssetProgress(String downloadAssetProgress) {
        this.downloadAssetProgress = downloadAssetProgress;
        notifyPropertyChanged(BR.downloadAssetProgress);
    }

    public void setCurrentDownloadProgress(String currentDownloadProgress) {
        this.currentDownloadProgress = currentDownloadProgress;
        notifyPropertyChanged(BR.currentDownloadProgress);
    }

    public void setUpdateAssetStatus(int updateAssetStatus) {
        this.updateAssetStatus = updateAssetStatus;
        notifyPropertyChanged(BR.updateAssetStatus);
    }
}
