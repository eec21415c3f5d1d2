/*
 * Checks whether the app or the process calling it holds a permission, and is true only when the
 * platform reports it as granted.
 */
package com.youdao.sdk.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class AndroidUtils {

    public static boolean isPermissionGranted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
