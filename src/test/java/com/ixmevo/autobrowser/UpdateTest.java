/*
 * Covers the page version check posted to /screen/checkPageVersion. A newer version (3) reloads
 * HostUrl once, and a repeat check with the same version leaves the page alone. A non-zero code or
 * a body that is not JSON is logged in red. Code 999 downloads the URL in msg through
 * DownloadManager, and DownloadFinishReceiver then installs only for the matching id and an
 * archive with this app's package. Finishing the activity must unregister both of its receivers.
 */
package com.ixmevo.autobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

public class UpdateTest extends AppTestBase {

    private static final String CHECK = "/screen/checkPageVersion";

    private RecordedRequest checkRequest() throws InterruptedException {
        RecordedRequest request;
        do {
            // takeRequest blocks until a request arrives, and the loop skips the login and any
            // other path until the version check shows up.
            request = server.takeRequest();
        } while (!CHECK.equals(request.getPath()));
        return request;
    }

    @Test
    public void newerPageVersionReloadsThePageOnce() throws Exception {
        answers.put(CHECK, new MockResponse().setBody("{\"code\":0,\"data\":{\"version\":3}}"));
        MainActivity activity = start();
        // Ten seconds of fake time get past the startup steps to the version check.
        idle(10);
        JsonObject sent = new Gson().fromJson(checkRequest().getBody().readUtf8(), JsonObject.class);
        assertEquals(SN, sent.get("sn").getAsString());
        // The appver sent is the test build's versionCode, 1.
        assertEquals(1, sent.get("appver").getAsInt());
        waitFor(() -> logs(activity, "页面版本号小于服务端"));
        assertEquals(Color.BLACK, colorOf(activity, "{\"code\":0"));
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(MainActivity.HostUrl, shadowOf(webView).getLastLoadedUrl());

        // Loading about:blank makes any second reload visible as a change of the last loaded URL.
        webView.loadUrl("about:blank");
        activity.checkUpdatePage();
        checkRequest();
        // With curVer 3 and ver 3 nothing is reloaded, so the last URL stays about:blank.
        waitFor(() -> logs(activity, "curVer = 3 ver = 3"));
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void otherAnswersShowInRed() throws Exception {
        answers.put(CHECK, new MockResponse().setBody("{\"code\":1,\"msg\":\"unknown screen\"}"));
        MainActivity activity = start();
        idle(10);
        // The trailing newline pins the message to the end of its log line.
        waitFor(() -> logs(activity, "unknown screen\n"));
        assertEquals(Color.RED, colorOf(activity, "unknown screen\n"));

        answers.put(CHECK, new MockResponse().setBody("busy"));
        activity.checkUpdatePage();
        // "busy" is not a JSON object, so Gson's parse error is what gets logged.
        waitFor(() -> logs(activity, "Expected a com.google.gson.JsonObject"));
        assertEquals(Color.RED, colorOf(activity, "Expected a com.google.gson.JsonObject"));
    }

    @Test
    public void code999DownloadsAndInstallsTheApk() throws Exception {
        String apk = "http://service.vendor.example/apk/autobrowser.apk";
        answers.put(CHECK, new MockResponse().setBody("{\"code\":999,\"msg\":\"" + apk + "\"}"));
        MainActivity activity = start();
        idle(10);
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // Waits for the single enqueued request, then reads its id from DownloadHelper.
        waitFor(() -> downloads.getRequestCount() == 1);
        long id = DownloadHelper.getInstance().downloadId;
        DownloadManager.Request request = downloads.getRequest(id);
        assertEquals(apk, shadowOf(request).getUri().toString());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
        // Marks the download as successful so that the DownloadManager query finds its row.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Drains the BrowserActivity start so that later checks see only what the receiver starts.
        nextStarted();

        // id + 1 does not match downloadId, so the receiver ignores it.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        idle(0);
        assertNull(nextStarted());
        Path apkFile = Paths.get(shadowOf(request).getDestination().getPath());
        Files.createDirectories(apkFile.getParent());
        // A file that is not an APK gives no package info, so no installer is started.
        Files.write(apkFile, "<html>moved</html>".getBytes());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(0);
        assertNull(nextStarted());
        // The archive from the build output carries this app's package name, so this time the
        // check passes.
        Files.copy(Paths.get("target/classes/app.ap_"), apkFile, StandardCopyOption.REPLACE_EXISTING);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(0);
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(app.getSystemService(DownloadManager.class).getUriForDownloadedFile(id), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        activity.finish();
        // After finish, neither mReceiver nor oneTimeReceiver may still be registered.
        assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver == activity.mReceiver
                || r.broadcastReceiver == activity.oneTimeReceiver));
    }
}
