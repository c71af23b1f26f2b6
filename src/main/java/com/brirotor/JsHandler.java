/*
 * Connects page JavaScript to the WebView: an instance is exposed to the page, and its methods run
 * script in that WebView by loading javascript: URLs. Only initVideo is annotated, so it is the
 * one page scripts can call, and it switches to the UI thread before calling playVideo.
 */
package com.brirotor;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class JsHandler {
    Activity activity;
    WebView webView;
    String TAG = "JsHandler";

    public JsHandler(Activity _activity, WebView _webView) {
        activity = _activity;
        webView = _webView;
    }

    @JavascriptInterface
    public void initVideo() {
        // the bridge calls in on its own thread; the WebView takes calls on the UI thread only
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:playVideo()");
            }
        });
    }
    /**
     * Calls loadUrl on the caller's thread, so it must be invoked from the UI thread.
     */
    public void initAudio() {
        webView.loadUrl("javascript:playAudio()");
    }
    public void javaFnCall(String jsString) {
        String webUrl;
        // quote the message so it is passed to the page as a plain string literal
        webUrl = "javascript:diplayJavaMsg(" + JSONObject.quote(jsString) + ")";
        // Skipped while the activity is finishing.
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(webUrl);
                }
            });
        }
    }
}
