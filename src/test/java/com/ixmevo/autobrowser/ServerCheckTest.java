/*
 * Covers the connection steps after startup and where the page address comes from. Tests pass the
 * 5 second delay with idle, wait for OkHttp replies, and check the log panel's text and colours. A
 * success opens BrowserActivity on HostUrl with the SN appended; no network, an HTTP 500 or an
 * unreachable server shows red with a 60 second countdown. The last test checks config.txt:
 * defaults are written on first start, a link line records the URL, and after the storage
 * permission is granted a config with a host and port sends HostUrl to that server's splash page.
 */
package com.ixmevo.autobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.ixmevo.autobrowser.tencentx5.BrowserActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ServerCheckTest extends AppTestBase {

    @Test
    public void serverAnswerOpensBrowserPage() throws Exception {
        MainActivity activity = start();
        idle(5);
        waitFor(() -> logs(activity, "③ 与服务器连接状态：success"));
        assertTrue(logs(activity, "② 设备网络连接：success"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webView).getVisibility());

        Intent opened = nextStarted();
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        // Builds the started activity from its intent to read the URL its X5 view loaded.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, opened).setup().get();
        ViewGroup content = browser.findViewById(android.R.id.content);
        com.tencent.smtt.sdk.WebView page = (com.tencent.smtt.sdk.WebView) content.getChildAt(0);
        assertEquals("http://screens.vendor.example/public/login?sn=" + SN, page.getUrl());
    }

    @Test
    public void noNetworkOrNoServerShowsRedAndRetries() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Saves the active network so it can be restored later in the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = start();
        idle(5);
        assertEquals(Color.RED, colorOf(activity, "② 设备网络连接：fail"));
        assertTrue(logs(activity, "60秒后尝试重新连接"));
        // One more second takes the countdown from 60 to 59, which shows that it ticks every
        // second.
        idle(1);
        assertTrue(logs(activity, "59秒后尝试重新连接"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The network comes back, but login answers 500, so the retry reaches the server and still
        // fails; the 59 seconds that follow complete the countdown (1 + 59 = 60).
        answers.put("/public/login", new MockResponse().setResponseCode(500));
        idle(59);
        waitFor(() -> logs(activity, "③ 与服务器连接状态 onResponse code = 500"));
        assertEquals(Color.RED, colorOf(activity, "③ 与服务器连接状态 onResponse code = 500"));

        // Once the server is shut down, new connections are refused, so a fresh activity's request
        // ends in onFailure.
        server.shutdown();
        MainActivity unreachable = start();
        idle(5);
        waitFor(() -> logs(unreachable, "③ 与服务器连接状态 onFailure msg = "));
        assertEquals(Color.RED, colorOf(unreachable, "③ 与服务器连接状态 onFailure msg = "));
        assertTrue(logs(unreachable, "60秒后尝试重新连接"));
        assertNull(nextStarted());
    }

    @Test
    public void configTxtPointsAtTheServer() throws Exception {
        start();
        File config = new File(FileUtils.FILE_ROOT, "config.txt");
        // On first start the defaults are written: protocol http, an empty host and port 80, one
        // setting per line.
        assertEquals("protocol=http\nhost=\nport=80\n", read(config));
        assertEquals("http://screens.vendor.example/public/login?sn=" + SN, MainActivity.HostUrl);

        // A second start reads that config; with an empty host HostUrl stays on the default
        // server, and a link line records it.
        MainActivity activity = start();
        assertEquals("http://screens.vendor.example/public/login?sn=" + SN, MainActivity.HostUrl);
        assertTrue(read(config).endsWith("link=" + MainActivity.HostUrl + "\n"));

        try (MockWebServer splash = new MockWebServer()) {
            splash.enqueue(new MockResponse().setBody("<html>splash</html>"));
            // Points the config at the local splash server, so the permission grant below re-reads
            // it and changes the URL.
            Files.write(config.toPath(), ("protocol=http\nhost=127.0.0.1\nport=" + splash.getPort() + "\n").getBytes(StandardCharsets.UTF_8));
            // Reuses the request code of the activity's own permission request so that the result
            // is accepted.
            int request = shadowOf(activity).getLastRequestedPermission().requestCode;
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(request, new String[0], new int[] { PackageManager.PERMISSION_GRANTED });
            assertEquals("成功申请文件读写权限", ShadowToast.getTextOfLatestToast());
            String url = "http://127.0.0.1:" + splash.getPort() + "/splash/#/RcIndex?code=" + SN;
            assertEquals(url, MainActivity.HostUrl);
            assertTrue(read(config).endsWith("link=" + url + "\n"));
            idle(5);
            // The fragment after # is never sent over HTTP, so the server sees only /splash/.
            assertEquals("/splash/", splash.takeRequest().getPath());
            // A denied result shows the refusal toast instead.
            activity.onRequestPermissionsResult(request, new String[0], new int[] { PackageManager.PERMISSION_DENIED });
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您已拒绝该权限"));
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
