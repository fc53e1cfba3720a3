/*
 * Exercises FoodsMenu on the test server's first branch: the header, the category tabs, the food
 * cards with their prices, the bag counter, the first-run tour, and the offline, failed-request
 * and missing-menu paths. Its static helpers are shared with other tests. chooseBranch taps the
 * first branch on Branches, leaving it in AppConstants.currentBranch, and openMenu then builds
 * FoodsMenu and waits for its tabs. page finds the pager's current food list, card finds a food
 * card by name in it, and food maps a 1-based server food id to its title. The test that points
 * server.url elsewhere puts it back in a finally block so later requests reach the test server.
 */
package com.melnevik.onlineorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lapism.searchview.SearchView;
import com.sinarostami.introtour.IntroTour;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.storage.AppConstants;
import app.storage.PreferenceStore;

/** A tall screen, so that every card of a page is laid out. */
@Config(qualifiers = "h1600dp")
public class FoodsMenuTest extends ServerTestBase {

    /** Picks the first branch on Branches as a user taps its card. */
    static void chooseBranch() {
        // Branches is fully set up so its list loads before the first row's image is tapped; row
        // comes from BranchesTest.
        Branches branches = Robolectric.buildActivity(Branches.class).setup().get();
        BranchesTest.row(branches, R.id.branchRecyclerView, 0).findViewById(R.id.imgBranch).performClick();
    }

    static FoodsMenu openMenu() {
        chooseBranch();
        // Both openMenu calls in the tour test go through here, so each menu is freshly built on
        // the same chosen branch.
        return loaded(Robolectric.buildActivity(FoodsMenu.class).setup().get());
    }

    private static FoodsMenu loaded(FoodsMenu menu) {
        TabLayout tabs = menu.findViewById(R.id.tab_layout);
        // Tabs are added only after the menu reply is handled, so a tab count above zero marks a
        // loaded menu.
        waitFor(() -> tabs.getTabCount() > 0);
        return menu;
    }

    /** The food list of the menu's current page. */
    static RecyclerView page(FoodsMenu menu) {
        // The pager can hold several page views as children, so the current one is picked by the
        // position field ViewPager keeps in each child's LayoutParams, read by reflection; the
        // result is null until that page is attached.
        ViewPager pager = menu.findViewById(R.id.myPager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if ((int) ReflectionHelpers.getField(pager.getChildAt(i).getLayoutParams(), "position") == pager.getCurrentItem())
                return (RecyclerView) pager.getChildAt(i);
        return null;
    }

    /** Selects a tab as a user taps it. */
    private static RecyclerView select(FoodsMenu menu, int tab) {
        ((TabLayout) menu.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // A newly selected page may not be attached yet, so the wait lasts until page() finds it.
        waitFor(() -> page(menu) != null);
        return page(menu);
    }

    static View card(RecyclerView list, String name) {
        // Returns null when no laid-out card shows that name, which is why the class needs a tall
        // screen.
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.txtFoodName).equals(name)) return list.getChildAt(i);
        return null;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String food(int id) {
        // Food ids are 1-based in server row order, so food(1) is the title of row 0.
        return server.rows("food").get(id - 1).get("title");
    }

    static int badge(Activity screen) {
        // The cart button's count field is read by reflection; it holds the summed quantities.
        return ReflectionHelpers.getField(screen.findViewById(R.id.counterFab), "count");
    }

    static EditText searchBox(SearchView searchView) {
        List<View> views = new ArrayList<>();
        views.add(searchView);
        // A breadth-first walk: each group's children are appended to the same list while it is
        // being iterated, and the first EditText found is returned.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof EditText) return (EditText) views.get(i);
            if (views.get(i) instanceof ViewGroup)
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) views.add(((ViewGroup) views.get(i)).getChildAt(j));
        }
        throw new AssertionError("no search box");
    }

    /** Opens the screen's search from its toolbar and submits the query as the keyboard's search key does. */
    static void search(Activity screen, String query) {
        screen.findViewById(R.id.action_search).performClick();
        EditText box = searchBox(screen.findViewById(R.id.searchView));
        box.setText(query);
        // The query is submitted through the editor action, as the keyboard's search key would
        // send it.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void guestSeesTheBranchCategoriesAndFoodsWithTheirPrices() {
        FoodsMenu menu = openMenu();
        Map<String, String> branch = server.rows("branch").get(0);
        // The header shows the branch's meal, the Online status and the current branch's icon URL.
        assertEquals(branch.get("meal"), text(menu.getWindow().getDecorView(), R.id.txtMeal));
        assertEquals(menu.getString(R.string.Online), text(menu.getWindow().getDecorView(), R.id.txtStatus));
        assertEquals(AppConstants.currentBranch.getIconUrl(), ReflectionHelpers.getField(menu.findViewById(R.id.ImgHeader), "mUrl"));

        // One tab per category of the branch that has foods, in reverse server order, then "all foods".
        TabLayout tabs = menu.findViewById(R.id.tab_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(tabs.getTabAt(i).getText().toString());
        List<String> expected = new ArrayList<>();
        // Matching categories are inserted at the front, which reverses server order before "all
        // foods" is appended last.
        for (Map<String, String> c : server.rows("category")) if (c.get("branch").contains("1")) expected.add(0, c.get("title"));
        expected.add(menu.getString(R.string.allFood));
        assertEquals(expected, names);

        String currency = menu.getString(R.string.Currency);
        RecyclerView all = page(menu);
        // The all-foods page holds every food listed for branch 1.
        assertEquals(server.rows("food").stream().filter(f -> f.get("branch").contains("1")).count(), all.getAdapter().getItemCount());
        // Prices are grouped with commas and end with the currency string.
        assertEquals("85,000" + currency, text(card(all, food(1)), R.id.txtFoodPrice));
        // 10% off 65,000: the old price struck through and the discounted one.
        assertEquals("65,000", text(card(all, food(2)), R.id.txtFoodPrice));
        // 10% of 65,000 is 6,500, which leaves 58,500.
        assertEquals("58,500" + currency, text(card(all, food(2)), R.id.txtFoodDiscountPrice));
        assertEquals(server.url() + "/images/food1.png", ReflectionHelpers.getField(card(all, food(1)).findViewById(R.id.foodImageView), "mUrl"));

        // The pizza tab lists only pizzas; the inactive one is marked finished and cannot be added.
        RecyclerView pizzas = select(menu, 2);
        assertEquals(3, pizzas.getAdapter().getItemCount());
        View finished = card(pizzas, food(3));
        assertEquals(menu.getString(R.string.finished), text(finished, R.id.txtDiscount));
        assertFalse(finished.findViewById(R.id.btnAddFood).isEnabled());
        // A finished food hides its price and disables its add button.
        assertEquals(View.GONE, finished.findViewById(R.id.txtFoodPrice).getVisibility());

        // A tap opens the food's dialog: full description and price; a guest gets no favourite star.
        card(pizzas, food(1)).findViewById(R.id.foodCardView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(server.rows("food").get(0).get("full"), ((TextView) dialog.findViewById(R.id.txtFullDescription)).getText().toString());
        assertEquals("85,000" + currency, ((TextView) dialog.findViewById(R.id.txtFoodPrice)).getText().toString());
        // A guest gets no favourite star in the food dialog.
        assertEquals(View.GONE, dialog.findViewById(R.id.favFood).getVisibility());
    }

    @Test
    public void plusAndMinusFillTheBagAndTheCartButtonCountsTheQuantities() {
        FoodsMenu menu = openMenu();
        RecyclerView all = page(menu);
        View first = card(all, food(1)), second = card(all, food(2));
        // Two taps on food 1 and one on food 2: the badge sums the quantities (2 + 1 = 3), while
        // bagItems holds one entry per food (2).
        first.findViewById(R.id.btnAddFood).performClick();
        first.findViewById(R.id.btnAddFood).performClick();
        second.findViewById(R.id.btnAddFood).performClick();
        assertEquals(3, badge(menu));
        assertEquals("2", text(first, R.id.txtFoodCount));
        assertEquals(2, AppConstants.bagItems.size());

        // Removing food 2's only unit drops its entry, leaving a badge of 2 and one bag item.
        second.findViewById(R.id.btnRemoveFood).performClick();
        assertEquals(2, badge(menu));
        assertEquals(1, AppConstants.bagItems.size());

        // The neighbouring tab, built before the food was added, shows its quantity when selected.
        assertEquals("2", text(card(select(menu, 2), food(1)), R.id.txtFoodCount));

        // The cart button opens ShoppingBag.
        menu.findViewById(R.id.counterFab).performClick();
        assertEquals(ShoppingBag.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFirstRunTourShowsOnce() {
        FoodsMenu menu = openMenu();
        // The clock is moved on a second so that a delayed tour is shown before the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, tours(menu));
        // Once this flag is set, the second menu must show no tour.
        assertTrue(new PreferenceStore(menu).isMainTourShown());
        FoodsMenu again = openMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, tours(again));
    }

    private static int tours(Activity screen) {
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        int n = 0;
        // Only IntroTour views attached directly to the decor view are counted.
        for (int i = 0; i < decor.getChildCount(); i++) if (decor.getChildAt(i) instanceof IntroTour) n++;
        return n;
    }

    @Test
    public void offlineRetryRestartsTheMenuOnceTheNetworkIsBack() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored later.
        NetworkInfo online = manager.getActiveNetworkInfo();
        chooseBranch();
        // With no active network, Retry leaves the menu open.
        shadowOf(manager).setActiveNetworkInfo(null);
        FoodsMenu menu = Robolectric.buildActivity(FoodsMenu.class).setup().get();
        menu.findViewById(R.id.btnRetry).performClick();
        assertFalse(menu.isFinishing());

        shadowOf(manager).setActiveNetworkInfo(online);
        // Once the network is back, Retry finishes this menu and starts a fresh one, which must
        // load.
        menu.findViewById(R.id.btnRetry).performClick();
        assertTrue(menu.isFinishing());
        loaded((FoodsMenu) next(menu));
    }

    @Test
    public void aFailedRequestShowsTheErrorViewAndItsRetryLoadsTheMenu() {
        chooseBranch();
        FoodsMenu menu;
        View root;
        // Port 1 on loopback refuses the connection, so the menu request fails; the retry below
        // reaches the test server only because the address is put back first.
        System.setProperty("server.url", "http://127.0.0.1:1");
        try {
            menu = Robolectric.buildActivity(FoodsMenu.class).setup().get();
            root = menu.findViewById(R.id.rootLayout);
            // The menu's root layout is hidden once the failure is handled.
            waitFor(() -> root.getVisibility() == View.GONE);
        } finally {
            System.setProperty("server.url", server.url());
        }
        View error = (View) menu.findViewById(R.id.ccts_btnRetry).getParent();
        assertEquals(View.VISIBLE, error.getVisibility());
        menu.findViewById(R.id.ccts_btnRetry).performClick();
        // Retry reloads the same activity: the tabs appear, the root shows again and the error
        // view hides.
        loaded(menu);
        assertEquals(View.VISIBLE, root.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void aMenuReplyWithoutTheMenuShowsTheErrorView() {
        chooseBranch();
        // The branch is gone from the server by the time its menu is asked for: the reply holds no foods.
        AppConstants.currentBranch.setId(99);
        FoodsMenu menu = Robolectric.buildActivity(FoodsMenu.class).setup().get();
        View error = (View) menu.findViewById(R.id.ccts_btnRetry).getParent();
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, menu.findViewById(R.id.rootLayout).getVisibility());
    }

    @Test
    public void theOnlineStatusStopsPulsingOnceTheMenuIsClosed() {
        chooseBranch();
        // The activity is created but never started or resumed, then destroyed at once.
        ActivityController<FoodsMenu> controller = Robolectric.buildActivity(FoodsMenu.class).create();
        controller.destroy();
        // Robolectric plays an endless animation twice, moving the clock on with each frame: a
        // pulse that goes on after the close takes two seconds of frames.
        long closed = SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        // Less than a second of clock after idling means no pulse frames ran after the destroy.
        assertTrue(SystemClock.uptimeMillis() - closed < 1000);
    }
}
