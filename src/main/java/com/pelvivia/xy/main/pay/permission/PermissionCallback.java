/*
 * Reports the outcome of a permission request made through PermissionRequest.
 */
package com.pelvivia.xy.main.pay.permission;

public interface PermissionCallback {
    void onGranted();

    void onShowRationale(String[] permissions);

    void onDenied();
}
