/*
 * Holds string keys for top-level pages (FRAGMENT_ prefix) and their sub-pages (SUB_FRAGMENT_
 * prefix); the class has only constants and no behaviour.
 */
package online.valvabex.android.module.extension.fragment;

public class PagerHelper {

    public static final String SUB_FRAGMENT_VERSION = "sub_fragment_version";

    public static final String FRAGMENT_ABOUT = "about";

    /**
     * Its value starts with button_ unlike the other keys, so match on the value rather than on
     * the constant name.
     */
    public static final String FRAGMENT_IMPORT_INFO = "button_import_info";

    public static final String FRAGMENT_VERSION_CONTROL = "version_control";

    public static final String SUB_FRAGMENT_ASSET = "sub_fragment_asset";

    public static final String SUB_FRAGMENT_DOWNLOAD_EXTENSION = "sub_fragment_download_extension";

    public static final String SUB_FRAGMENT_LOCAL_EXTENSION = "sub_fragment_local_extension";


    public static final String FRAGMENT_LOCAL_SERVER = "local_server";

    public static final String FRAGMENT_EXT_MANAGER = "extension_manage";


    public static final String SUB_FRAGMENT_QQ_File = "sub_fragment_qq_file";

}
