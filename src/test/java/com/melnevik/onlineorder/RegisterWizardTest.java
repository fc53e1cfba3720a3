/*
 * Drives the registration wizard page by page against the test server. The pager runs from the
 * name page (3) through mobile (2) and telephone (1) down to the code page (0). field finds a
 * page's input through the fragment's "step" argument, or the code fragment; next types into it,
 * presses Next and idles the main looper; registers fills name, mobile and telephone and ticks the
 * terms. setUp stores a device id before each test.
 */
package com.melnevik.onlineorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.fragments.RegisterStepFragment;
import app.storage.PreferenceStore;

/** The registration wizard: name, mobile, telephone and terms, then the code, against the server. */
public class RegisterWizardTest extends ServerTestBase {

    /**
     * Pager indexes; Next lowers the index and Back raises it.
     */
    static final int TEL = 1, MOBILE = 2, NAME = 3, CODE = 0;

    PreferenceStore prefs;

    @Before
    public void setUp() {
        prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        prefs.setImei("device-2");
    }

    /** The input of the wizard's page (a step's field or the code field). */
    static EditText field(RegisterWizard wizard, int page) {
        for (Fragment f : wizard.getSupportFragmentManager().getFragments()) {
            // A RegisterStepFragment matches by its "step" argument; any other fragment counts as
            // the code page, and only when CODE is asked for. A page whose fragment is not built
            // yet throws AssertionError.
            if (f instanceof RegisterStepFragment ? f.requireArguments().getInt("step") == page : page == CODE)
                return f.requireView().findViewById(page == CODE ? R.id.txtCode : R.id.edInput);
        }
        throw new AssertionError("page " + page + " is not built");
    }

    static int page(RegisterWizard wizard) {
        return ((ViewPager) wizard.findViewById(R.id.stepViewpager)).getCurrentItem();
    }

    static void next(RegisterWizard wizard, int page, String text) {
        // A null text presses Next on the field as it stands, which the tests use for empty input.
        if (text != null) field(wizard, page).setText(text);
        wizard.findViewById(R.id.btnNext).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Fills name, mobile, telephone and terms and waits for the code page. */
    static void registers(RegisterWizard wizard, String name, String mobile) {
        next(wizard, NAME, name);
        next(wizard, MOBILE, mobile);
        ((CheckBox) wizard.findViewById(R.id.lawCheckBox)).setChecked(true);
        next(wizard, TEL, "02188887777");
    }

    @Test
    public void newUserRegistersFromTheIntroAndLandsOnTheBranchesLoggedIn() {
        AppDemo demo = start(AppDemo.class, null);
        LoginTest.lastPageButton(demo, R.id.btnRegisterUser).performClick();
        RegisterWizard wizard = (RegisterWizard) next(demo);
        registers(wizard, "Ali", "09121110010");
        // After the telephone step the wizard reaches the code page with resend shown, and the
        // name and mobile are already stored in preferences.
        waitFor(() -> page(wizard) == CODE);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.btnResendCode).getVisibility());
        assertEquals("Ali", prefs.getUsername());
        assertEquals("09121110010", prefs.getMobile());

        // "12" is refused as too short; "0000" reaches the server and gets the wrong-code toast;
        // only the code the server recorded logs in.
        next(wizard, CODE, "12");
        assertEquals(wizard.getString(R.string.EnterVerificationCode), ShadowToast.getTextOfLatestToast());
        next(wizard, CODE, "0000");
        waitFor(() -> LoginTest.WRONG_CODE.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.isLoggedIn());
        next(wizard, CODE, server.lastCode("09121110010"));
        waitFor(prefs::isLoggedIn);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) done.findViewById(R.id.txtRegisterDone)).getText().toString().startsWith("Ali "));
        done.findViewById(R.id.btnContinue).performClick();
        // Continue opens Branches and finishes both the wizard and the intro screen.
        assertEquals(Branches.class.getName(), LoginTest.opened(wizard));
        assertTrue(wizard.isFinishing() && demo.isFinishing());
    }

    @Test
    public void eachStepShowsItsErrorOnItsFieldAndDoesNotAdvance() {
        RegisterWizard wizard = start(RegisterWizard.class, null);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, field(wizard, NAME).getInputType());
        // Each refused step keeps the pager on its page and sets the error on that step's field.
        next(wizard, NAME, null);
        assertEquals(wizard.getString(R.string.inputErrorName), String.valueOf(field(wizard, NAME).getError()));
        assertEquals(NAME, page(wizard));

        next(wizard, NAME, "Ali");
        next(wizard, MOBILE, "0912111");
        assertEquals(wizard.getString(R.string.inputErrorIncorrectCellphone), String.valueOf(field(wizard, MOBILE).getError()));
        assertEquals(MOBILE, page(wizard));

        next(wizard, MOBILE, "09121110011");
        // With the terms still unticked, the terms toast comes before the telephone is checked.
        next(wizard, TEL, "0218");
        assertEquals(wizard.getString(R.string.please_accept_terms), ShadowToast.getTextOfLatestToast());
        ((CheckBox) wizard.findViewById(R.id.lawCheckBox)).setChecked(true);
        next(wizard, TEL, null);
        assertEquals(wizard.getString(R.string.inputErrorIncorrectTel), String.valueOf(field(wizard, TEL).getError()));
        assertEquals(TEL, page(wizard));

        wizard.findViewById(R.id.txtLaws).performClick();
        assertEquals(WebBrowser.class.getName(), LoginTest.opened(wizard));
    }

    @Test
    public void aKnownNumberOpensLoginAndTheWizardStartsAfreshFromThere() throws Exception {
        // A number already registered finishes the wizard with an already-registered toast and
        // opens Login; a wizard started from Login begins again at the empty name page.
        register("Sara", "09121110012");
        RegisterWizard wizard = start(RegisterWizard.class, null);
        registers(wizard, "Sara", "09121110012");
        waitFor(wizard::isFinishing);
        assertEquals(wizard.getString(R.string.alreadyLogin), ShadowToast.getTextOfLatestToast());
        Login login = (Login) next(wizard);

        login.findViewById(R.id.textviewRegister).performClick();
        RegisterWizard again = (RegisterWizard) next(login);
        next(again, NAME, null);
        assertEquals(again.getString(R.string.inputErrorName), String.valueOf(field(again, NAME).getError()));
    }

    @Test
    public void goingBackForAnotherNumberRestartsTheCountdownThenResendAndChangeNumberWork() {
        RegisterWizard wizard = start(RegisterWizard.class, null);
        registers(wizard, "Nima", "09121110013");
        waitFor(() -> page(wizard) == CODE);
        // After 10 s of the countdown, three Back presses return to the mobile page; a new number
        // must then start a full countdown, since both buttons stay disabled until 61 s pass.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (int i = 0; i < 3; i++) wizard.onBackPressed();
        assertEquals(MOBILE, page(wizard));
        next(wizard, MOBILE, "09121110014");
        next(wizard, TEL, null);
        waitFor(() -> page(wizard) == CODE && server.lastCode("09121110014") != null);

        View resend = wizard.findViewById(R.id.btnResendCode), change = wizard.findViewById(R.id.btnChangeNumber);
        assertFalse(resend.isEnabled() || change.isEnabled());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled() && change.isEnabled());
        // Resend disables the buttons again; after another 61 s, change number goes back to the
        // mobile page and hides resend.
        resend.performClick();
        waitFor(() -> !resend.isEnabled());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        change.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(MOBILE, page(wizard));
        assertEquals(View.INVISIBLE, resend.getVisibility());
    }
}
