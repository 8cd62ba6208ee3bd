/*
 * Stand-in for PermissionX (not on Maven Central): init(activity).permissions(...).request(callback)
 * calls back with what the system has already granted. It prompts nobody.
 */
package com.permissionx.guolindev;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionX {

    public static PermissionMediator init(Activity activity) {
        return new PermissionMediator(activity);
    }

    public static class PermissionMediator {
        private final Activity activity;

        PermissionMediator(Activity activity) {
            this.activity = activity;
        }

        public PermissionBuilder permissions(String... permissions) {
            return new PermissionBuilder(activity, permissions);
        }
    }

    public static class PermissionBuilder {
        private final Activity activity;
        private final String[] permissions;

        PermissionBuilder(Activity activity, String[] permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }

        public void request(RequestCallback callback) {
            List<String> grantedList = new ArrayList<>();
            List<String> deniedList = new ArrayList<>();
            for (String permission : permissions) {
                boolean granted = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                (granted ? grantedList : deniedList).add(permission);
            }
            // Calls back at once on the caller's thread, while the library's callback comes only
            // after the user answers any request it shows.
            callback.onResult(deniedList.isEmpty(), grantedList, deniedList);
        }
    }

    public interface RequestCallback {
        void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList);
    }
}
