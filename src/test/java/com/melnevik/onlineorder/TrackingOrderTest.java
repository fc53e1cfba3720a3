/*
 * Covers the order tracking screen: reaching it from order history and from order details,
 * following the steps the server reports, and cancelling from its own button or from a
 * notification. Orders are placed directly on the server with OrderHistoryTest's helpers and moved
 * forward with server.nextStep. Local broadcasts whose actions carry the NotificationService
 * prefix stand in for what a notification delivers. Each test starts with a fresh broadcast
 * manager, so only the screens it opens receive these broadcasts.
 */
package com.melnevik.onlineorder;

import static com.melnevik.onlineorder.OrderHistoryTest.newUser;
import static com.melnevik.onlineorder.OrderHistoryTest.order;
import static com.melnevik.onlineorder.OrderHistoryTest.placeOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.menu.DrawerAdapter;

public class TrackingOrderTest extends ServerTestBase {

    /** The broadcast manager is a static one; screens of earlier tests must not hear these. */
    @Before
    public void freshBroadcasts() {
        // Clearing the singleton makes getInstance build a new manager, which drops the receivers
        // that earlier tests' activities registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Tracking as a notification opens it: order_id as an int, no launch mode. */
    private static TrackingOrder track(int order, boolean cancel) {
        Intent intent = new Intent().putExtra("order_id", order);
        // The extra is added only when asked for; with it, the screen opens its cancel
        // confirmation right away.
        if (cancel) intent.putExtra("cancel_order", true);
        TrackingOrder tracking = start(TrackingOrder.class, intent);
        // The caption is filled only after the order's status has arrived.
        waitFor(() -> text(tracking, R.id.txtCaption).length() > 0);
        return tracking;
    }

    private static void broadcast(String action, Intent extras) {
        LocalBroadcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .sendBroadcast(extras.setAction("com.melnevik.network.NotificationService." + action));
        // The empty wait just drains the looper, so the receivers have run before the caller
        // asserts.
        waitFor(() -> true);
    }

    @Test
    public void theRowAndTheDetailsOpenTrackingOfThatOrderWhichFollowsItsSteps() throws Exception {
        String user = newUser();
        // Only the second order is moved forward, twice, while the first stays where it was
        // placed.
        int other = placeOrder(user, 2, 1), id = placeOrder(user, 1, 1);
        server.nextStep(id);
        server.nextStep(id);
        OrderHistory history = start(OrderHistory.class, new Intent());
        ViewPager pager = history.findViewById(R.id.myPager);
        waitFor(() -> pager.getAdapter() != null);
        // Takes the second page's fragment and its order list.
        RecyclerView rows = ((androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, 1)).requireView().findViewById(R.id.orderRecycleView);
        // The list is measured and laid out by hand at 1080x1920; until then the RecyclerView has
        // no row views for getChildAt to return.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.getChildAt(0).findViewById(R.id.btnReorder).performClick();
        Activity tracking = next(history);
        waitFor(() -> text(tracking, R.id.txtCaption).length() > 0);
        assertEquals(String.valueOf(id), text(tracking, R.id.txtOrderCode));
        // Moving one order forward leaves the other order at step 100.
        assertEquals("100", order(other).get("step"));
        assertEquals(tracking.getString(R.string.orderCooking), text(tracking, R.id.txtCaption));
        // Once the order is cooking, the cancel button is hidden.
        assertEquals(View.INVISIBLE, tracking.findViewById(R.id.btnCancelOrder).getVisibility());

        server.nextStep(id);
        // The server and the broadcast both move the order to step 104; the sent_time from the
        // broadcast shows up in the description.
        broadcast("ORDER_NOTIFY", new Intent().putExtra("order_id", id).putExtra("order_step", 104).putExtra("sent_time", "12:30"));
        assertEquals(tracking.getString(R.string.orderSent), text(tracking, R.id.txtCaption));
        assertEquals(tracking.getString(R.string.orderSentText, "12:30"), text(tracking, R.id.txtDescription));

        tracking.findViewById(R.id.btnOrderDetails).performClick();
        Activity details = next(tracking);
        waitFor(() -> text(details, R.id.txtOrderCode).length() > 0);
        assertEquals(String.valueOf(id), text(details, R.id.txtOrderCode));
        details.findViewById(R.id.btnTrackingOrder).performClick();
        Activity again = next(details);
        waitFor(() -> text(again, R.id.txtCaption).length() > 0);
        assertEquals(String.valueOf(id), text(again, R.id.txtOrderCode));
        // The tracking screen opened from the details reads the same order and shows its current
        // step.
        assertEquals(again.getString(R.string.orderSent), text(again, R.id.txtCaption));
    }

    @Test
    public void cancelAsksThenCancelsOnTheServerAndTheSideMenusAndStripShowIt() throws Exception {
        int id = placeOrder(newUser(), 1, 1);
        TrackingOrder tracking = track(id, false);
        // A new order is waiting for confirmation, which is the state where it can still be
        // cancelled.
        assertEquals(tracking.getString(R.string.orderWaitingForConfirm), text(tracking, R.id.txtCaption));
        // A static drawer adapter is put in place so the cancel can update its order count and
        // credit. It is set back to null further down so later tests don't see it.
        Branches.drawerAdapter = new DrawerAdapter(new String[0], new int[0], tracking, tracking, "Sara", 1, "0", 1);

        tracking.findViewById(R.id.btnCancelOrder).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(tracking.getString(R.string.orderCancelQuestion), text(confirm, R.id.txtTitle));
        confirm.findViewById(R.id.btnConfirm).performClick();
        // Waits for a dialog other than the question, one with a title, which appears once the
        // server has answered.
        waitFor(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().findViewById(R.id.txtTitle) != null);
        // A cancelled order is at step 103 on the server.
        assertEquals("103", order(id).get("step"));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(tracking.getString(R.string.orderCancelDesc), text(done, R.id.txtTitle));
        assertEquals(0, (int) ReflectionHelpers.getField(Branches.drawerAdapter, "orderCount"));
        // The credit is stored as grouped text, not as a number.
        assertEquals("20,000", ReflectionHelpers.getField(Branches.drawerAdapter, "credit"));
        done.findViewById(R.id.btnConfirm).performClick();
        assertTrue(tracking.isFinishing());
        Branches.drawerAdapter = null;

        TrackingOrder reopened = track(id, false);
        assertEquals(reopened.getString(R.string.orderCancel), text(reopened, R.id.txtCaption));
        // Reopening the cancelled order shows the cancelled caption and a disabled cancel button.
        assertFalse(reopened.findViewById(R.id.btnCancelOrder).isEnabled());
    }

    @Test
    public void theNotificationsCancelOpensTheConfirmationWhetherTrackingIsOpenOrNot() throws Exception {
        String user = newUser();
        int first = placeOrder(user, 1, 1), second = placeOrder(user, 2, 2);
        // With cancel set, the confirmation is already showing when the screen is ready.
        TrackingOrder tracking = track(first, true);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(tracking.getString(R.string.orderCancelQuestion), text(confirm, R.id.txtTitle));
        confirm.dismiss();

        broadcast("CANCEL_ORDER", new Intent().putExtra("cancel_order", true).putExtra("order_id", first)
                .putExtra("title", "Late").putExtra("msg", "Still cooking"));
        // A title in the broadcast replaces the default question.
        assertEquals("Late", text(ShadowDialog.getLatestDialog(), R.id.txtTitle));
        ShadowDialog.getLatestDialog().dismiss();
        broadcast("CANCEL_ORDER", new Intent().putExtra("cancel_order", true).putExtra("order_id", first));
        // Without a title, the default cancel question is shown.
        assertEquals(tracking.getString(R.string.orderCancelQuestion), text(ShadowDialog.getLatestDialog(), R.id.txtTitle));
        ShadowDialog.getLatestDialog().dismiss();

        broadcast("CANCEL_ORDER", new Intent().putExtra("cancel_order", true).putExtra("order_id", second));
        // A cancel for a different order switches the open screen to that order and asks again;
        // the wait covers the new code, a showing dialog and its confirm button.
        waitFor(() -> text(tracking, R.id.txtOrderCode).equals(String.valueOf(second))
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> "103".equals(order(second).get("step")));
        // Only the order that was confirmed gets cancelled; the first one stays at step 100.
        assertEquals("100", order(first).get("step"));
    }
}
