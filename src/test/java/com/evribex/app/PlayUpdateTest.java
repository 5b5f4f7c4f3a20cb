/*
 * Drives the plugin's startPlayUpdate through WebLayer against Play Core's FakeAppUpdateManager,
 * which fakePlay injects by reflection into the plugin's private updates field. Without that
 * injection, nothing starts. The last test registers event listeners first, lets the plugin build
 * its install listener, and then moves that listener onto the fake. This lets the fake's download
 * progress reach the web layer as an updateDownloaded event.
 */
package com.evribex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlayUpdateTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Puts Play's fake manager where startPlayUpdate keeps its lazily made one, with the plugin's
     * install listener, if one was made, registered on it.
     */
    private FakeAppUpdateManager fakePlay() throws Exception {
        FakeAppUpdateManager fake = new FakeAppUpdateManager(activity);
        Object plugin = activity.getBridge().getPlugin("Club80Native").getInstance();
        // Reflection ties these tests to the field names updates and installListener. Renaming
        // either field makes getDeclaredField throw NoSuchFieldException.
        Field updates = Club80NativePlugin.class.getDeclaredField("updates");
        updates.setAccessible(true);
        updates.set(plugin, fake);
        Field listener = Club80NativePlugin.class.getDeclaredField("installListener");
        listener.setAccessible(true);
        // The install listener may still be null, and then the fake gets no listener registered.
        if (listener.get(plugin) != null) fake.registerListener((InstallStateUpdatedListener) listener.get(plugin));
        return fake;
    }

    private static boolean started(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // Fails unless the call succeeded, then returns the data's started flag, which is false
        // when no flow began.
        return answer.getJSONObject("data").getBoolean("started");
    }

    @Test
    public void withoutPlayNothingStarts() throws Exception {
        assertFalse(started(WebLayer.call(activity, "startPlayUpdate", "{}")));
    }

    @Test
    public void availableUpdateStartsTheRequestedFlow() throws Exception {
        FakeAppUpdateManager play = fakePlay();
        play.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        assertTrue(started(WebLayer.call(activity, "startPlayUpdate", "{}")));
        assertTrue(play.isConfirmationDialogVisible());

        // A fresh fake replaces the first one, whose flexible dialog is still showing, so the
        // immediate flow starts from a clean state.
        play = fakePlay();
        play.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
        assertTrue(started(WebLayer.call(activity, "startPlayUpdate", "{\"immediate\":true}")));
        assertTrue(play.isImmediateFlowVisible());
    }

    @Test
    public void disallowedOrMissingUpdateDoesNotStart() throws Exception {
        FakeAppUpdateManager play = fakePlay();
        play.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        // A flexible-only update does not start when immediate is asked for, and a missing update
        // starts nothing; both calls still answer with success.
        assertFalse(started(WebLayer.call(activity, "startPlayUpdate", "{\"immediate\":true}")));

        play.setUpdateNotAvailable();
        assertFalse(started(WebLayer.call(activity, "startPlayUpdate", "{}")));
    }

    @Test
    public void downloadedUpdateIsReportedAndInstalled() throws Exception {
        String resume = WebLayer.post(activity, "addListener", "{\"eventName\":\"resume\"}");
        // Both listener calls stay registered, and their callback ids later receive the events.
        // WebLayer.answer takes each answer only once.
        String downloaded = WebLayer.post(activity, "addListener", "{\"eventName\":\"updateDownloaded\"}");
        // The real manager and its install listener are made first, then Play's fake stands in.
        WebLayer.call(activity, "startPlayUpdate", "{}");
        FakeAppUpdateManager play = fakePlay();
        play.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        WebLayer.call(activity, "startPlayUpdate", "{}");
        // The fake reports each install state to the registered listener, and the downloaded state
        // must reach the web layer.
        play.userAcceptsUpdate();
        play.downloadStarts();
        play.downloadCompletes();
        assertTrue(WebLayer.answer(downloaded).getBoolean("success"));

        controller.pause().resume();
        assertTrue(WebLayer.answer(resume).getBoolean("success"));

        // With the update downloaded, another call counts as started, and the fake shows its
        // install splash, which it does once completeUpdate is called.
        assertTrue(started(WebLayer.call(activity, "startPlayUpdate", "{}")));
        assertTrue(play.isInstallSplashScreenVisible());
    }
}
