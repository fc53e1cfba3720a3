/*
 * Drives the About screen against the test server through four paths: a signed-in user's message,
 * a message the server refuses, the client-side refusals for empty text and guests, and the phone,
 * web, Instagram and page links. The write helper opens the message dialog, types the text and
 * presses send. Each test then reads the outcome from toasts, from the dialog's state or from the
 * server's message rows.
 */
package com.melnevik.onlineorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AboutTest extends ServerTestBase {

    /**
     * The dialog is taken as the latest one shown right after the open button is clicked, so this
     * relies on that click opening exactly one dialog.
     */
    private static Dialog write(About screen, String text) {
        screen.findViewById(R.id.btnSendMsg).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edMsg)).setText(text);
        dialog.findViewById(R.id.btnSend).performClick();
        return dialog;
    }

    @Test
    public void aMessageReachesTheServer() throws Exception {
        int id = ProfileTest.signIn("Hadi");
        About screen = start(About.class, null);
        Dialog dialog = write(screen, "سلام");
        // Waits for the dialog to close rather than for a fixed time, since the send goes over the
        // network.
        waitFor(() -> !dialog.isShowing());
        assertEquals(screen.getString(R.string.msgSent, "Hadi"), ShadowToast.getTextOfLatestToast());
        // This user's row is picked out of all stored messages by its users_ID, so rows left by
        // other tests do not interfere.
        assertEquals("سلام", server.rows("messages").stream().filter(m -> m.get("users_ID").equals(String.valueOf(id))).findFirst().get().get("text"));
    }

    @Test
    public void aMessageTheServerRefusesIsReportedAndKept() throws Exception {
        ProfileTest.signIn("Hadi");
        About screen = start(About.class, null);
        // Three spaces are not caught as empty on the client, unlike the empty string in the next
        // test, so the refusal reported below comes back from the server.
        Dialog dialog = write(screen, "   ");
        waitFor(() -> !screen.progressDialog.isShowing());
        assertEquals(screen.getString(R.string.msgNotSend), ShadowToast.getTextOfLatestToast());
        // On refusal the dialog stays open with the typed text untouched, so the message can be
        // edited and sent again.
        assertTrue(dialog.isShowing());
        assertEquals("   ", ((EditText) dialog.findViewById(R.id.edMsg)).getText().toString());
    }

    @Test
    public void emptyTextAndGuestsAreRefused() {
        About screen = start(About.class, null);
        write(screen, "");
        assertEquals(screen.getString(R.string.PlzEnterMsg), ShadowToast.getTextOfLatestToast());
        Dialog dialog = write(screen, "سلام");
        assertEquals(screen.getString(R.string.sendMessageNotMember), ShadowToast.getTextOfLatestToast());
        // The guest's send opened no further dialog: the latest one is still the message dialog
        // itself.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theLinksAndThePagesOpen() {
        About screen = start(About.class, null);
        screen.findViewById(R.id.txtTel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPizzariaTow).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse(screen.getString(R.string.PizzariaTowPhoneNumberText)), dial.getData());
        // Choosing a number both starts the dial intent and dismisses the chooser dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        screen.findViewById(R.id.txtWeb).performClick();
        assertEquals(Uri.parse(screen.getString(R.string.RazeghiWebsiteUrl)), shadowOf(screen).getNextStartedActivity().getData());
        screen.findViewById(R.id.txtInsta).performClick();
        assertEquals(Uri.parse(screen.getString(R.string.RazeghiInstagramUrl)), shadowOf(screen).getNextStartedActivity().getData());

        screen.findViewById(R.id.razeghiLayout).performClick();
        WebBrowser page = (WebBrowser) next(screen);
        assertEquals(server.url() + "/v2/about_us", shadowOf((WebView) page.findViewById(R.id.helpWebView)).getLastLoadedUrl());
        screen.findViewById(R.id.txtShahrAra).performClick();
        assertEquals(AboutShahrara.class, next(screen).getClass());
    }
}
