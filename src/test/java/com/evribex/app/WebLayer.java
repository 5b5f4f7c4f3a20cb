/*
 * Plays the web layer in tests: posts a plugin call to the bridge's "androidBridge" interface as
 * native-bridge.js does and waits for the answer the bridge sends back to the WebView.
 */
package com.evribex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class WebLayer {
    private static int callbacks;

    private WebLayer() {
    }

    /** Sends the call and returns the bridge's answer: success, and data or error. */
    static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        String callbackId = post(activity, method, options);
        return answer(callbackId);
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
        // The bridge runs calls in turn on its plugin thread; this waits until it has run this one.
        CountDownLatch ran = new CountDownLatch(1);
        activity.getBridge().execute(ran::countDown);
        ran.await(5, TimeUnit.SECONDS);
        return callbackId;
    }

    /** Waits for the first answer to callbackId, evaluated in the WebView, that is not yet taken. */
    static JSONObject answer(String callbackId) throws Exception {
        for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (Scripts.EVALUATED) {
                for (String js : Scripts.EVALUATED) {
                    if (js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                        Scripts.EVALUATED.remove(js);
                        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                    }
                }
            }
            Thread.sleep(5);
        }
        fail("no answer to " + callbackId);
        return null;
    }

    /** Keeps every script the bridge evaluates, so that no answer is missed; set in robolectric.properties. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        static final List<String> EVALUATED = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (EVALUATED) {
                EVALUATED.add(script);
            }
            super.evaluateJavascript(script, callback);
        }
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
