/*
 * Tests the profile screen against the test server: loading the user, editing the telephone and
 * the name in a dialog, refusing bad input, and retrying after a failed call. signIn registers and
 * logs in a fresh user through the API; openEdit clicks an edit control and returns the newest
 * dialog, and confirm types a value into it and presses confirm. laidOut and the text helpers are
 * package-visible statics.
 */
package com.melnevik.onlineorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.storage.AppConstants;
import app.storage.PreferenceStore;

public class ProfileTest extends ServerTestBase {

    /**
     * Counter behind each signIn's mobile number, so every test signs in with a new number.
     */
    private static final AtomicInteger users = new AtomicInteger();

    /** Registers a new user through the server's API, signs in with the code it "sent", and stores the login. */
    static int signIn(String name) throws Exception {
        // The first user gets "09151400001".
        String mobile = String.format("0915140%04d", users.incrementAndGet());
        int id = post("/v3/register/new", "name", name, "mobile", mobile, "telephone", "01333334444").getInt("users_ID");
        // Logs in with the code the server recorded for this mobile and expects error "0".
        assertEquals("0", post("/v2/login", "mobile", mobile, "register_code", server.lastCode(mobile)).getString("error"));
        loggedIn(id, mobile, name);
        return id;
    }

    /** Lays a list out as a screen would draw it, so its rows exist as views. */
    static <T extends View> T laidOut(T view) {
        // Exact 480x1600 measure and layout so a list binds its rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
        return view;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        // Looks through the whole window, the decor view, so any view in the activity is found.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static Dialog openEdit(Profile profile, int button) {
        // Either the edit button or the value's own text view opens the dialog; the tests use
        // both.
        profile.findViewById(button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void confirm(Dialog dialog, String value) {
        ((EditText) dialog.findViewById(R.id.txtValue)).setText(value);
        dialog.findViewById(R.id.btnConfirm).performClick();
    }

    @Test
    public void showsTheServersProfileAndEditsReachTheServer() throws Exception {
        int id = signIn("Sara");
        Profile profile = start(Profile.class, null);
        waitFor(() -> text(profile, R.id.txtName).equals("Sara"));
        assertTrue(text(profile, R.id.txtCellphone).startsWith("0915140"));
        assertEquals("01333334444", text(profile, R.id.txtTel));

        Dialog tel = openEdit(profile, R.id.btnEditTel);
        confirm(tel, "01344445555");
        // The dialog closes after the server accepts; the users row then has the new telephone and
        // the name unchanged.
        waitFor(() -> !tel.isShowing());
        assertEquals("01344445555", text(profile, R.id.txtTel));
        Map<String, String> user = server.rows("users").stream().filter(u -> u.get("ID").equals(String.valueOf(id))).findFirst().get();
        assertEquals("01344445555", user.get("telephone"));
        assertEquals("Sara", user.get("name"));

        // Cleared first so the check below proves the name edit set it.
        AppConstants.branchesNameChanged = false;
        Dialog name = openEdit(profile, R.id.txtName);
        confirm(name, "Sara Karimi");
        waitFor(() -> !name.isShowing());
        assertEquals("Sara Karimi", new PreferenceStore(RuntimeEnvironment.getApplication()).getUsername());
        assertTrue("the side menus are told to show the new name", AppConstants.branchesNameChanged && AppConstants.foodsMenuNameChanged);

        profile.findViewById(R.id.btnEditAddress).performClick();
        assertEquals(Addresses.class, classOf(shadowOf(profile).getNextStartedActivity()));
        profile.findViewById(R.id.btnOrderHistory).performClick();
        assertEquals(OrderHistory.class, classOf(shadowOf(profile).getNextStartedActivity()));
    }

    @Test
    public void wrongValuesAreRefusedInTheDialog() throws Exception {
        signIn("Reza");
        Profile profile = start(Profile.class, null);
        waitFor(() -> text(profile, R.id.txtName).equals("Reza"));

        Dialog tel = openEdit(profile, R.id.txtTelText);
        EditText value = tel.findViewById(R.id.txtValue);
        // "13344" gets the wrong-telephone error and an empty value gets a different,
        // missing-telephone error; the dialog stays open throughout.
        confirm(tel, "13344");
        assertEquals(profile.getString(R.string.inputErrorIncorrectTel), value.getError().toString());
        confirm(tel, "");
        assertEquals(profile.getString(R.string.inputErrorTel), value.getError().toString());
        assertTrue(tel.isShowing());

        Dialog name = openEdit(profile, R.id.btnEditName);
        confirm(name, "");
        assertEquals(profile.getString(R.string.inputErrorName), ((EditText) name.findViewById(R.id.txtValue)).getError().toString());
        // The name dialog is still the latest dialog, so the empty name opened nothing further.
        assertEquals("nothing was sent", name, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFailedCallShowsTheRetryBlockAndTheRetryCallsAgain() throws Exception {
        signIn("Nima");
        // Port 1 on loopback makes the first load fail; finally restores the test server's URL
        // before Retry even if the wait fails.
        System.setProperty("server.url", "http://127.0.0.1:1");
        Profile profile;
        try {
            profile = start(Profile.class, null);
            waitFor(() -> profile.findViewById(R.id.ccts_btnRetry).isShown());
            assertEquals(View.GONE, profile.findViewById(R.id.myScrollview).getVisibility());
        } finally {
            System.setProperty("server.url", server.url());
        }
        profile.findViewById(R.id.ccts_btnRetry).performClick();
        waitFor(() -> text(profile, R.id.txtName).equals("Nima"));
        // After a successful retry the block holding the retry button is hidden and the profile
        // scroll view shows.
        assertEquals(View.GONE, ((View) profile.findViewById(R.id.ccts_btnRetry).getParent()).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.myScrollview).getVisibility());
    }
}
