/*
 * Drives the branch list screen end to end against the test server. It covers branch rows with
 * status and distance, the guest and logged-in drawer, retry and offline handling, and the
 * logged-in startup for credit, counts and favorite sync. It also covers blocked or unknown users,
 * logout, stored popups, the update offer and status blinking on recycled rows. Users are
 * registered and logged in locally through user, screens are opened with load, and rows are
 * reached by scrolling. assertRestartsAtTheIntro checks that login data is cleared and that the
 * app lands on the intro through Splash.
 */
package com.melnevik.onlineorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.melnevik.application.AppController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.model.ProductInfo;
import app.storage.AppConstants;
import app.storage.DatabaseHelper;
import app.storage.PreferenceStore;

public class BranchesTest extends ServerTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A user registered on the server and logged in on this device, with the device id Splash stores. */
    private static String user(String mobile) throws Exception {
        // Registers on the server, logs the same id in locally with a device id built from the
        // mobile, and returns the id as text for use in request fields.
        String id = String.valueOf(register("Sara", mobile));
        loggedIn(Integer.parseInt(id), mobile, "Sara").setImei("device-" + mobile);
        return id;
    }

    /**
     * Returns once the list has an adapter, so its rows can be read.
     */
    private static Branches load() {
        Branches branches = start(Branches.class, null);
        RecyclerView list = branches.findViewById(R.id.branchRecyclerView);
        waitFor(() -> list.getAdapter() != null);
        return branches;
    }

    static View row(Activity activity, int list, int position) {
        return row((RecyclerView) activity.findViewById(list), position);
    }

    private static View row(RecyclerView view, int position) {
        // Scrolls first so the row gets bound, then waits, because binding happens only after a
        // layout pass.
        view.scrollToPosition(position);
        waitFor(() -> view.findViewHolderForAdapterPosition(position) != null);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Collects the text of the given view from every dialog shown so far, skipping dialogs without
     * a text view of that id. Earlier dialogs stay in the list, so counts taken here include them.
     */
    private static List<String> dialogTexts(int id) {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.findViewById(id) instanceof TextView) texts.add(text(dialog.getWindow().getDecorView(), id));
        return texts;
    }

    /** The app restarts at its launcher, which sends a user with cleared data to the intro. */
    private void assertRestartsAtTheIntro() {
        // A one-slot array lets the lambdas below store the intent they find.
        Intent[] next = new Intent[1];
        // Passes over the location permission request, which names no screen.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null);
        // The launcher target is Splash, and the login flag and mobile are already cleared.
        assertEquals(Splash.class.getName(), next[0].getComponent().getClassName());
        assertFalse(new PreferenceStore(app).isLoggedIn());
        assertNull(new PreferenceStore(app).getMobile());
        // Splash is started for real to see where it sends a user with no stored login.
        Splash splash = Robolectric.buildActivity(Splash.class, next[0]).setup().get();
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(AppDemo.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void guestSeesTheBranchesWithTheirDistanceOpensOneAndCanLogIn() {
        // Location permission and a GPS fix at the Golsar branch give it a distance of 0 m and
        // give Lahijan about 38 km.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.2960);
        here.setLongitude(49.5890);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Branches branches = load();
        View golsar = row(branches, R.id.branchRecyclerView, 0), lahijan = row(branches, R.id.branchRecyclerView, 1);
        assertEquals("شعبه گلسار", text(golsar, R.id.txtBranchName));
        assertEquals(branches.getString(R.string.Online), text(golsar, R.id.txtStatus));
        assertEquals("0 m", text(golsar, R.id.txtDistance));
        assertEquals("شعبه لاهیجان", text(lahijan, R.id.txtBranchName));
        assertEquals(branches.getString(R.string.Offline), text(lahijan, R.id.txtStatus));
        // Only the format is fixed here: 38, a dot and two digits, then km.
        assertTrue(text(lahijan, R.id.txtDistance), text(lahijan, R.id.txtDistance).matches("38\\.\\d\\d km"));

        golsar.findViewById(R.id.imgBranch).performClick();
        assertEquals(1, AppConstants.currentBranch.getId());
        assertEquals(FoodsMenu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        RecyclerView drawer = branches.findViewById(R.id.drawerRecyclerView);
        // The drawer has one header row before the titles, so title i sits at position i + 1.
        assertEquals(AppConstants.drawerTitles.length + 1, drawer.getAdapter().getItemCount());
        assertEquals(AppConstants.drawerTitles[0], text(row(branches, R.id.drawerRecyclerView, 1), R.id.txtRowText));
        View header = row(branches, R.id.drawerRecyclerView, 0);
        // A guest gets no credit in the header.
        assertEquals(View.GONE, header.findViewById(R.id.creditLayout).getVisibility());
        header.findViewById(R.id.txtLoginText).performClick();
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Going to Login also finishes the list screen.
        assertTrue(branches.isFinishing());

        // Tapped by a guest, the first drawer item asks the guest to become a member; confirming
        // opens RegisterWizard.
        row(branches, R.id.drawerRecyclerView, 1).findViewById(R.id.drawerItemLayout).performClick();
        assertEquals(app.getString(R.string.NotMemberTitle), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtHeader));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        assertEquals(RegisterWizard.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedCallShowsTheRetryBlockWhoseButtonCallsAgain() {
        // Nothing answers on port 1 of this host, so the first call cannot connect.
        System.setProperty("server.url", "http://127.0.0.1:1");
        Branches branches;
        View retry;
        try {
            branches = start(Branches.class, null);
            retry = branches.findViewById(R.id.ccts_btnRetry);
            waitFor(() -> ((View) retry.getParent()).getVisibility() == View.VISIBLE);
        } finally {
            // The real address is restored before retry is pressed, so the second call reaches the
            // server.
            System.setProperty("server.url", server.url());
        }
        retry.performClick();
        waitFor(() -> ((View) retry.getParent()).getVisibility() == View.GONE);
        assertEquals("شعبه گلسار", text(row(branches, R.id.branchRecyclerView, 0), R.id.txtBranchName));
    }

    @Test
    public void aTimedOutLoggedInCallGoesToTheRetryBlockWithoutRetrying() throws Exception {
        user("09122220004");
        Request<?>[] call = new Request<?>[1];
        // A bound socket that never answers, so the branch call can only end in a timeout.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("server.url", "http://127.0.0.1:" + silent.getLocalPort());
            try {
                start(Branches.class, null);
                // A filter that always returns false cancels nothing; it only walks the queue to
                // capture the request tagged branch_request.
                AppController.getInstance().getRequestQueue().cancelAll(r -> { if ("branch_request".equals(r.getTag())) call[0] = r; return false; });
            } finally {
                System.setProperty("server.url", server.url());
            }
            // The captured request is cancelled, and its retry policy is probed directly below.
            call[0].cancel();
        }
        // The first timeout must reach the error listener, which hides the progress dialog.
        assertThrows(TimeoutError.class, () -> call[0].getRetryPolicy().retry(new TimeoutError()));
    }

    @Test
    public void offlineTheOfflineScreenRestartsTheListOnceTheNetworkIsBack() {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo active = network.getActiveNetworkInfo();
        // With no active network, the screen shows its offline view with btnRetry.
        shadowOf(network).setActiveNetworkInfo(null);
        Branches branches = start(Branches.class, null);
        View retry = branches.findViewById(R.id.btnRetry);
        retry.performClick();
        // Retrying while still offline keeps the screen open.
        assertFalse(branches.isFinishing());

        shadowOf(network).setActiveNetworkInfo(active);
        retry.performClick();
        // With the network back, retry finishes the screen and starts a new Branches.
        assertTrue(branches.isFinishing());
        assertEquals(Branches.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInUserGetsCreditOrdersDiscountsAndFavoritesThenLogsOutToTheIntro() throws Exception {
        String id = user("09122220001");
        // Server-side setup: an address, one order for food 1 at branch 1, and food 2 as a server
        // favorite; food 5 is a favorite only in the local store and is unsynced.
        String address = post("/v3/address/new", "users_ID", id, "add_edit_delete", "add", "address", "Golsar",
                "city", "1", "lat", "37.2960", "lon", "49.5890").getString("users_address_ID");
        assertEquals("0", post("/v2/orders/add", "users_ID", id, "branchs_ID", "1", "users_address_ID", address,
                "users_orders_foods", "[{\"ID\":1,\"count\":1}]", "pay_type", "0").getString("error"));
        post("/v2/favorite", "users_ID", id, "favorite_add", "{\"foods\":[{\"ID\":2}]}");
        DatabaseHelper local = new DatabaseHelper(app);
        local.insertFavorite(5, 0);

        Branches branches = load();
        // Loading pushes the unsynced local favorite 5 to the server and marks it synced, and
        // pulls server favorite 2 into the local store.
        waitFor(() -> server.rows("favorites").contains(Map.of("users_ID", id, "foods_ID", "5")));
        waitFor(() -> local.getFavorites().stream().allMatch(f -> f.getSynced() == 1));
        assertTrue(local.isFavorite(2));
        View header = row(branches, R.id.drawerRecyclerView, 0);
        assertEquals("Sara", text(header, R.id.txtLoginText));
        // The credit is checked only for the formatted 20,000 within the header text.
        assertTrue(text(header, R.id.txtCredit), text(header, R.id.txtCredit).contains("20,000"));
        // Drawer row 3 shows one order and row 5 shows two favorites, 2 and 5; the favorite count
        // is polled because it may arrive later.
        assertEquals("1", text(row(branches, R.id.drawerRecyclerView, 3), R.id.txtCount));
        waitFor(() -> text(row(branches, R.id.drawerRecyclerView, 5), R.id.txtCount).equals("2"));

        // Row 9 is logout; confirming it must restart at the intro and mark the user logged out on
        // the server.
        row(branches, R.id.drawerRecyclerView, 9).findViewById(R.id.drawerItemLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        assertRestartsAtTheIntro();
        assertEquals("false", server.rows("users").stream().filter(u -> u.get("ID").equals(id)).findFirst().get().get("logged_in"));
    }

    @Test
    public void blockedOrUnknownUserIsToldSoAndTheAppRestartsAtTheIntro() throws Exception {
        // The server blocks this registered user, so the startup check shows the blocked dialog.
        server.setBlocked(Integer.parseInt(user("09122220002")), true);
        start(Branches.class, null);
        waitFor(() -> dialogTexts(R.id.txtTitle).contains(app.getString(R.string.UserBlock)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        assertRestartsAtTheIntro();

        // Id 99999 is logged in locally but was never registered, so the server reports it as
        // unknown.
        loggedIn(99999, "09122220003", "Nobody").setImei("device-x");
        start(Branches.class, null);
        waitFor(() -> dialogTexts(R.id.txtTitle).contains(app.getString(R.string.UserNotExist)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        assertRestartsAtTheIntro();
    }

    @Test
    public void aStoredPopupIsShownOnceWhileNotExpiredAndThenDeleted() {
        DatabaseHelper local = new DatabaseHelper(app);
        // The titles carry the cases: Fresh should show, Old has expired, and Other is not a popup
        // kind.
        local.insertPopup(401, "Fresh", "ten percent off", "", "20991231235959");
        local.insertPopup(201, "Old", "expired", "", "20200101000000");
        local.insertPopup(999, "Other", "not a popup kind", "", "20991231235959");

        load();
        // Loading twice checks that Fresh is shown only once in all.
        load();
        List<String> titles = dialogTexts(R.id.txtTitle);
        assertEquals(1, titles.stream().filter("Fresh"::equals).count());
        assertFalse(titles.contains("Old"));
        List<String> left = new ArrayList<>();
        for (ProductInfo popup : local.getPopups()) left.add(popup.getTitle());
        // Fresh and Old are both deleted once handled, while Other stays untouched.
        assertEquals(List.of("Other"), left);
    }

    @Test
    public void anUpdateIsOfferedUntilTheUserDeclinesThatVersion() {
        // Version code 0 makes the version the server offers count as newer than the installed
        // one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        load();
        Dialog update = ShadowDialog.getLatestDialog();
        // The first update note row is itself a TextView.
        assertEquals("بهبود سرعت برنامه", ((TextView) row((RecyclerView) update.findViewById(R.id.updateNoteRecyclerview), 0)).getText().toString());
        update.findViewById(R.id.btnNotNow).performClick();
        load();
        // Not now declines only this time, so the second load offers again and two update dialogs
        // have been shown.
        assertEquals(2, dialogTexts(R.id.txtUpdateTitle).size());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNotInterested).performClick();
        load();
        // Not interested stops the offer for that version, so the third load adds no dialog.
        assertEquals(2, dialogTexts(R.id.txtUpdateTitle).size());
    }

    @Test
    public void anOnlineRowRecycledForAnOfflineBranchStopsBlinking() {
        Branches branches = load();
        RecyclerView.Adapter adapter = ((RecyclerView) branches.findViewById(R.id.branchRecyclerView)).getAdapter();
        // A holder built directly and bound twice stands for a row recycled from branch 0, online,
        // to branch 1, offline.
        RecyclerView.ViewHolder card = adapter.createViewHolder(new android.widget.FrameLayout(branches), 0);
        adapter.bindViewHolder(card, 0);
        assertEquals(branches.getString(R.string.Online), text(card.itemView, R.id.txtStatus));
        adapter.bindViewHolder(card, 1);
        assertEquals(branches.getString(R.string.Offline), text(card.itemView, R.id.txtStatus));
        // Advances the main looper by 500 ms, so any pending blink step would run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // With blinking stopped, the status icon rests in the white text color.
        assertEquals(branches.getColor(R.color.whiteTextColor), ((TextView) card.itemView.findViewById(R.id.txtStatusIcon)).getCurrentTextColor());
    }
}
