/*
 * Before every test, registers a fresh user and logs them in on the device. It empties the bag and
 * discount lists, clears the selected address, sets a credit of 20000 and branch 1, and copies the
 * server's discount rows into the shared discount list. Subclasses use the helpers to add bag
 * items and server addresses, open the address list as the bag does, pick a row into the final
 * step, and reach rows of any recycler view.
 */
package com.melnevik.onlineorder;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Map;

import app.model.Box;
import app.model.DeviceInfo;
import app.model.NotificationCard;
import app.storage.AppConstants;

/**
 * A registered, logged-in user, the branch picked as BranchAdapter picks it (the card Branches builds from
 * /v2/branchs), the user's discounts as Discounts stores them, and foods put in the bag as FoodAdapter does.
 */
public abstract class BagTestBase extends ServerTestBase {

    /**
     * Counts users registered across all tests in the run, so each one gets a different mobile
     * number.
     */
    private static int users;
    protected int userId;

    @Before
    public void freshUserAndBag() throws Exception {
        // For the first user this is 0912, then 1000001, then one digit from the clock, twelve
        // characters in all.
        String mobile = "0912" + (1000000 + ++users) + System.nanoTime() % 10;
        userId = post("/v3/register/new", "name", "Sara", "mobile", mobile).getInt("users_ID");
        loggedIn(userId, mobile, "Sara");
        // The shared static state is reset so nothing from an earlier test carries over.
        AppConstants.bagItems = new ArrayList<>();
        AppConstants.discounts = new ArrayList<>();
        AppConstants.selectedAddress = null;
        AppConstants.userCredit = 20000;
        AppConstants.currentBranch = branch("1");
        for (Map<String, String> d : server.rows("discount")) {
            DeviceInfo info = new DeviceInfo();
            // A kind of percent becomes type 0 with its value as a percent; any other kind becomes
            // type 1 with its value as a gift amount.
            info.setType(d.get("kind").equals("percent") ? 0 : 1);
            info.setBranchId(Integer.parseInt(d.get("branch")));
            info.setTitle(d.get("title"));
            info.setDescription(d.get("text"));
            info.setUsableIn(d.get("usable_in"));
            info.setExpirationDate(d.get("expires"));
            if (info.getType() == 0) info.setPercent(Integer.parseInt(d.get("value")));
            else info.setGiftAmount(Integer.parseInt(d.get("value")));
            info.setAllowedFrom(Integer.parseInt(d.get("from")));
            AppConstants.discounts.add(info);
        }
    }

    /**
     * Builds the branch card from the server's branch row with this id, failing the test if there
     * is none.
     */
    protected static NotificationCard branch(String id) {
        for (Map<String, String> b : server.rows("branch")) {
            if (!b.get("ID").equals(id)) continue;
            NotificationCard card = new NotificationCard();
            card.setId(Integer.parseInt(id));
            card.setName(b.get("title"));
            card.setTaxPercent(Integer.parseInt(b.get("tax")));
            card.setMinimumPurchase(Integer.parseInt(b.get("min")));
            card.setPricePlan(b.get("plan"));
            return card;
        }
        throw new AssertionError("no branch " + id);
    }

    /**
     * Adds a box for every food row with this id, so an unknown id adds nothing; the quantity is
     * used as given.
     */
    protected static void putInBag(int foodId, int quantity) {
        for (Map<String, String> f : server.rows("food")) {
            if (!f.get("ID").equals(String.valueOf(foodId))) continue;
            Box box = new Box();
            box.setFoodId(foodId);
            box.setName(f.get("title"));
            box.setSubtitle(f.get("description"));
            box.setPrice(Integer.parseInt(f.get("price")));
            box.setDiscountPercent(Integer.parseInt(f.get("discount")));
            box.setQuantity(quantity);
            AppConstants.bagItems.add(box);
        }
    }

    /**
     * Saves the address on the server in city 1 and returns its new id.
     */
    protected int addAddress(String text, double lat, double lon) throws Exception {
        return post("/v3/address/new", "add_edit_delete", "add", "users_ID", String.valueOf(userId), "imei_code", "",
                "address", text, "city", "1", "lat", String.valueOf(lat), "lon", String.valueOf(lon)).getInt("users_address_ID");
    }

    /** Addresses opened from the bag, as ShoppingBag opens it, after its list has arrived. */
    protected static Addresses addressesFromBag(int factorPrice) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Addresses.class).putExtra("select_address", true).putExtra("fromShoppingBag", true)
                .putExtra("fromProfile", false).putExtra("fromOrderFinalStep", false).putExtra("factor_price", factorPrice);
        Addresses screen = start(Addresses.class, intent);
        waitFor(() -> !screen.progressDialog.isShowing());
        return screen;
    }

    /** Picks the address of the given row, and builds the final step it opens. */
    protected static ActivityController<OrderFinalStep> pick(Addresses screen, int row) {
        // Clicking the card starts the final step; that started intent is then built and set up as
        // an OrderFinalStep the test can drive.
        row(screen, R.id.addressRecyclerView, row).findViewById(R.id.addressCardView).performClick();
        return Robolectric.buildActivity(OrderFinalStep.class, shadowOf(screen).getNextStartedActivity()).setup();
    }

    protected static View row(Activity screen, int list, int position) {
        // Drains the main looper first, so adapter updates posted there are applied.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = screen.findViewById(list);
        // Measures and lays out the list at a fixed 480 by 1600 pixels. Only rows that fit in that
        // area get a holder, and a row beyond it fails the assertion.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Formats an amount as the app shows prices: the formatted number followed by the toman
     * suffix.
     */
    protected static String toman(int amount) {
        return app.model.AndroidUtils.formatNumber(amount) + " تومان";
    }
}
