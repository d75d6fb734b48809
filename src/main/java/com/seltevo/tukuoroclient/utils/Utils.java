package com.seltevo.tukuoroclient.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * App version and device details, sent at login and written into log reports.
 */
public class Utils {

    /**
     * The versionName of this app's package, or "" when it cannot be read.
     */
    public static String getVersionNumber(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            return "";
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String GetDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
