/*
 * Covers the intro pager (AppDemo), sign-in by phone on Login and the code check on
 * VerificationNumber, all against the test server. setUp stores a device id and records the body
 * of every request the app's queue finishes, so tests can check what was sent, or that nothing
 * was. Errors found on the device show on the phone field, while the server's errors arrive as
 * toasts with the texts in WRONG_NUMBER and WRONG_CODE. The countdown on VerificationNumber is
 * driven by moving the main looper's clock forward.
 */
package com.melnevik.onlineorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.melnevik.application.AppController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.storage.PreferenceStore;

/** The intro, sign-in by phone (Login) and the code check (VerificationNumber). */
public class LoginTest extends ServerTestBase {

    /**
     * The toast texts the server's replies produce for an unregistered number and for a wrong
     * code, compared whole.
     */
    static final String WRONG_NUMBER = "این شماره هنوز ثبت نام نکرده است", WRONG_CODE = "کد وارد شده اشتباه است";

    /** The bodies of the requests the app sent, in order. */
    final List<String> sent = new ArrayList<>();
    /**
     * Built on the application context in setUp, so it reads and writes the same preferences the
     * screens do.
     */
    PreferenceStore prefs;

    @Before
    public void setUp() {
        prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        // The login and resend requests must carry this value as imei_code.
        prefs.setImei("device-1");
        // The listener runs after each request finishes, so bodies are stored in finish order;
        // getBody declares a checked exception, which is rethrown as an AssertionError.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> {
            try {
                sent.add(new String(request.getBody(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A button of the intro's last page, the one whose buttons show. */
    static View lastPageButton(AppDemo demo, int id) {
        ViewPager pager = demo.findViewById(R.id.pager_introduction);
        // Page 3 is the last of the four; it is set without a smooth scroll, and the looper is
        // idled so the page settles.
        pager.setCurrentItem(3, false);
        shadowOf(getMainLooper()).idle();
        // Several attached pages share the same view ids, so the visible button is the one on the
        // last page.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(id);
            if (button.getVisibility() == View.VISIBLE) return button;
        }
        throw new AssertionError("no buttons on the last page");
    }

    static String opened(Activity from) {
        // Returns the class name of the next activity started from that screen.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newUserSignsInFromTheIntroAndTheIntroCloses() throws Exception {
        register("Sara", "09121110001");
        AppDemo demo = start(AppDemo.class, null);
        lastPageButton(demo, R.id.btnLogin).performClick();
        Login login = (Login) next(demo);
        ((EditText) login.findViewById(R.id.txtCellphone)).setText("09121110001");
        login.findViewById(R.id.btnLogin).performClick();
        // Login finishes once the server replies, and its first request carries the device id.
        waitFor(login::isFinishing);
        assertTrue(sent.get(0).contains("imei_code=device-1"));
        assertEquals("Sara", prefs.getUsername());
        // The stored user id equals the server's ID for that mobile number.
        assertEquals(server.rows("users").stream().filter(u -> u.get("mobile").equals("09121110001")).findFirst().get().get("ID"),
                String.valueOf(prefs.getUserId()));

        VerificationNumber check = (VerificationNumber) next(login);
        assertSame(check, AppController.getCurrentActivity());
        ((EditText) check.findViewById(R.id.txtCode)).setText(server.lastCode("09121110001"));
        check.findViewById(R.id.btnRegister).performClick();
        waitFor(check::isFinishing);
        assertEquals(Branches.class.getName(), opened(check));
        assertTrue(prefs.isLoggedIn());
        // A completed sign-in also finishes the intro that started it.
        assertTrue(demo.isFinishing());
    }

    @Test
    public void introHasADotPerPageAndItsOtherButtonsOpenTheWizardAndTheBranches() {
        AppDemo demo = start(AppDemo.class, null);
        assertSame(demo, AppDemo.getInstance());
        LinearLayout dots = demo.findViewById(R.id.viewPagerCountDots);
        // One dot for each of the four pages; after moving to the last page, dot 3 shows as
        // selected and dot 0 as not selected.
        assertEquals(4, dots.getChildCount());
        lastPageButton(demo, R.id.btnRegisterUser).performClick();
        assertEquals(RegisterWizard.class.getName(), opened(demo));
        assertEquals(R.drawable.selecteditem_dot, shadowOf(((ImageView) dots.getChildAt(3)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.nonselecteditem_dot, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        lastPageButton(demo, R.id.btnContinue).performClick();
        assertEquals(Branches.class.getName(), opened(demo));
    }

    @Test
    public void aBadNumberShowsItsErrorAndSendsNothingAndAnUnknownOneShowsTheServersError() {
        Login login = start(Login.class, null);
        EditText phone = login.findViewById(R.id.txtCellphone);
        // An empty number gets the missing-number error, while ten digits or a number with letters
        // get the incorrect-number error.
        String[][] cases = {{"", login.getString(R.string.inputErrorCellphone)},
                {"0912111000", login.getString(R.string.inputErrorIncorrectCellphone)},
                {"0912abc0000", login.getString(R.string.inputErrorIncorrectCellphone)}};
        for (String[] c : cases) {
            phone.setText(c[0]);
            login.findViewById(R.id.btnLogin).performClick();
            assertEquals(c[1], String.valueOf(phone.getError()));
        }
        // the toolbar's item does the same
        phone.setText("0912");
        // The error is cleared first so the assertion sees one that the toolbar item set again.
        phone.setError(null);
        login.findViewById(R.id.action_register).performClick();
        assertEquals(cases[1][1], String.valueOf(phone.getError()));

        ConnectivityManager net = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        // With no network a CheckInternet toast appears, and after idling no request has finished.
        shadowOf(net).setActiveNetworkInfo(null);
        phone.setText("09129999999");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.CheckInternet), ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idle();
        assertTrue(sent.isEmpty());

        shadowOf(net).setActiveNetworkInfo(online);
        // With the network back, an unregistered number gets the server's error toast, and Login
        // neither finishes nor starts another screen.
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> WRONG_NUMBER.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theCodeWantsFourDigitsAndAWrongOneShowsTheServersError() throws Exception {
        register("Reza", "09121110002");
        prefs.setMobile("09121110002");
        VerificationNumber check = start(VerificationNumber.class, null);
        EditText code = check.findViewById(R.id.txtCode);
        View ok = check.findViewById(R.id.btnRegister);
        // The button is enabled only at exactly four digits, so three and five both leave it
        // disabled.
        for (String digits : new String[]{"123", "12345"}) {
            code.setText(digits);
            assertFalse(ok.isEnabled());
        }
        // "0000" has four digits but is not the issued code, so the server rejects it.
        code.setText("0000");
        assertTrue(ok.isEnabled());
        ok.performClick();
        waitFor(() -> WRONG_CODE.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(check.isFinishing());
        assertFalse(prefs.isLoggedIn());
    }

    @Test
    public void afterTheCountdownTheCodeIsResentAndTheNumberCanBeChanged() throws Exception {
        register("Mina", "09121110003");
        prefs.setMobile("09121110003");
        VerificationNumber check = start(VerificationNumber.class, null);
        View resend = check.findViewById(R.id.btnResendCode), change = check.findViewById(R.id.btnChangeNumber);
        // After 30 seconds the countdown is still running: Back does not close the screen and both
        // buttons stay disabled.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        check.onBackPressed();
        assertFalse(check.isFinishing());
        assertFalse(resend.isEnabled() || change.isEnabled());

        // At 61 seconds in total both buttons are enabled, so the countdown ends between 30 and 61
        // seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(resend.isEnabled() && change.isEnabled());
        resend.performClick();
        // Resending starts the countdown again, which disables both buttons.
        assertFalse(resend.isEnabled() || change.isEnabled());
        waitFor(() -> check.getString(R.string.ResendCodeSuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sent.get(0).contains("imei_code=device-1"));

        // After a further full countdown, Change number opens Login with the stored mobile already
        // filled in.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        change.performClick();
        Login login = (Login) next(check);
        assertEquals("09121110003", ((EditText) login.findViewById(R.id.txtCellphone)).getText().toString());
    }
}
