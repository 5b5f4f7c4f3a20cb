/*
 * Exercises the Club80Native plugin methods by sending each call through WebLayer to a freshly set
 * up MainActivity and reading the success flag and data of the bridge's answer. Robolectric
 * shadows supply the notification manager, package manager and the record of started activities.
 * Session calls go through real SharedPreferences and the keystore provider that HostApplication
 * installs.
 */
package com.evribex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Club80NativePluginTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fails the test unless the call succeeded, then returns the answer's data object, or null if
     * it has none.
     */
    private JSONObject data(String method, String options) throws Exception {
        JSONObject answer = WebLayer.call(activity, method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    /**
     * True when the bridge answered with success false; the error text is not checked.
     */
    private boolean rejects(String method, String options) throws Exception {
        return !WebLayer.call(activity, method, options).getBoolean("success");
    }

    @Test
    public void getInfoGivesVersionNameAndCode() throws Exception {
        JSONObject info = data("getInfo", "{}");
        assertEquals("1.0.0", info.getString("version"));
        assertEquals(1, info.getLong("buildNumber"));
    }

    @Test
    public void notificationPermissionFollowsManager() throws Exception {
        assertTrue(data("getNotificationPermission", "{}").getBoolean("enabled"));
        // The enabled flag follows the manager's notifications-enabled state as the shadow reports
        // it.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(data("getNotificationPermission", "{}").getBoolean("enabled"));
    }

    /**
     * Registers a settings activity for an intent equal to the given one so that it resolves. With
     * checkActivities on, starting an intent that resolves nowhere throws instead of being
     * recorded.
     */
    private void handles(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = intent.getAction();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void notificationSettingsFallBackToAppDetails() throws Exception {
        shadowOf(activity.getApplication()).checkActivities(true);
        // With no settings screen resolvable, the call fails rather than starting anything.
        assertTrue(rejects("openNotificationSettings", "{}"));

        // When only the app details screen resolves, the plugin falls back to it and points it at
        // this package with a package: URI.
        handles(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.evribex.app")));
        data("openNotificationSettings", "{}");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.evribex.app"), details.getData());

        // Once the notification settings screen also resolves, it is chosen first, with the
        // package passed as EXTRA_APP_PACKAGE.
        handles(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS));
        data("openNotificationSettings", "{}");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.evribex.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void sessionRoundTripsEncrypted() throws Exception {
        data("writeSession", "{\"value\":\"token-42\"}");
        String stored = activity.getSharedPreferences("club80_secure_session", Context.MODE_PRIVATE)
            .getString("session", "");
        // The stored value has two colon-separated parts and never contains the plaintext, yet
        // reading it back gives the original value.
        assertEquals(2, stored.split(":").length);
        assertFalse(stored.contains("token-42"));
        assertEquals("token-42", data("readSession", "{}").getString("value"));

        data("clearSession", "{}");
        // After clearSession the value reads as JSON null rather than being left out.
        assertTrue(data("readSession", "{}").isNull("value"));
    }

    @Test
    public void sessionRejectsMissingOrOverlongValue() throws Exception {
        assertTrue(rejects("writeSession", "{}"));
        // A value of 64 * 1024 = 65536 characters is accepted; one character more, or no value at
        // all, is rejected.
        assertTrue(rejects("writeSession", new JSONObject().put("value", "x".repeat(64 * 1024 + 1)).toString()));
        data("writeSession", new JSONObject().put("value", "x".repeat(64 * 1024)).toString());
    }

    @Test
    public void tamperedSessionReadsNullAndIsWiped() throws Exception {
        data("writeSession", "{\"value\":\"token-42\"}");
        SharedPreferences prefs = activity.getSharedPreferences("club80_secure_session", Context.MODE_PRIVATE);
        String[] parts = prefs.getString("session", "").split(":");
        // Replaces the third-from-last character of the second part with 'A', or with 'B' if it
        // was 'A'. The length and the last two characters stay the same, so the stored text keeps
        // its shape while its content changes.
        char last = parts[1].charAt(parts[1].length() - 3);
        prefs.edit().putString("session", parts[0] + ":" + parts[1].substring(0, parts[1].length() - 3)
            + (last == 'A' ? 'B' : 'A') + parts[1].substring(parts[1].length() - 2)).commit();

        // A changed value reads as null and the preference is removed; a value with no colon is
        // treated the same way.
        assertTrue(data("readSession", "{}").isNull("value"));
        assertFalse(prefs.contains("session"));
        prefs.edit().putString("session", "no-colon").commit();
        assertTrue(data("readSession", "{}").isNull("value"));
        assertFalse(prefs.contains("session"));
    }

    @Test
    public void openWebAppViewsInstallPage() throws Exception {
        data("openWebApp", "{}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The install page lives on the same host as the customer portal and opens as a browsable
        // VIEW intent.
        assertEquals("https://app.portal.example/install", intent.getDataString());
    }

    @Test
    public void openUpdateAllowsOnlyEachChannelsUrls() throws Exception {
        String[][] allowed = {
            {"DIRECT", "https://downloads.example/club80.apk"},
            {"GOOGLE_PLAY", "https://play.google.com/store/apps/details?id=com.evribex.app"},
            {"BAZAAR", "https://cafebazaar.ir/app/com.evribex.app"},
            {"MYKET", "https://myket.ir/app/com.evribex.app"},
        };
        for (String[] c : allowed) {
            data("openUpdate", new JSONObject().put("channel", c[0]).put("url", c[1]).toString());
            assertEquals(c[1], shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // Each channel accepts only its own URLs. A DIRECT link must be https on the default port,
        // with no user info and no fragment. A store link must name this package. Another
        // channel's store URL, an unknown channel and a missing url all fail.
        String[][] rejected = {
            {"DIRECT", "http://downloads.example/club80.apk"},
            {"DIRECT", "https://downloads.example:8443/club80.apk"},
            {"DIRECT", "https://user@downloads.example/club80.apk"},
            {"DIRECT", "https://downloads.example/club80.apk#x"},
            {"GOOGLE_PLAY", "https://play.google.com/store/apps/details?id=com.other.app"},
            {"MYKET", "https://cafebazaar.ir/app/com.evribex.app"},
            {"OTHER", "https://downloads.example/club80.apk"},
        };
        for (String[] c : rejected) {
            assertTrue(c[1], rejects("openUpdate", new JSONObject().put("channel", c[0]).put("url", c[1]).toString()));
        }
        assertTrue(rejects("openUpdate", "{\"channel\":\"DIRECT\"}"));
        // The first loop took each accepted call's intent, so an empty queue here shows that no
        // rejected call started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void exitAppFinishes() throws Exception {
        data("exitApp", "{}");
        assertTrue(activity.isFinishing());
    }
}
