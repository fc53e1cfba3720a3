/*
 * Checks where the splash screen sends each kind of user, and that the device id is stored on the
 * first launch and kept afterwards.
 */
package com.melnevik.onlineorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.storage.PreferenceStore;

public class SplashTest extends ServerTestBase {

    private String nextScreen() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it found; the loop waits because the splash
        // chooses its next screen only after the looper has run.
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    @Test
    public void newUserSeesTheIntroAndTheDeviceIdIsStoredOnce() {
        // The stored value is compared with the ANDROID_ID set here.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "first");
        assertEquals(AppDemo.class.getName(), nextScreen());
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        assertEquals("first", prefs.getImei());

        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "second");
        nextScreen();
        // A second launch with a different ANDROID_ID still leaves the first value stored.
        assertEquals("first", prefs.getImei());
    }

    @Test
    public void loggedInUserGoesToTheBranches() {
        // A login stored in preferences sends the splash to Branches instead of the intro.
        loggedIn(1, "09120000000", "Sara");
        assertEquals(Branches.class.getName(), nextScreen());
    }
}
