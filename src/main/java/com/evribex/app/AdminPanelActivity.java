/*
 * Opens a web admin panel in a WebView once the launch extras check out, by auto-posting a
 * one-time code from a locally built page to the panel origin. The WebViewClient keeps main-frame
 * navigation on the panel origin, and it closes the activity when the page does a GET to the
 * customer origin's /home. Back presses ask AdminPanelHistory for the nearest earlier panel page
 * and finish when there is none.
 */
package com.evribex.app;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

public class AdminPanelActivity extends AppCompatActivity {

    private WebView webView;

    /**
     * Each origin must be a bare https scheme plus host with an optional port, with no path or
     * trailing slash. The code must be exactly 43 letters, digits, underscores or hyphens, so it
     * cannot hold quotes or angle brackets when it is spliced into the HTML form below.
     */
    static boolean isValidLaunch(String origin, String code, String customerOrigin) {
        return isHttpsOrigin(origin)
                && isHttpsOrigin(customerOrigin)
                && code != null
                && code.matches("[A-Za-z0-9_-]{43}");
    }

    private static boolean isHttpsOrigin(String url) {
        return url != null && url.matches(
                "https://[a-zA-Z0-9.-]+(:[0-9]{1,5})?");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String origin = getIntent().getStringExtra("origin");
        String code = getIntent().getStringExtra("code");
        String customerOrigin = getIntent().getStringExtra("customerOrigin");
        // The code is removed right after it is read, so later getIntent() calls on this activity
        // no longer carry it.
        getIntent().removeExtra("code");
        if (!isValidLaunch(origin, code, customerOrigin)) {
            finish();
            return;
        }

        webView = new WebView(this);
        // This keeps the WebView out of the view hierarchy's saved instance state.
        webView.setSaveEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView wv, WebResourceRequest request) {
                // Subframe loads pass through unchecked; only top-level navigations are filtered.
                if (!request.isForMainFrame()) return false;
                Uri target = request.getUrl();
                if (AdminPanelHistory.isCustomerReturn(
                        customerOrigin, target.toString(), request.getMethod())) {
                    finish();
                    return true;
                }
                // Block top-level navigation away from the panel origin.
                String targetOrigin = target.getScheme() + "://"
                        + target.getEncodedAuthority();
                return !origin.equals(targetOrigin);
            }
        });

        setContentView(webView);
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebBackForwardList list = webView.copyBackForwardList();
                int delta = AdminPanelHistory.previousPageOffset(origin,
                        list.getCurrentIndex(), index -> {
                            WebHistoryItem item = list.getItemAtIndex(index);
                            return item == null ? null : item.getUrl();
                        });
                // An offset of 0 means no earlier panel page exists, so the activity closes
                // instead of going back to the local handoff page.
                if (delta == 0) {
                    finish();
                    return;
                }
                webView.goBackOrForward(delta);
            }
        });

        // Auto-submitting form that posts the one-time code to the panel.
        String html = "<!doctype html><meta charset=\"utf-8\">"
                + "<form method=\"post\" action=\"" + origin
                + "/api/v1/auth/admin-handoff/receive\">"
                + "<input type=\"hidden\" name=\"code\" value=\"" + code + "\">"
                + "</form><script>document.forms[0].submit()</script>";
        webView.loadDataWithBaseURL("https://localhost", html, "text/html",
                "UTF-8", null);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is detached by swapping in an empty layout before destroy(). The null
            // check covers the early finish in onCreate, where no WebView was created.
            setContentView(new FrameLayout(this));
            webView.destroy();
        }
        super.onDestroy();
    }
}
