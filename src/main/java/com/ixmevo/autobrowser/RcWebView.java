/*
 * A WebView inflated from a layout with JavaScript turned on; any reported load error swaps the
 * page for the inline FAIL_PAGE. The context it is inflated with becomes the page's "android"
 * object, so it must be the MainActivity for page commands to reach it.
 */
package com.ixmevo.autobrowser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 首页的浏览器控件：页面加载失败时显示失败页（MainActivity 的定时检测据其标题重新连接），
 * 并把所在的 MainActivity 注册为页面可调用的 "android" 对象
 */
public class RcWebView extends WebView {

    /**
     * Other code compares the page against this exact string to detect the failed state, so
     * changing the text means changing that check.
     */
    public static final String FAIL_PAGE = "data:text/html; charset=utf-8,页面加载失败，请检查网络后，稍后重试！";

    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    public RcWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.loadUrl(FAIL_PAGE);
            }
        });
        addJavascriptInterface(context, "android");
    }
}
