/*
 * Shares one server among all screen tests, starting it once per JVM and publishing its address in
 * the server.url system property, and resets the app's static state before each test. Tests start
 * a screen with start, follow a started screen with next, and call waitFor to pump the main looper
 * until the network answers have landed. post, register and loggedIn set up data and a login
 * directly over HTTP and through preferences, without going through the screens.
 */
package com.melnevik.onlineorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import app.model.NotificationCard;
import app.storage.AppConstants;
import app.storage.PreferenceStore;
import server.ShopServer;

/**
 * Runs the app's screens against the shop's server stand-in, reached through the server.url setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    /**
     * Static, so every test class sees the same server and the data earlier classes left on it; it
     * stays null until the first class runs.
     */
    protected static ShopServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // @BeforeClass runs once per test class, so this check lets only the first class start the
        // server and later classes reuse it.
        if (server == null) {
            // The address is not fixed here; it is read back from url() once the server has
            // started.
            server = ShopServer.start(0);
            // This must be set before any activity is built, so the app finds the server's address
            // when it reads the property.
            System.setProperty("server.url", server.url());
        }
    }

    /**
     * Android creates the manifest's providers when the process starts; Robolectric leaves that to the test, and
     * keeps the app's static state (the bag, the branch, the lists) from the test before.
     */
    @Before
    public void startProcess() {
        // Firebase is set up before any screen is created, as it would be when a real process
        // starts.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        AppConstants.bagItems.clear();
        AppConstants.reorderItems.clear();
        AppConstants.branches.clear();
        AppConstants.discounts.clear();
        // The current branch is replaced with an empty card rather than null, so code that reads
        // it never gets a null.
        AppConstants.currentBranch = new NotificationCard();
    }

    /** Lets the main looper run until the condition holds, as the network's answers arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        // Allows 15 seconds in total; once that passes, the assertion fails the test with "timed
        // out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks already posted to the main thread, then sleeps briefly so background
            // network threads can post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is rethrown as unchecked, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
        // One final idle runs whatever the last arrival posted. It also drains the looper when the
        // condition already holds on the first check, so waitFor(() -> true) works as a plain "run
        // pending tasks".
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are ready when
        // the caller gets it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity the given one started last, created and resumed. */
    protected static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with a clear message instead of a NullPointerException on the next line.
        assertTrue("no screen was started", intent != null);
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    protected static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The class is taken from the intent's component name, so an intent without a
            // component fails here with a NullPointerException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing class becomes an AssertionError, so the test fails rather than erroring
            // out.
            throw new AssertionError(e);
        }
    }

    /** Posts a form to the server as the app would, for what a test only prepares; returns result[0]. */
    protected static JSONObject post(String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        // pairs alternate name and value and must come in an even count; only the values are
        // URL-encoded. For example, ("name", "Ali", "mobile", "0912") becomes
        // name=Ali&mobile=0912.
        for (int i = 0; i < pairs.length; i += 2)
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        HttpURLConnection http = (HttpURLConnection) new URL(server.url() + path).openConnection();
        // Turning output on makes HttpURLConnection send the body, which makes the request a POST.
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reads the whole answer as UTF-8 JSON and returns the first object in its "result" array;
        // an empty array throws here.
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("result").getJSONObject(0);
    }

    /** Registers a user on the server, as the register wizard does; returns its id. */
    protected static int register(String name, String mobile) throws Exception {
        return post("/v3/register/new", "name", name, "mobile", mobile).getInt("users_ID");
    }

    /** Logs a user in as VerificationNumber stores it. */
    protected static PreferenceStore loggedIn(int userId, String mobile, String name) {
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        prefs.setUserId(userId);
        prefs.setMobile(mobile);
        prefs.setUsername(name);
        prefs.setLoggedIn(true);
        return prefs;
    }
}
