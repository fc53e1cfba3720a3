/*
 * Checks that the feedback screen sends the chosen score and text to the server, refuses an empty
 * text, and closes after the thanks dialog. Whether a send arrived is judged by counting the
 * user's rows in the server's feedback table.
 */
package com.melnevik.onlineorder;

import static com.melnevik.onlineorder.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class UserFeedbackTest extends ServerTestBase {

    private static long feedback(int userId) {
        // Counts this user's feedback rows on the server; the tests wait for it to reach 1.
        return server.rows("feedback").stream().filter(f -> f.get("users_ID").equals(String.valueOf(userId))).count();
    }

    @Test
    public void aScoreOfTwoAndTheTextReachTheServerAndTheThanksCloseTheScreen() throws Exception {
        int id = ProfileTest.signIn("Sima");
        UserFeedback screen = start(UserFeedback.class, null);
        // The sad face sets the score that later reaches the server as "2".
        screen.findViewById(R.id.txtSad).performClick();
        assertEquals(screen.getString(R.string.Bad), text(screen, R.id.txtEmoText));
        ((EditText) screen.findViewById(R.id.etUserIdea)).setText("خوب بود");
        screen.findViewById(R.id.btnSendFeedback).performClick();
        // Waits for both the server row and the thanks dialog with its confirm button.
        waitFor(() -> feedback(id) == 1 && ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm) != null);

        Map<String, String> sent = server.rows("feedback").stream().filter(f -> f.get("users_ID").equals(String.valueOf(id))).findFirst().get();
        assertEquals("2", sent.get("emo"));
        assertEquals("خوب بود", sent.get("text"));
        Dialog thanks = ShadowDialog.getLatestDialog();
        // The title is found through the dialog's decor view and includes the user's name.
        assertEquals(screen.getString(R.string.ThanksMsg, "Sima"), text(thanks.getWindow().getDecorView(), R.id.txtTitle));
        thanks.findViewById(R.id.btnConfirm).performClick();
        // Confirming the thanks closes the feedback screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyTextIsRefusedAndTheDefaultScoreIsFour() throws Exception {
        int id = ProfileTest.signIn("Omid");
        UserFeedback screen = start(UserFeedback.class, null);
        EditText idea = screen.findViewById(R.id.etUserIdea);
        screen.findViewById(R.id.btnSendFeedback).performClick();
        // With no text, the field shows an error and nothing is sent.
        assertEquals(screen.getString(R.string.WriteIdea), idea.getError().toString());

        idea.setText("عالی");
        screen.findViewById(R.id.btnSendFeedback).performClick();
        waitFor(() -> feedback(id) == 1);
        // When no face has been tapped, the score sent is "4".
        assertEquals("4", server.rows("feedback").stream().filter(f -> f.get("users_ID").equals(String.valueOf(id))).findFirst().get().get("emo"));
    }
}
