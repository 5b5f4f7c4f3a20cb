/*
 * Starts the app as Robolectric starts an activity and prints what came up:
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.evribex.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity up, bridge serving " + activity.getBridge().getAppUrl());
        System.out.println("Club80Native registered: " + (activity.getBridge().getPlugin("Club80Native") != null));
    }
}
