/*
 * Covers recovery after a page load error, and the commands the page sends through the "android"
 * interface. The first test forces an RcWebView error and checks that a tick opens nothing while
 * the server drops connections; after the answer is restored, it checks that the next tick hides
 * the log panel and reopens BrowserActivity. The second test calls SendControlCommand directly and
 * checks the JavaScript reply, the panel visibility and the log colours.
 */
package com.ixmevo.autobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import com.ixmevo.autobrowser.tencentx5.BrowserActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;

public class RecoveryTest extends AppTestBase {

    @Test
    public void failedPageComesBackOnTheNextCheckAfterATick() throws Exception {
        MainActivity activity = start();
        idle(5);
        waitFor(() -> logs(activity, "③ 与服务器连接状态：success"));
        assertEquals(BrowserActivity.class.getName(), nextStarted().getComponent().getClassName());

        WebView webView = activity.findViewById(R.id.webView);
        // Calls the client's error callback directly, as a refused connection would, so the
        // FAIL_PAGE swap runs without a real network.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_CONNECTION_REFUSED", MainActivity.HostUrl);
        assertEquals("data:text/html; charset=utf-8,页面加载失败，请检查网络后，稍后重试！", webView.getTitle());

        // put returns the previous answer, which is kept so it can be restored later.
        MockResponse answer = answers.put("/public/login", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        int asked = server.getRequestCount();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitFor(() -> server.getRequestCount() > asked);
        // The sleep and idle(0) give the dropped connection's failure time to reach the main
        // looper before the test asserts that nothing was started.
        Thread.sleep(500);
        idle(0);
        assertNull(nextStarted());

        answers.put("/public/login", answer);
        // The panel is made visible first, so finding it GONE afterwards proves that the
        // successful reconnect hid it.
        logPanel(activity).setVisibility(View.VISIBLE);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(0);
        waitFor(() -> logPanel(activity).getVisibility() == View.GONE);
        assertEquals(BrowserActivity.class.getName(), nextStarted().getComponent().getClassName());
        webView.loadUrl("about:blank");
    }

    @Test
    public void pageCommandsAreCarriedOut() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        // The interface object is the activity itself, because RcWebView registers its context
        // under this name.
        MainActivity page = (MainActivity) shadowOf(webView).getJavascriptInterface("android");

        page.SendControlCommand("cmd-get-sn");
        idle(1);
        // The SN comes back by loading a javascript: URL that calls the page's receiveAction.
        assertEquals("javascript:receiveAction('" + SN + "')", webView.getUrl());
        assertEquals(Color.BLACK, colorOf(activity, "cmd-get-sn"));
        assertTrue(logs(activity, "当前网址："));

        page.SendControlCommand("cmd-log-off");
        idle(1);
        assertEquals(View.GONE, logPanel(activity).getVisibility());
        page.SendControlCommand("cmd-log-on");
        idle(1);
        assertEquals(View.VISIBLE, logPanel(activity).getVisibility());

        page.SendControlCommand("cmd-unknown");
        idle(1);
        assertEquals(Color.RED, colorOf(activity, "无效指令：cmd-unknown"));
    }
}
