/*
 * Requests Android runtime permissions for an Activity or support Fragment through a fluent
 * builder. with(), setPermissions, setRequestCode and setCallback configure the request, and
 * request() checks each permission. If all are granted, onGranted fires at once. If some are
 * missing and any of those needs a rationale, onShowRationale fires instead, unless
 * setIgnoreRationale(true) was set first. Otherwise only the missing permissions are requested
 * from the system. The host must forward its onRequestPermissionsResult here, where the result
 * becomes onGranted or onDenied.
 */
package com.pelvivia.xy.main.pay.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionRequest {

    /**
     * Ready-made codes for setRequestCode; the result handler in this class never compares codes.
     */
    public static final int REQUEST_CODE_1 = 1;
    public static final int REQUEST_CODE_2 = 2;
    private String[] permissions;
    private PermissionCallback callback;
    private Object target = null;
    private int requestCode;
    /**
     * While false, a rationale case stops the request. A caller can show its explanation, set this
     * to true and call request() again to reach the system dialog.
     */
    private boolean ignoreRationale = false;

    public PermissionRequest(Object target) {
        this.target = target;
    }

    public static PermissionRequest with(Activity target) {
        return new PermissionRequest(target);
    }

    public static PermissionRequest with(Fragment target) {
        return new PermissionRequest(target);
    }

    public PermissionRequest setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionRequest setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionRequest setCallback(PermissionCallback callback) {
        this.callback = callback;
        return this;
    }

    public PermissionRequest request() {
        dispatchRequest(target, permissions, requestCode);
        return this;
    }

    private void dispatchRequest(Object object, String[] permissions, int requestCode) {
        Activity activity = toActivity(object);
        Map<String, List<String>> checkResult = checkPermissions(activity,permissions);
        // Both lists are always present because checkPermissions fills both keys; rationale holds
        // a subset of denied.
        List<String> denied = checkResult.get("deny");
        List<String> rationale = checkResult.get("rationale");
        if (denied.size() > 0) {
            // With A and B both missing and only B needing a rationale, onShowRationale gets [B]
            // and nothing is requested.
            if (rationale.size() > 0) {
                if(!ignoreRationale) {
                    if (this.callback != null) {
                        callback.onShowRationale(rationale.toArray(new String[rationale.size()]));
                    }
                    return;
                }
            }
            if (object instanceof Activity) {
                // Only the missing permissions are requested, with the configured request code;
                // the result arrives later through the host.
                ActivityCompat.requestPermissions((Activity) object, denied.toArray(new String[denied.size()]), requestCode);

            } else if (object instanceof Fragment) {
                ((Fragment) object).requestPermissions(denied.toArray(new String[denied.size()]), requestCode);
            } else {
                throw new IllegalArgumentException(object.getClass().getName() + " is not supported");
            }
        } else {
            if (callback != null) {
                callback.onGranted();
            }
        }
    }

    /**
     * Takes the arrays from the host's callback without a request code, so the host must route
     * only this request's results here. One non-granted entry is enough: results {GRANTED, DENIED}
     * give onDenied.
     */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // An interrupted request delivers empty arrays: nothing was granted.
        if (denied.size() > 0 || grantResults.length == 0) {
            if (callback != null) {
                callback.onDenied();

            }
        } else {
            if (callback != null) {
                callback.onGranted();
            }
        }
    }

    private Map<String, List<String>> checkPermissions(Activity activity, String... permission) {
        Map<String, List<String>> result = new HashMap<>();
        List<String> deniedList = new ArrayList<>();
        List<String> rationaleList = new ArrayList<>();
        for (String per : permission) {

            // The rationale check runs only for permissions not yet granted.
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, per)) {
                deniedList.add(per);
                if (shouldShowRationale(per)) {
                    rationaleList.add(per);
                }
            }
        }
        result.put("deny", deniedList);
        result.put("rationale", rationaleList);
        return result;
    }

    /**
     * Any other target type gives null.
     */
    private Activity toActivity(Object object) {
        Activity activity = null;
        if (object instanceof Fragment) {
            activity = ((Fragment) object).getActivity();
        } else if (object instanceof Activity) {
            activity = (Activity) object;
        }
        return activity;
    }

    /**
     * Asks the stored target rather than the Activity from toActivity, so a Fragment target uses
     * its own rationale method.
     */
    private boolean shouldShowRationale(String permission) {
        if (target instanceof Activity) {
            return ActivityCompat.shouldShowRequestPermissionRationale((Activity) target, permission);
        } else if (target instanceof Fragment) {
            return ((Fragment) target).shouldShowRequestPermissionRationale(permission);
        } else {
            throw new IllegalArgumentException(target.getClass().getName() + " is not supported");
        }
    }

    /**
     * Takes effect on the next request() call only.
     */
    public void setIgnoreRationale(boolean ignoreRationale) {
        this.ignoreRationale = ignoreRationale;
    }
}
