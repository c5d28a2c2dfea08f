/*
 * Device and app helpers read from system services: an SN taken from the Wi-Fi MAC address, the
 * accessibility switch, the package versionCode, network connectivity, and a restart. The four
 * queries return a fallback ("", false, 0, false) instead of throwing when a service or value is
 * missing. reStartApp schedules the launcher activity through AlarmManager and then kills the
 * process.
 */
package com.ixmevo.autobrowser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

public class Util {

    /**
     * 设备SN码：wifi的MAC地址去掉冒号，获取不到时为空
     */
    public static String getDeviceSN(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        // For example, "a4:50:46:12:34:56" becomes "a45046123456", and a null MAC gives "".
        return mac == null ? "" : mac.replace(":", "");
    }

    public static boolean isAccessibilityEnabled(Context context) {
        // Only the value 1 counts as enabled; an unset setting reads as 0.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1;
    }

    public static int getPackageVesionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 重启应用：1秒后重新打开启动页，并结束当前进程
     */
    public static void reStartApp() {
        MainActivity activity = MainActivity.getInstance();
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // With request code 0, FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent, so
        // the alarm carries this fresh launch intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm one second ahead, which does not wake the device; it must be set before
        // killProcess, because nothing in this process runs after that call.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
