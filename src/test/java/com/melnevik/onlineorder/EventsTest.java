/*
 * Checks that the Events screen lists the server's event rows in server order, with the title and
 * date on each card, and that a tap opens WebBrowser on that event's page. It waits for the list's
 * adapter and lays the list out so the cards exist. It then follows the started activity with next
 * and reads the URL its WebView loaded last.
 */
package com.melnevik.onlineorder;

import static com.melnevik.onlineorder.ProfileTest.laidOut;
import static com.melnevik.onlineorder.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class EventsTest extends ServerTestBase {

    @Test
    public void listsTheServersEventsAndATapOpensTheEventsPage() {
        Events screen = start(Events.class, null);
        RecyclerView list = screen.findViewById(R.id.eventsRecyclerView);
        waitFor(() -> list.getAdapter() != null);
        laidOut(list);

        List<Map<String, String>> events = server.rows("event");
        assertEquals(events.size(), list.getChildCount());
        for (int i = 0; i < events.size(); i++) {
            assertEquals(events.get(i).get("title"), text(list.getChildAt(i), R.id.txtEventTitle));
            assertEquals(events.get(i).get("date"), text(list.getChildAt(i), R.id.txtEventDate));
        }

        // The second card is tapped so the URL check proves the tap uses that card's own event,
        // not the first one.
        list.getChildAt(1).findViewById(R.id.eventCardview).performClick();
        WebBrowser page = (WebBrowser) next(screen);
        WebView web = page.findViewById(R.id.helpWebView);
        // The page address is the server's base URL, then /v2/event/, then the row's ID.
        assertEquals(server.url() + "/v2/event/" + events.get(1).get("ID"), shadowOf(web).getLastLoadedUrl());
        // The retry button's parent is the error view, which stays hidden when the page loads.
        assertEquals(View.GONE, ((View) page.findViewById(R.id.ccts_btnRetry).getParent()).getVisibility());
    }
}
