/*
 * Checks the Discounts screen against the test server's discount rows, and checks how
 * DiscountAdapter binds descriptions. The first test signs in through ProfileTest, starts the
 * screen, waits for the list's adapter and lays the list out so its cards exist as children. It
 * then compares each card, in server order, with the rows whose expiry is today or later. The
 * second test binds one holder twice to show that the description's visibility follows each item,
 * not the previous bind.
 */
package com.melnevik.onlineorder;

import static com.melnevik.onlineorder.ProfileTest.laidOut;
import static com.melnevik.onlineorder.ProfileTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.menu.DiscountAdapter;
import app.model.DeviceInfo;

public class DiscountsTest extends ServerTestBase {

    @Test
    public void listsTheServersValidDiscounts() throws Exception {
        ProfileTest.signIn("Mina");
        Discounts screen = start(Discounts.class, null);
        RecyclerView list = screen.findViewById(R.id.discountsRecyclerView);
        // The adapter is set only after the server reply, so the list has no children until this
        // holds; laidOut then creates the cards that getChildAt reads.
        waitFor(() -> list.getAdapter() != null);
        laidOut(list);

        List<Map<String, String>> valid = new ArrayList<>();
        // This compares strings, so it matches date order only while "expires" has the
        // year-month-day form LocalDate.toString gives; a discount expiring today still counts as
        // valid.
        for (Map<String, String> d : server.rows("discount"))
            if (d.get("expires").compareTo(LocalDate.now().toString()) >= 0) valid.add(d);
        // Pins the fixture to two unexpired discounts, so the per-card loop below cannot pass on
        // an empty list.
        assertEquals(2, valid.size());
        assertEquals(valid.size(), list.getChildCount());
        for (int i = 0; i < valid.size(); i++) {
            View card = list.getChildAt(i);
            assertEquals(valid.get(i).get("title"), text(card, R.id.txtDiscountTitle));
            assertEquals(valid.get(i).get("usable_in"), text(card, R.id.txtUsableIn));
            assertEquals(valid.get(i).get("expires"), text(card, R.id.txtExpirationDate));
            // The description view shows the text after two line breaks, so the expected value is
            // built the same way.
            assertEquals("\n\n" + valid.get(i).get("text"), text(card, R.id.txtDiscountDescription));
        }
        // With at least one card shown, the no-discount placeholder stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.noDiscountLayout).getVisibility());
    }

    @Test
    public void aRecycledCardShowsItsDescriptionAgain() {
        Discounts screen = start(Discounts.class, null);
        List<DeviceInfo> discounts = new ArrayList<>();
        for (String text : new String[]{"", "ده درصد"}) {
            DeviceInfo d = new DeviceInfo();
            d.setDescription(text);
            discounts.add(d);
        }
        DiscountAdapter adapter = new DiscountAdapter(discounts, screen);
        // The holder is built by hand so both binds below reuse the same views, as recycling
        // would.
        RecyclerView.ViewHolder card = adapter.createViewHolder(new android.widget.FrameLayout(screen), 0);
        View description = card.itemView.findViewById(R.id.txtDiscountDescription);
        ((RecyclerView.Adapter) adapter).bindViewHolder(card, 0);
        // Item 0 has an empty description, which hides the view; binding item 1 to the same holder
        // must show it again.
        assertEquals(View.GONE, description.getVisibility());
        ((RecyclerView.Adapter) adapter).bindViewHolder(card, 1);
        assertEquals(View.VISIBLE, description.getVisibility());
    }
}
