/*
 * The application Robolectric starts the app in: it sets up the device services that Robolectric
 * lacks (the AndroidKeyStore stand-in from stubs/ and an installed WebView package) before any
 * activity is created.
 */
package com.evribex.app;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

import java.security.Security;

import stubs.AndroidKeyStoreProvider;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Security.addProvider(new AndroidKeyStoreProvider());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }
}
