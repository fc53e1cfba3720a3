/*
 * Launches the app the way the launcher does, waits until the splash has started another screen,
 * then prints that screen's class name and title. It asserts nothing beyond a screen being
 * started.
 */
package com.melnevik.onlineorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: Robolectric starts the application class and the launcher activity as the
 * manifest names them, against the shop's server stand-in, and this prints the screen that the splash opens.
 */
public class StartApp extends ServerTestBase {

    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(classOf(launcher), launcher);
        // peek leaves the intent in place, so next() can still take it and build the screen.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity screen = next(splash);
        System.out.println("Showing: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
    }
}
