package com.valravik.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import com.valravik.android.db.PyzeLocalStore;

import java.util.Locale;
import java.util.UUID;

/**
 * Device, app and network facts that the records carry, and the app key and instance ids.
 */
public class PyzeMetrics {

    static final String META_APP_KEY = "com.valravik.android.PyzeAppKey";
    static final String META_SERVER_URL = "com.valravik.android.PyzeServerUrl";
    private static final String META_DEV_MODE = "com.valravik.android.PyzeDevMode";
    private static final String META_NOTIFICATION_ICON = "com.valravik.android.PyzeNotificationIcon";

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    static String getMetaDataString(Context context, String name) {
        Object value = getMetaData(context).get(name);
        return value == null ? "" : value.toString().trim();
    }

    public static String getPyzeAppKeyFromManifest(Context context) {
        return getMetaDataString(context, META_APP_KEY);
    }

    /** The key in use; empty before a key was saved. */
    public static String getPyzeAppKey(Context context) {
        return PyzeLocalStore.getInstance().getStringFromPreferences("~pak", "");
    }

    public static void savePyzeAppKey(Context context, String appKey) {
        PyzeLocalStore.getInstance().saveToPreferences("~pak", appKey == null ? "" : appKey.trim());
    }

    /** This install's id, made on first use and kept until local data is cleared. */
    public static String getPyzeAppInstanceId(Context context) {
        return getStoredId("~pid");
    }

    /** A second id of this install, made and kept the same way. */
    public static String getPyzeAppInstanceId2(Context context) {
        return getStoredId("~pid2");
    }

    private static String getStoredId(String key) {
        String id = PyzeLocalStore.getInstance().getStringFromPreferences(key, "");
        if (id.isEmpty()) {
            id = getNewUniqueId();
            PyzeLocalStore.getInstance().saveToPreferences(key, id);
        }
        return id;
    }

    public static String getNewUniqueId() {
        return UUID.randomUUID().toString();
    }

    /** A null value becomes "", so the result is safe to put in a record. */
    public static String getJSONObject(String value) {
        return value == null ? "" : value;
    }

    /** The value with the given number of decimals, e.g. (90.54, 1) gives "90.5". */
    public static String concatDigits(double value, int digits) {
        return String.format(Locale.US, "%." + digits + "f", value);
    }

    public static int getAppBuildVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppBuildVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getOSVersionSDK() {
        return Build.VERSION.SDK_INT;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /** The screen brightness from 0 to 255, or -1 when it can't be read. */
    public static int getBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /** BatteryManager's status, or BATTERY_STATUS_UNKNOWN when there is no battery broadcast. */
    public static int getBatteryState(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery == null ? BatteryManager.BATTERY_STATUS_UNKNOWN
                : battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
    }

    /** The charge in percent, or -1 when there is no battery broadcast. */
    public static float getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return (level < 0 || scale <= 0) ? -1 : level * 100f / scale;
    }

    public static String getCurrentWiFiSSID(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? "" : info.getSSID();
    }

    public static String getCurrentWiFiBSSID(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? "" : info.getBSSID();
    }

    private static WifiInfo getWifiInfo(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getConnectionInfo();
    }

    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Dev mode is on when the manifest's dev-mode meta-data is true; off without a context. */
    public static boolean getDevModeMetaValue(Context context) {
        return context != null && getMetaData(context).getBoolean(META_DEV_MODE, false);
    }

    /** The manifest's notification icon meta-data, else the app's icon. */
    public static int getPyzeNotificationIcon(Context context) {
        int icon = getMetaData(context).getInt(META_NOTIFICATION_ICON, 0);
        return icon != 0 ? icon : context.getApplicationInfo().icon;
    }

    /** Sent in the "v" header of every post. */
    public static String getPyzeVersionHeader() {
        return "android-11";
    }

    /** Seconds since boot, for timing app code. */
    public static double getTimerReference() {
        return SystemClock.elapsedRealtime() / 1000.0;
    }
}
