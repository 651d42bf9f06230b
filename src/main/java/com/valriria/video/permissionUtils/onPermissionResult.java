/*
 * Single-method callback interface whose one method takes no arguments and returns nothing.
 */
package com.valriria.video.permissionUtils;

public interface onPermissionResult {
    public void onPermissionAllowed();
}
