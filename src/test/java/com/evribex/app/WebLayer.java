/*
 * Plays the web layer in tests: posts a plugin call to the bridge's "androidBridge" interface as
 * native-bridge.js does and waits for the answer the bridge sends back to the WebView.
 */
package com.evribex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

final class WebLayer {
    private static int callbacks;

    private WebLayer() {
    }

    /** Sends the call and returns the bridge's answer: success, and data or error. */
    static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        String callbackId = post(activity, method, options);
        return answer(activity, callbackId);
    }

    static String post(MainActivity activity, String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        String callbackId = "cb" + ++callbacks;
        handler.postMessage(new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", "Club80Native")
            .put("methodName", method)
            .put("options", new JSONObject(options))
            .toString());
        return callbackId;
    }

    /** Waits for the next answer to callbackId evaluated in the WebView. */
    static JSONObject answer(MainActivity activity, String callbackId) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String previous = shadowOf(webView).getLastEvaluatedJavascript();
        for (long end = SystemClock.uptimeMillis() + 5000; SystemClock.uptimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js != previous && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(5);
        }
        fail("no answer to " + callbackId);
        return null;
    }

    static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
