/*
 * Tests the order history, order details and reorder flows against the test server. Static helpers
 * register a user, place a cash order through the server's API and look the stored order up;
 * RateOrderTest reuses newUser and placeOrder. history waits until the pager has its adapter, page
 * gets a tab's fragment view, and row lays a list out at a fixed size so its rows exist as views.
 * The tests cover an active order and its details, the empty and failed-call states, an empty
 * details result, and reorder from a row or from details, which switches the current branch and
 * refills the bag.
 */
package com.melnevik.onlineorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.model.AndroidUtils;
import app.model.Box;
import app.model.NotificationCard;
import app.storage.AppConstants;

public class OrderHistoryTest extends ServerTestBase {

    /**
     * Static phone suffix shared by every test in the JVM; each newUser takes the next value, so
     * each registered number differs.
     */
    private static int mobile = 100;

    /** A new user, logged in on the device; returns its id. */
    static String newUser() throws Exception {
        // Gives "0913100" first, then "0913101", and so on.
        String phone = "0913" + (mobile++);
        String id = String.valueOf(register("Sara", phone));
        loggedIn(Integer.parseInt(id), phone, "Sara");
        return id;
    }

    /** Places a cash order at branch 1 for the user, foods as id,count,...; returns its id. */
    static int placeOrder(String user, int... foods) throws Exception {
        // Every order gets a new address row, city 1 at fixed coordinates; its users_address_ID is
        // then sent with the order.
        String address = post("/v3/address/new", "add_edit_delete", "add", "users_ID", user, "address", "Golsar, street 5",
                "city", "1", "lat", "37.2960", "lon", "49.5890").getString("users_address_ID");
        // Foods come as id,count pairs: (1, 2, 4, 1) becomes
        // {"foods":[{"ID":1,"count":2},{"ID":4,"count":1}]}; an odd number of values reads past
        // the array and throws ArrayIndexOutOfBoundsException.
        StringBuilder json = new StringBuilder("{\"foods\":[");
        for (int i = 0; i < foods.length; i += 2)
            json.append(i > 0 ? "," : "").append("{\"ID\":").append(foods[i]).append(",\"count\":").append(foods[i + 1]).append('}');
        // Cash payment with no credit and an empty comment at branch 1; the server's ordered_code
        // is returned as the order id.
        return post("/v2/orders/add", "users_ID", user, "branchs_ID", "1", "users_address_ID", address, "pay_type", "0",
                "allow_use_credit", "0", "comment", "", "users_orders_foods", json + "]}").getInt("ordered_code");
    }

    /**
     * Scans the orders table for the row with this ID and fails the test with an AssertionError if
     * none matches.
     */
    static Map<String, String> order(int id) {
        for (Map<String, String> o : server.rows("orders")) if (o.get("ID").equals(String.valueOf(id))) return o;
        throw new AssertionError("no order " + id);
    }

    private static OrderHistory history() {
        OrderHistory history = start(OrderHistory.class, new Intent());
        // The pager's adapter is set only after the history has loaded, so a non-null adapter
        // marks the screen ready.
        waitFor(() -> ((ViewPager) history.findViewById(R.id.myPager)).getAdapter() != null);
        return history;
    }

    /** The view of the given tab's page. */
    private static View page(OrderHistory history, int tab) {
        ViewPager pager = history.findViewById(R.id.myPager);
        PagerAdapter adapter = pager.getAdapter();
        // instantiateItem hands back the tab's fragment; requireView throws if that fragment has
        // no view yet.
        return ((androidx.fragment.app.Fragment) adapter.instantiateItem(pager, tab)).requireView();
    }

    private static View row(View page, int position) {
        RecyclerView list = page.findViewById(R.id.orderRecycleView);
        // Measuring and laying out at 1080x1920 makes the RecyclerView bind its visible rows, so
        // getChildAt returns the row on screen at that index, or null if there are fewer rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void placedOrderIsActiveAndItsDetailsShowItsFoodsAndTotals() throws Exception {
        // Foods 1x2 and 4x1, so the details list should hold two food rows and a footer: three
        // children.
        int id = placeOrder(newUser(), 1, 2, 4, 1);
        OrderHistory history = history();
        // A new order opens on tab 1, and its row button reads tracking rather than reorder.
        assertEquals(1, ((ViewPager) history.findViewById(R.id.myPager)).getCurrentItem());
        View row = row(page(history, 1), 0);
        assertEquals("شعبه گلسار", text(row, R.id.txtBranchName));
        assertEquals(history.getString(R.string.TrackingOrder), text(row, R.id.btnReorder));
        assertTrue(text(row, R.id.txtOrderDescription).contains("پیتزا مخصوص"));

        row.findViewById(R.id.btnOrderDetails).performClick();
        Activity details = next(history);
        RecyclerView foods = details.findViewById(R.id.orderDetailsRecyclerView);
        waitFor(() -> foods.getAdapter() != null);
        // A taller 3000 px layout leaves room for both food rows and the footer.
        foods.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        foods.layout(0, 0, 1080, 3000);
        assertEquals(String.valueOf(id), ((TextView) details.findViewById(R.id.txtOrderCode)).getText().toString());
        assertEquals(3, foods.getChildCount());
        String currency = details.getString(R.string.Currency);
        assertEquals("پیتزا مخصوص", text(foods.getChildAt(0), R.id.txtTitle));
        // Food 1's line is 2 x 85000 = 170000; the sum 218000 adds food 4's 48000, and tax,
        // discount and payable are read from the stored order, not fixed numbers.
        assertEquals(AndroidUtils.formatNumber(170000) + currency, text(foods.getChildAt(0), R.id.txtPrice));
        assertEquals("ساندویچ مرغ", text(foods.getChildAt(1), R.id.txtTitle));
        View footer = foods.getChildAt(2);
        Map<String, String> o = order(id);
        assertEquals(AndroidUtils.formatNumber(218000) + currency, text(footer, R.id.txtSumPrice));
        assertEquals(AndroidUtils.formatNumber(Integer.parseInt(o.get("price_tax"))) + currency, text(footer, R.id.txtTax));
        assertEquals(AndroidUtils.formatNumber(Integer.parseInt(o.get("price_discount"))) + currency, text(footer, R.id.txtDiscount));
        assertEquals(AndroidUtils.formatNumber(Integer.parseInt(o.get("price_payable"))) + currency, text(footer, R.id.txtTotalPrice));
        assertEquals("رایگان", text(footer, R.id.txtDeliveryPrice));
        // While the order is open, tracking is enabled and reorder disabled.
        assertTrue(details.findViewById(R.id.btnTrackingOrder).isEnabled());
        assertFalse(details.findViewById(R.id.btnReorder).isEnabled());
    }

    @Test
    public void noOrdersShowTheEmptyPageAndAFailedCallTheRetryBlock() throws Exception {
        newUser();
        // Port 1 on loopback refuses the connection, so the load fails and the retry block shows;
        // the real URL is put back before Retry is pressed.
        String url = System.getProperty("server.url");
        System.setProperty("server.url", "http://127.0.0.1:1");
        OrderHistory history = start(OrderHistory.class, new Intent());
        waitFor(() -> history.findViewById(R.id.cantConnectToServerRootLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, history.findViewById(R.id.mainLayout).getVisibility());

        System.setProperty("server.url", url);
        history.findViewById(R.id.ccts_btnRetry).performClick();
        ViewPager pager = history.findViewById(R.id.myPager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(View.VISIBLE, history.findViewById(R.id.mainLayout).getVisibility());
        // With no orders, tab 1 is still selected and both tabs show the empty icon.
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(page(history, 0).findViewById(R.id.txtNoOrderIcon));
        assertNotNull(page(history, 1).findViewById(R.id.txtNoOrderIcon));
    }

    @Test
    public void detailsWithAnEmptyResultShowTheRetryBlock() throws Exception {
        newUser();
        // A local server on a free port answers every path with {"result":[]}, so the details call
        // succeeds with nothing in it; finally restores the URL and stops the server even if an
        // assertion fails.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            byte[] body = "{\"result\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        empty.start();
        String url = System.getProperty("server.url");
        System.setProperty("server.url", "http://127.0.0.1:" + empty.getAddress().getPort());
        try {
            Activity details = start(OrderDetails.class, new Intent().putExtra("order_id", 1));
            waitFor(() -> details.findViewById(R.id.cantConnectToServerRootLayout).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, details.findViewById(R.id.orderDetailsMainLayout).getVisibility());
        } finally {
            System.setProperty("server.url", url);
            empty.stop(0);
        }
    }

    /** Branch cards as Branches stores them. */
    private static NotificationCard[] branches() {
        // Branch 1 has a 30000 minimum and is enabled; branch 2 has a minimum of 1 and is made
        // current. They are stored second first, and the array returns branch 1 at index 0.
        NotificationCard first = new NotificationCard(), second = new NotificationCard();
        first.setId(1);
        first.setMinimumPurchase(30000);
        first.setEnabled(true);
        second.setId(2);
        second.setMinimumPurchase(1);
        AppConstants.branches.clear();
        AppConstants.branches.add(second);
        AppConstants.branches.add(first);
        AppConstants.currentBranch = second;
        return new NotificationCard[]{first, second};
    }

    /** FoodsMenu, started by a reorder, refills the bag and opens it; returns the bag as id:count. */
    private static String refilledBag(Activity from) {
        // The reorder opens FoodsMenu, which then opens ShoppingBag by itself; the bag is read
        // from AppConstants.bagItems as space-separated "id:count".
        Activity menu = next(from);
        assertEquals(FoodsMenu.class, menu.getClass());
        Intent[] bag = new Intent[1];
        waitFor(() -> (bag[0] = shadowOf(menu).getNextStartedActivity()) != null);
        assertEquals(ShoppingBag.class.getName(), bag[0].getComponent().getClassName());
        StringBuilder lines = new StringBuilder();
        for (Box box : AppConstants.bagItems) lines.append(box.getFoodId()).append(':').append(box.getQuantity()).append(' ');
        return lines.toString().trim();
    }

    @Test
    public void reorderFromTheRowOrTheDetailsRefillsTheBagForThatBranch() throws Exception {
        String user = newUser();
        // After setStep 105 the order is listed on tab 0 and its row button reads Reorder.
        server.setStep(placeOrder(user, 1, 2, 4, 1), 105);
        NotificationCard[] cards = branches();
        OrderHistory history = history();
        assertEquals(0, ((ViewPager) history.findViewById(R.id.myPager)).getCurrentItem());
        Button reorder = row(page(history, 0), 0).findViewById(R.id.btnReorder);
        assertEquals(history.getString(R.string.Reorder), reorder.getText().toString());
        reorder.performClick();
        waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);
        // Reorder switched the current branch from branch 2 to the same branch 1 card object,
        // which placeOrder used.
        assertSame(cards[0], AppConstants.currentBranch);
        assertEquals("1:2 4:1", refilledBag(history));

        int second = placeOrder(user, 5, 3);
        server.setStep(second, 103);
        // Setting branch 2 as current again means the next check shows that the details screen
        // also switches the branch.
        AppConstants.currentBranch = cards[1];
        OrderHistory again = history();
        row(page(again, 0), 0).findViewById(R.id.btnOrderDetails).performClick();
        Activity details = next(again);
        waitFor(() -> ((TextView) details.findViewById(R.id.txtOrderCode)).length() > 0);
        // At step 103 the details screen disables tracking, yet reorder still works from it.
        assertFalse(details.findViewById(R.id.btnTrackingOrder).isEnabled());
        details.findViewById(R.id.btnReorder).performClick();
        assertSame(cards[0], AppConstants.currentBranch);
        assertEquals("5:3", refilledBag(details));
    }
}
