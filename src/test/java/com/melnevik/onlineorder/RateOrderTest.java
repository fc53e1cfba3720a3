/*
 * Checks that the rate screen sends an order's food, delivery and pack ratings and a comment to
 * the server, and that a rating is refused until the server moves the order on. rate starts
 * RateOrder for an order id, sets the three bars and the comment, presses confirm and waits for a
 * toast; toasts are cleared first so an earlier toast cannot end that wait.
 */
package com.melnevik.onlineorder;

import static com.melnevik.onlineorder.OrderHistoryTest.newUser;
import static com.melnevik.onlineorder.OrderHistoryTest.placeOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class RateOrderTest extends ServerTestBase {

    private static RateOrder rate(int order, float food, float delivery, float pack, String comment) {
        RateOrder screen = start(RateOrder.class, new Intent().putExtra("order_id", order));
        ((RatingBar) screen.findViewById(R.id.qualityRatingbar)).setRating(food);
        ((RatingBar) screen.findViewById(R.id.deliveryRatingbar)).setRating(delivery);
        ((RatingBar) screen.findViewById(R.id.packRatingbar)).setRating(pack);
        ((EditText) screen.findViewById(R.id.txtComment)).setText(comment);
        ShadowToast.reset();
        screen.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return screen;
    }

    @Test
    public void aDeliveredOrdersRatingReachesTheServerAndAnUndeliveredOneIsRefused() throws Exception {
        String user = newUser();
        int order = placeOrder(user, 1, 1);
        // Before the order's step is changed, rating leaves the screen open and stores no rating
        // row.
        RateOrder early = rate(order, 4, 4, 4, "");
        assertFalse(early.isFinishing());
        assertTrue(server.rows("ratings").stream().noneMatch(r -> r.get("orders_ID").equals(String.valueOf(order))));

        server.setStep(order, 105);
        RateOrder screen = rate(order, 4, 5, 3, "Hot and quick");
        assertEquals(screen.getString(R.string.rate_register_done), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        Map<String, String> rating = server.rows("ratings").stream()
                .filter(r -> r.get("orders_ID").equals(String.valueOf(order))).findFirst().orElseThrow();
        assertEquals(user, rating.get("users_ID"));
        // The stored food, speed and pack columns take the quality, delivery and pack bars in that
        // order.
        assertEquals("4 5 3 Hot and quick", rating.get("food") + " " + rating.get("speed") + " " + rating.get("pack") + " " + rating.get("description"));
    }
}
