/*
 * Static helpers read the manifest meta-data, the external storage path and the build and version
 * details. They also keep one preference recording the version last marked as seen.
 * isCurrentVersionFirst and setCurrentVersionFirst share that preference through
 * NavigationApplication.instance, so both work only once the application object exists.
 */
package cn.valnevel.saas.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.reactnativenavigation.NavigationApplication;

/**
 * The app's environment: manifest meta-data, the storage root, the device, and whether this launch
 * is the first of the installed version.
 */
public class AppEnvironment {
    /**
     * A private preferences file that holds only the seen version string.
     */
    private static final String PREFS_NAME = "app_environment";
    private static final String KEY_SEEN_VERSION = "seen_version";

    /**
     * The manifest's meta-data value for the name, or null when there is none.
     */
    public static String getMetaValue(Context context, String name) throws PackageManager.NameNotFoundException {
        // getApplicationInfo throws NameNotFoundException to the caller instead of returning null.
        Bundle metaData = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        Object value = metaData == null ? null : metaData.get(name);
        // aapt stores an all-digit value as a number.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The device's shared storage root.
     */
    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * One line on the phone and the app: maker, model, Android version and app version.
     */
    public static String getDeviceInfo(Context context) {
        // For example "maker model; Android 11 (API 30); app 1.4 (14)".
        return String.format("%s %s; Android %s (API %d); app %s", Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT, getVersion(context));
    }

    /**
     * True on the first launch of the installed version, until set false for that version.
     */
    public static boolean isCurrentVersionFirst() {
        // With nothing stored, equals(null) is false, so a fresh install reads as first. A stored
        // "1.3 (13)" against an installed "1.4 (14)" also reads as first.
        return !getVersion(NavigationApplication.instance).equals(getPreferences().getString(KEY_SEEN_VERSION, null));
    }

    /**
     * true stores null, which removes the key, so the next check reads as first again. false
     * stores the current version string. apply writes in the background, but the new value is seen
     * in memory at once.
     */
    public static void setCurrentVersionFirst(boolean first) {
        getPreferences().edit()
                .putString(KEY_SEEN_VERSION, first ? null : getVersion(NavigationApplication.instance))
                .apply();
    }

    private static SharedPreferences getPreferences() {
        return NavigationApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example, versionName 1.4 and versionCode 14 give "1.4 (14)". A failed lookup
            // returns an empty string instead of throwing.
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
