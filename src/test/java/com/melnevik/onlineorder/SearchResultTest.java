/*
 * Drives a food search from the menu into the results screen and then through that screen's own
 * search box, checking the result list, the no-result view and the cart badge. It borrows
 * FoodsMenuTest's helpers to open the menu, type a query, find a food's card and read the badge.
 * It relies on ServerTestBase's next to build each screen the previous one started, and on waitFor
 * to let network answers arrive.
 */
package com.melnevik.onlineorder;

import static com.melnevik.onlineorder.FoodsMenuTest.badge;
import static com.melnevik.onlineorder.FoodsMenuTest.card;
import static com.melnevik.onlineorder.FoodsMenuTest.food;
import static com.melnevik.onlineorder.FoodsMenuTest.search;
import static com.melnevik.onlineorder.FoodsMenuTest.searchBox;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Gives every test here a 1600dp-high screen, so the lists have room to create views for their
 * rows.
 */
@Config(qualifiers = "h1600dp")
public class SearchResultTest extends ServerTestBase {

    @Test
    public void searchFindsFoodsByPartOfTheirNameOrShowsTheNoResultView() {
        FoodsMenu menu = FoodsMenuTest.openMenu();
        // A piece from the middle of the name.
        String part = food(2).substring(food(2).indexOf(' ') + 1, food(2).length() - 2);
        search(menu, part);
        SearchResult result = (SearchResult) next(menu);
        RecyclerView list = result.findViewById(R.id.searchResultRecyclerView);
        // Exactly one match means that piece must appear in no other food's name on the server.
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(card(list, food(2)));
        assertEquals(View.GONE, result.findViewById(R.id.noResultLayout).getVisibility());

        // Added from the results, the food counts on this screen's cart button too.
        card(list, food(2)).findViewById(R.id.btnAddFood).performClick();
        // Reads 1 because the bag starts empty in every test; ServerTestBase clears it first.
        assertEquals(1, badge(result));

        // Its search box offers past queries while empty, and the menu's foods as one types; a tap searches that food.
        result.findViewById(R.id.action_search).performClick();
        EditText box = searchBox(result.findViewById(R.id.searchView));
        // The suggestion list is found by its position, as the third child of the box's
        // grandparent, so it depends on the search view's internal layout.
        RecyclerView suggestions = (RecyclerView) ((ViewGroup) box.getParent().getParent()).getChildAt(2);
        waitFor(() -> suggestions.getChildCount() > 0);
        // With the box still empty, the query just searched comes back first as a past query.
        assertEquals(part, ((TextView) suggestions.getChildAt(0)).getText().toString());
        box.setText(food(1).substring(0, 3));
        // The first three letters of food(1) give three suggestions, and food(1) is the first of
        // them.
        waitFor(() -> suggestions.getChildCount() == 3);
        assertEquals(food(1), ((TextView) suggestions.getChildAt(0)).getText().toString());
        suggestions.getChildAt(0).performClick();
        // Tapping the suggestion searches again on the same screen, so the same list ends up with
        // only food(1)'s card once the answer arrives.
        waitFor(() -> list.getChildCount() == 1 && card(list, food(1)) != null);

        search(result, "xyz");
        assertEquals(View.VISIBLE, result.findViewById(R.id.noResultLayout).getVisibility());

        // From the menu, a query without a match opens the results screen on its no-result view.
        search(menu, "xyz");
        SearchResult none = (SearchResult) next(menu);
        assertEquals(View.VISIBLE, none.findViewById(R.id.noResultLayout).getVisibility());
        // The cart button stays hidden here even though the bag still holds the food added earlier
        // in this test.
        assertEquals(View.GONE, none.findViewById(R.id.counterFab).getVisibility());
    }
}
