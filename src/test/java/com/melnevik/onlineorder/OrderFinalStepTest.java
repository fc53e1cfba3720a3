/*
 * Drives a checkout from the shopping bag, through the address list and the final step, against
 * the test server, then reads the server's tables to check what was stored. Helpers from
 * BagTestBase fill the bag, start screens and move between them; mine filters a server table by
 * one column, and orderCode reads the code shown in the order-done popup. The first test covers a
 * cash order with an address newly added on the map. The other two cover online payment with
 * credit: the bank's return link reaching the final step, and the credit staying applied after the
 * screen restarts.
 */
package com.melnevik.onlineorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.storage.AppConstants;

public class OrderFinalStepTest extends BagTestBase {

    /**
     * Keeps every row of the named table whose column key equals value, in the order server.rows
     * gives them; callers take get(0), so they need at least one match, and a row without that
     * column throws NullPointerException.
     */
    private List<Map<String, String>> mine(String table, String key, String value) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> row : server.rows(table)) if (row.get(key).equals(value)) list.add(row);
        return list;
    }

    /**
     * Reads the order code text from the popup the final step shows once an order is placed.
     */
    private static String orderCode(Dialog popup) {
        return ((TextView) popup.findViewById(R.id.txtOrderCode)).getText().toString();
    }

    @Test
    public void aCashOrderFromTheBagWithAnAddressAddedOnTheMap() {
        // Food 1 twice and food 5 once, which the order_foods check later expects as "1x2 5x1".
        putInBag(1, 2);
        putInBag(5, 1);
        ShoppingBag bag = start(ShoppingBag.class, null);
        bag.findViewById(R.id.btnFinalizeOrder).performClick();
        // Builds the address list from the intent the bag started, so it gets the same extras the
        // finalize button put in.
        ActivityController<Addresses> list = Robolectric.buildActivity(Addresses.class, shadowOf(bag).getNextStartedActivity()).setup();
        Addresses addresses = list.get();
        // The list loads from the server behind a progress dialog, so the empty-list text is
        // checked only after it closes.
        waitFor(() -> !addresses.progressDialog.isShowing());
        assertEquals(View.VISIBLE, addresses.findViewById(R.id.txtNoAddress).getVisibility());

        // The permission and the GPS fix let the add-address map start at this point; the lat and
        // lon saved below come from this fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.2965);
        here.setLongitude(49.5895);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        addresses.findViewById(R.id.fabAddress).performClick();
        AddAddress add = (AddAddress) next(addresses);
        // Runs the map screen's queued main-looper work before Continue is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.btnContinue).performClick();
        EditText text = add.findViewById(R.id.edAddress);
        text.setText("گلسار");
        // A short address is refused with a toast and nothing reaches the server, which the empty
        // addresses check confirms.
        add.findViewById(R.id.btnConfirm).performClick();
        assertEquals(add.getString(R.string.please_enter_full_address), ShadowToast.getTextOfLatestToast());
        assertTrue(mine("addresses", "users_ID", String.valueOf(userId)).isEmpty());
        text.setText("گلسار، خیابان ۱۲۴، پلاک ۸");
        add.findViewById(R.id.btnConfirm).performClick();
        waitFor(add::isFinishing);
        Map<String, String> saved = mine("addresses", "users_ID", String.valueOf(userId)).get(0);
        assertEquals("37.2965 49.5895 1", saved.get("lat") + " " + saved.get("lon") + " " + saved.get("city"));

        // Pausing and resuming the list makes it load again behind its progress dialog, so the new
        // address shows as row 0.
        list.pause().resume();
        waitFor(() -> !addresses.progressDialog.isShowing());
        TextView delivery = row(addresses, R.id.addressRecyclerView, 0).findViewById(R.id.txtDeliveryPrice);
        assertEquals(bag.getString(R.string.DeliveryPrice) + " " + bag.getString(R.string.Free), delivery.getText().toString());
        // Picking row 0 closes the list and opens the final step with that address.
        OrderFinalStep step = pick(addresses, 0).get();
        assertTrue(addresses.isFinishing());
        assertEquals("گلسار، خیابان ۱۲۴، پلاک ۸", text(step, R.id.txtAddress));
        // 2 x 85000 at the user's 10 % and 55000 at its own 15 %, 9 % tax, a 5000 gift; free delivery from 150000
        assertEquals(toman(245250 - 17000 - 8250 - 5000), text(step, R.id.txtTotalPrice));
        assertEquals(step.getString(R.string.YourDeliveryPrice) + " رایگان", text(step, R.id.txtPeykDesc));

        // The comment typed in this dialog is sent with the order, as the comment column checked
        // below shows.
        step.findViewById(R.id.btnAddComment).performClick();
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.edComment)).setText("زنگ در خراب است");
        comment.findViewById(R.id.btnConfirm).performClick();
        step.findViewById(R.id.btnOrder).performClick();
        // Placing the order runs asynchronously; the order-done popup is the first dialog that has
        // a txtOrderCode view.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtOrderCode) != null);

        // price_payable 215000 equals the total shown: 170000 + 55000 = 225000, plus 9 % tax is
        // 245250, minus 17000, 8250 and 5000. pay_type 0 is stored although no payment option was
        // clicked.
        Map<String, String> order = mine("orders", "users_ID", String.valueOf(userId)).get(0);
        assertEquals("0 215000 زنگ در خراب است " + saved.get("ID"),
                order.get("pay_type") + " " + order.get("price_payable") + " " + order.get("comment") + " " + order.get("users_address_ID"));
        // Writes "foodIdxcount " for each order_foods row in server row order, so the expected
        // string also fixes the order of the rows.
        StringBuilder foods = new StringBuilder();
        for (Map<String, String> food : mine("order_foods", "orders_ID", order.get("ID")))
            foods.append(food.get("foods_ID")).append('x').append(food.get("count")).append(' ');
        assertEquals("1x2 5x1 ", foods.toString());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(step.getString(R.string.OrderCodeText) + order.get("ID"), orderCode(popup));

        // Tracking opens TrackingOrder with the order id under "order_code", finishes the step and
        // leaves the bag empty.
        popup.findViewById(R.id.btnTracking).performClick();
        Intent tracking = shadowOf(step).getNextStartedActivity();
        assertEquals(TrackingOrder.class.getName(), tracking.getComponent().getClassName());
        assertEquals(order.get("ID"), tracking.getStringExtra("order_code"));
        assertTrue(step.isFinishing());
        assertTrue(AppConstants.bagItems.isEmpty());
    }

    /**
     * Requests the bank page without following redirects and returns its Location header, the link
     * that would send the browser back to the app; it is null when the response has no such
     * header.
     */
    private static String returnLink(String bankPage) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(bankPage).openConnection();
        http.setInstanceFollowRedirects(false);
        return http.getHeaderField("Location");
    }

    @Test
    public void anOnlineOrderGoesToTheBankAndItsReturnLinkReachesTheFinalStep() throws Exception {
        // Food 4 once: 48000 plus 9 % tax of 4320 gives 52320, the amount given to
        // addressesFromBag.
        putInBag(4, 1);
        addAddress("گلسار، خیابان ۱۲۴، پلاک ۸", 37.2965, 49.5895);
        ActivityController<OrderFinalStep> controller = pick(addressesFromBag(48000 + 4320), 0);
        OrderFinalStep step = controller.get();
        // 5000 delivery is added because 52320 is under the 150000 free-delivery line, so 57320.
        assertEquals(toman(52320 + 5000), text(step, R.id.txtTotalPrice));
        // After online payment is chosen the credit box is enabled; ticking it takes 20000 off,
        // 57320 - 20000 = 37320, and the button changes to pay-and-order.
        step.findViewById(R.id.RadioPaymentOnline).performClick();
        CheckBox credit = step.findViewById(R.id.checkboxUseCredit);
        assertTrue(credit.isEnabled());
        credit.performClick();
        assertEquals(toman(57320 - 20000), text(step, R.id.txtTotalPrice));
        assertEquals(step.getString(R.string.payAndOrder), ((Button) step.findViewById(R.id.btnOrder)).getText().toString());

        step.findViewById(R.id.btnOrder).performClick();
        Intent[] bank = new Intent[1];
        // The bank page opens some time after the click; the one-slot array lets the lambda keep
        // the started intent.
        waitFor(() -> (bank[0] = shadowOf(step).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, bank[0].getAction());
        Map<String, String> order = mine("orders", "users_ID", String.valueOf(userId)).get(0);
        // Before payment the order already records 20000 of credit used and step 0.
        assertEquals("20000 0", order.get("credit_used") + " " + order.get("step"));

        // Resolves the bank's return link through the package manager: it must reach
        // OrderFinalStep in single-task mode, so newIntent delivers it to this same step.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(returnLink(bank[0].getDataString())));
        ResolveInfo target = step.getPackageManager().resolveActivity(back, 0);
        assertEquals(OrderFinalStep.class.getName(), target.activityInfo.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.activityInfo.launchMode);
        // The server has not marked the order paid yet, so the return shows the failure dialog;
        // going back to the order closes it and leaves the step open.
        controller.newIntent(back);
        Dialog failed = ShadowDialog.getLatestDialog();
        failed.findViewById(R.id.btnBackToOrder).performClick();
        assertFalse(failed.isShowing());
        assertFalse(step.isFinishing());

        // Once the order is paid, the same return link shows the order code and sets the user's
        // credit in AppConstants to 0.
        server.setPaid(Integer.parseInt(order.get("ID")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(returnLink(bank[0].getDataString()))));
        assertEquals(0, AppConstants.userCredit);
        assertEquals(step.getString(R.string.OrderCodeText) + order.get("ID"), orderCode(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void theCreditStaysDeductedWhenTheUserComesBackToTheFinalStep() throws Exception {
        putInBag(4, 1);
        addAddress("گلسار، خیابان ۱۲۴، پلاک ۸", 37.2965, 49.5895);
        ActivityController<OrderFinalStep> controller = pick(addressesFromBag(48000 + 4320), 0);
        OrderFinalStep step = controller.get();
        step.findViewById(R.id.RadioPaymentOnline).performClick();
        step.findViewById(R.id.checkboxUseCredit).performClick();
        // Back from the address list without picking another address.
        controller.pause().stop().restart().start().resume();
        assertEquals(toman(57320 - 20000), text(step, R.id.txtTotalPrice));
    }
}
