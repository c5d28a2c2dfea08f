/*
 * Builds its single X5 WebView in code as the whole content view, which is why tests find it as
 * child 0 of android.R.id.content. HostUrl is read once, at creation.
 */
package com.ixmevo.autobrowser.tencentx5;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.ixmevo.autobrowser.MainActivity;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * X5 内核浏览器页面：整屏显示服务器页面 MainActivity.HostUrl
 */
public class BrowserActivity extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain client keeps followed links inside this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(MainActivity.HostUrl);
    }
}
