/*
 * A manual run harness rather than an assertion test. It points external storage at target/sdcard,
 * fakes the MAC and accessibility setting from system properties, starts MainActivity, and then
 * for the given number of seconds advances the main looper in 100 ms steps while sleeping the same
 * time so network replies can arrive. After each step it prints new log lines and any started
 * activity, building BrowserActivity to show the URL it loads. No MockWebServer is started here,
 * so requests go to whatever the hosts resolve to.
 */
package com.ixmevo.autobrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmevo.autobrowser.tencentx5.BrowserActivity;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app as a device would, under Robolectric: mvn -q test -Dtest=Launch
 * [-Dmac=a4:50:46:12:34:56] [-Daccessibility=off] [-Dseconds=30]. Prints what the log panel shows and the pages opened.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "sdcard").toAbsolutePath());
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress(System.getProperty("mac", "a4:50:46:12:34:56"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // Any value other than "off", including no value at all, leaves accessibility on.
        boolean accessibility = !"off".equals(System.getProperty("accessibility"));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, accessibility ? 1 : 0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView log = activity.findViewById(R.id.login_info_text);
        Set<String> shown = new HashSet<>();
        // With the default of 30 seconds this makes 300 steps of 100 ms.
        for (long ms = 0; ms < Long.getLong("seconds", 30) * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            String[] lines = log.getText().toString().split("\n");
            // Lines are scanned from bottom to top, and the set prints each distinct text only
            // once, so identical text that appears again later is not reprinted.
            for (int i = lines.length - 1; i >= 0; i--) {
                if (!lines[i].trim().isEmpty() && shown.add(lines[i])) {
                    System.out.println(lines[i]);
                }
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                // An implicit intent, such as the installer's ACTION_VIEW, has no component and is
                // printed as it is.
                if (started.getComponent() != null && BrowserActivity.class.getName().equals(started.getComponent().getClassName())) {
                    ViewGroup page = Robolectric.buildActivity(BrowserActivity.class, started).setup().get().findViewById(android.R.id.content);
                    System.out.println("opened BrowserActivity: " + ((com.tencent.smtt.sdk.WebView) page.getChildAt(0)).getUrl());
                } else {
                    System.out.println("started " + started);
                }
            }
        }
    }
}
