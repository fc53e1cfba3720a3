/*
 * Checks the help list screen. Its rows must match the server's help rows in order, and a tap
 * opens WebBrowser with that page's address and the help title. A reply that is not a list shows
 * the retry block, and retrying against the real server loads the list and hides the block.
 */
package com.melnevik.onlineorder;

import static com.melnevik.onlineorder.ProfileTest.laidOut;
import static com.melnevik.onlineorder.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class AppHelpTest extends ServerTestBase {

    @Test
    public void listsTheServersHelpPagesAndATapOpensOne() {
        AppHelp screen = start(AppHelp.class, null);
        RecyclerView list = screen.findViewById(R.id.helpRecyclerView);
        waitFor(() -> list.getAdapter() != null);
        // Lays the list out so it has child views to count.
        laidOut(list);

        List<Map<String, String>> helps = server.rows("help");
        // Every help row must be on screen at once, since the child count is compared with the
        // full row count.
        assertEquals(helps.size(), list.getChildCount());
        for (int i = 0; i < helps.size(); i++)
            assertEquals(helps.get(i).get("title"), text(list.getChildAt(i), R.id.txtHelpTitle));

        list.getChildAt(2).findViewById(R.id.helpItemLayout).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebBrowser.class, classOf(page));
        assertEquals(server.url() + "/v2/help/" + helps.get(2).get("ID"), page.getStringExtra("url"));
        assertEquals(screen.getString(R.string.ActivityHelp), page.getStringExtra("title"));
    }

    @Test
    public void aReplyThatIsNotTheListShowsTheRetryBlock() {
        // The server answers with its about page, not the help list.
        System.setProperty("server.url", server.url() + "/v2/about_us?");
        // The finally restores the server address before the retry, so the retry reaches the real
        // help list.
        AppHelp screen;
        try {
            screen = start(AppHelp.class, null);
            waitFor(() -> !screen.progressDialog.isShowing());
        } finally {
            System.setProperty("server.url", server.url());
        }
        // The retry button's parent is the block whose visibility is checked.
        View block = (View) screen.findViewById(R.id.ccts_btnRetry).getParent();
        assertEquals(View.VISIBLE, block.getVisibility());
        screen.findViewById(R.id.ccts_btnRetry).performClick();
        RecyclerView list = screen.findViewById(R.id.helpRecyclerView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(View.GONE, block.getVisibility());
    }
}
