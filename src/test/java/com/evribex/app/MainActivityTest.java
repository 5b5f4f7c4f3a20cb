package com.evribex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithPluginBackgroundAndBundledPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The splash screen handed over to the post-splash theme.
        assertEquals(R.style.AppTheme_NoActionBar, activity.getThemeResId());
        assertNotNull(activity.getBridge().getPlugin("Club80Native"));
        // The window background is a plain color equal to the launcher icon background.
        assertEquals(activity.getColor(R.color.ic_launcher_background),
            ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());

        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // The bridge's local server answers a main-frame GET of the root with the bundled page,
        // which is read here in full as UTF-8.
        WebResourceResponse page = activity.getBridge().getLocalServer()
            .shouldInterceptRequest(WebLayer.request("https://localhost/", "GET", true));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        page.getData().transferTo(body);
        assertTrue(body.toString("UTF-8").contains("<title>Club80</title>"));
    }

    @Test
    public void backReachesWebLayerAsDocumentEvent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.getOnBackPressedDispatcher().onBackPressed();
        // The back event reaches the page as script that is evaluated only after the main looper
        // runs, so the looper is idled before the last script is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("window.Capacitor.triggerEvent(\"backbutton\", \"document\")",
            shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void resumeCancelsNotifications() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager manager = controller.get().getSystemService(NotificationManager.class);
        // A notification posted before the pause, id 7 on channel "updates", must be gone after
        // resume.
        manager.notify(7, new Notification.Builder(controller.get(), "updates").build());

        // Pausing and then resuming runs onResume again, and that is where the notifications get
        // cancelled.
        controller.pause().resume();

        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
