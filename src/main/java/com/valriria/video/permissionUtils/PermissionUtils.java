package com.valriria.video.permissionUtils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runs the callback when every permission is granted; otherwise asks the user for them, and the
 * caller's action runs on its next try once they are allowed.
 */
public class PermissionUtils {

    private Activity activity;
    private String[] permissions;

    public PermissionUtils(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public void checkPermission(onPermissionResult result) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, 1);
                return;
            }
        }
        result.onPermissionAllowed();
    }
}
