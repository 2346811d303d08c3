/*
 * Reports whether the device runs Android API level 23 or higher.
 */
package com.solvidex.sllibrary.common;

import android.os.Build;

public class Version {
    public static boolean isMarshmallow() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
