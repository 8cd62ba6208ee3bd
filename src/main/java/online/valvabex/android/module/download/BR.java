/*
 * Holds the integer ids that the binding code uses to name observable properties and variables.
 * _all (0) means every property changed. DataBinderMapperImpl keeps a parallel id-to-name table
 * that has to match these values.
 */
package online.valvabex.android.module.download;

public class BR {
  public static final int _all = 0;

  public static final int assetPath = 1;

  public static final int assetSize = 2;

  public static final int canAssetUpdate = 3;

  public static final int canUpdate = 4;

  public static final int currentDownloadProgress = 5;

  public static final int data = 6;

  public static final int downloadAssetProgress = 7;

  public static final int downloadProgress = 8;

  public static final int updateAssetStatus = 9;

  public static final int updateBtnAssetStr = 10;

  public static final int updateBtnStr = 11;

  public static final int updateChangeLog = 12;

  public static final int updateStatus = 13;

  public static final int updateUri = 14;

  public static final int updateVersion = 15;

  public static final int version = 16;
}
