/*
 * Follows one favourite food through the menu dialog's star, the server's favorites table, the
 * local DatabaseHelper table and the FavoriteFoods screen, and checks that a guest is sent to
 * Login instead. The menu helpers come from FoodsMenuTest, so the menu opens on the first branch's
 * all-foods page. The member test must run in this order: mark the food, wait for the server and
 * for a synced local row, open the favourites, unmark the food there, then reopen the screen
 * empty.
 */
package com.melnevik.onlineorder;

import static com.melnevik.onlineorder.FoodsMenuTest.card;
import static com.melnevik.onlineorder.FoodsMenuTest.food;
import static com.melnevik.onlineorder.FoodsMenuTest.openMenu;
import static com.melnevik.onlineorder.FoodsMenuTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sinarostami.favoritebutton.FavButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.storage.DatabaseHelper;

/**
 * A tall screen lays out every card of a page, so card() can find a food by name among the list's
 * children.
 */
@Config(qualifiers = "h1600dp")
public class FavoriteFoodsTest extends ServerTestBase {

    /**
     * Returns a supplier rather than a boolean so that waitFor queries the server's rows again on
     * each check; ids are compared as strings because the rows hold string values.
     */
    private static BooleanSupplier serverHas(int userId, int foodId) {
        return () -> server.rows("favorites").stream().anyMatch(f -> f.get("users_ID").equals(String.valueOf(userId))
                && f.get("foods_ID").equals(String.valueOf(foodId)));
    }

    @Test
    public void aMemberMarksAFavouriteFindsItOnFavoritesAndCanRemoveIt() throws Exception {
        // The user id from register is used both for the local session and for matching the
        // favorites rows.
        int userId = register("Sara", "09125550001");
        loggedIn(userId, "09125550001", "Sara");
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        FoodsMenu menu = openMenu();

        card(page(menu), food(1)).findViewById(R.id.foodCardView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        FavButton star = dialog.findViewById(R.id.favFood);
        assertEquals(View.VISIBLE, star.getVisibility());
        assertFalse(star.isChecked());
        star.performClick();
        waitFor(serverHas(userId, 1));
        // The local row must exist and also carry synced 1, so the wait covers the handling of the
        // server's reply, not only the insert.
        waitFor(() -> db.getFavorites().size() == 1 && db.getFavorites().get(0).getSynced() == 1);
        dialog.findViewById(R.id.btnOk).performClick();

        menu.findViewById(R.id.action_fav).performClick();
        FavoriteFoods favorites = (FavoriteFoods) next(menu);
        RecyclerView list = favorites.findViewById(R.id.searchResultRecyclerView);
        // The favourites screen holds exactly the one food marked above.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(food(1), ((TextView) list.getChildAt(0).findViewById(R.id.txtFoodName)).getText().toString());

        // Taken off on this screen: the card goes, the server and the local table drop it, the empty view shows.
        list.getChildAt(0).findViewById(R.id.foodCardView).performClick();
        dialog = ShadowDialog.getLatestDialog();
        star = dialog.findViewById(R.id.favFood);
        assertTrue(star.isChecked());
        star.performClick();
        // The card hides at once, before the server answers, while the list still holds it as a
        // child.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.foodCardView).getVisibility());
        // Both stores must drop the food; the server side reuses the supplier, negated.
        waitFor(() -> !serverHas(userId, 1).getAsBoolean() && !db.isFavorite(1));
        dialog.findViewById(R.id.btnOk).performClick();
        View empty = favorites.findViewById(R.id.noResultLayout);
        // The empty view is waited for because it comes after the dialog closes, not at the moment
        // of the unmark.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        // Opened with no favourite left, the screen shows its empty view.
        menu.findViewById(R.id.action_fav).performClick();
        assertEquals(View.VISIBLE, next(menu).findViewById(R.id.noResultLayout).getVisibility());
    }

    @Test
    public void aGuestIsOfferedToLogInInsteadOfFavourites() {
        // No session is set up, so the menu opens as a guest.
        FoodsMenu menu = openMenu();
        menu.findViewById(R.id.action_fav).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.NotMemberTitle), ((TextView) dialog.findViewById(R.id.txtHeader)).getText().toString());
        // In the not-member dialog, Cancel is the button that leads to Login, and the menu
        // finishes.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertEquals(Login.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }
}
