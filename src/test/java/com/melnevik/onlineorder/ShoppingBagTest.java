/*
 * Checks the bag screen's totals after every add, remove and delete, the list of discounts that
 * apply, and each reason finalize can refuse an order. Bag lines are placed with putInBag from
 * BagTestBase, and rows are reached by their position in the factor list. The expected totals
 * follow from the class comment: a 9 % tax on the sum, discounts taken away from sum plus tax, and
 * a 30000 minimum.
 */
package com.melnevik.onlineorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.storage.AppConstants;
import app.storage.PreferenceStore;

/** Branch 1: tax 9 %, minimum 30000; the user's discounts: 10 % from 100000 (all branches), a 5000 gift from 80000. */
public class ShoppingBagTest extends BagTestBase {

    private ShoppingBag bag;

    private void press(int row, int button) {
        // Clicks the given button inside the row at that position in the factor list.
        row(bag, R.id.factorRecyclerView, row).findViewById(button).performClick();
    }

    private void assertTotals(int sum, int tax, int discount, int total) {
        // Each amount is compared as the screen shows it, after formatting with toman.
        assertEquals(toman(sum), text(bag, R.id.txtSumPrice));
        assertEquals(toman(tax), text(bag, R.id.txtTax));
        assertEquals(toman(discount), text(bag, R.id.txtDiscount));
        assertEquals(toman(total), text(bag, R.id.txtTotalPrice));
    }

    @Test
    public void theTotalsFollowEveryButtonAndTheDiscountButtonListsWhatApplies() {
        putInBag(1, 1);
        putInBag(2, 1);
        bag = start(ShoppingBag.class, null);
        // The two lines add up to 150000, and 9 % of that is a tax of 13500. The discounts are
        // 8500 + 6500 (10 % of each line) plus the 5000 gift, 20000 in all. The total is 163500 -
        // 20000 = 143500.
        assertTotals(150000, 13500, 8500 + 6500 + 5000, 163500 - 20000);

        press(1, R.id.btnAddFood);
        assertEquals("2", ((TextView) row(bag, R.id.factorRecyclerView, 1).findViewById(R.id.txtFoodCount)).getText().toString());
        // Doubling the second line gives 85000 + 130000 = 215000, with tax 19350 and discounts
        // 8500 + 13000 + 5000 = 26500, so the total is 207850.
        assertTotals(215000, 19350, 8500 + 13000 + 5000, 234350 - 26500);

        bag.findViewById(R.id.action_discount).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        // At 215000 both of the user's discounts apply, so the popup lists two.
        assertEquals(2, ((RecyclerView) popup.findViewById(R.id.discountsRecyclerView)).getAdapter().getItemCount());
        popup.dismiss();

        press(0, R.id.txtDelete);
        // Delete takes the line out of the shared static bag, not only out of the list.
        assertEquals(1, AppConstants.bagItems.size());
        // With 130000 left, the 10 % line discount of 13000 and the 5000 gift still apply: 141700
        // - 18000 = 123700.
        assertTotals(130000, 11700, 13000 + 5000, 141700 - 18000);

        press(0, R.id.btnRemoveFood);
        // At 65000 the sum is below 80000, so the 5000 gift no longer applies.
        assertTotals(65000, 5850, 6500, 70850 - 6500);
    }

    @Test
    public void finalizeRefusesAnEmptyBagAGuestAndAnOrderBelowTheMinimum() {
        // The bag is empty here because ServerTestBase clears it before each test.
        bag = start(ShoppingBag.class, null);
        assertEquals(View.VISIBLE, bag.findViewById(R.id.txtEmptyBag).getVisibility());
        bag.findViewById(R.id.txtGotoMenu).performClick();
        assertTrue(bag.isFinishing());

        // A line with a count of 0 counts as no food, so finalize answers with the "no food"
        // message.
        putInBag(6, 0);
        bag = start(ShoppingBag.class, null);
        bag.findViewById(R.id.btnFinalizeOrder).performClick();
        assertEquals(bag.getString(R.string.ErrorNoFoodInBag), ShadowToast.getTextOfLatestToast());

        press(0, R.id.btnAddFood);
        bag.findViewById(R.id.btnFinalizeOrder).performClick();
        // One item of food 6 is 9000, which is below the 30000 minimum.
        assertEquals(bag.getString(R.string.MinimumPurchase, "30000"), ShadowToast.getTextOfLatestToast());

        // Four items make 36000, which is enough for the minimum.
        for (int i = 0; i < 3; i++) press(0, R.id.btnAddFood);
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        prefs.setLoggedIn(false);
        bag.findViewById(R.id.btnFinalizeOrder).performClick();
        // A guest gets the not-member dialog instead of moving on.
        assertEquals(bag.getString(R.string.NotMemberTitle), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtHeader)).getText().toString());

        prefs.setLoggedIn(true);
        bag.findViewById(R.id.btnFinalizeOrder).performClick();
        Intent addresses = shadowOf(bag).getNextStartedActivity();
        assertEquals(Addresses.class.getName(), addresses.getComponent().getClassName());
        assertTrue(addresses.getBooleanExtra("select_address", false));
        // The price passed on is 36000 plus 9 % tax of 3240; neither discount applies below 80000.
        assertEquals(36000 + 3240, addresses.getIntExtra("factor_price", 0));
    }

    @Test
    public void aLineLeftAtZeroCanBeDeletedAfterComingBackFromTheAddresses() {
        putInBag(1, 1);
        putInBag(6, 1);
        bag = start(ShoppingBag.class, null);
        // The second line drops to 0, yet finalize still opens Addresses because the first line
        // alone is above the minimum.
        press(1, R.id.btnRemoveFood);
        bag.findViewById(R.id.btnFinalizeOrder).performClick();
        assertEquals(Addresses.class.getName(), shadowOf(bag).getNextStartedActivity().getComponent().getClassName());

        press(1, R.id.txtDelete);
        assertEquals(1, ((RecyclerView) bag.findViewById(R.id.factorRecyclerView)).getAdapter().getItemCount());
        // Only the 85000 line is left, with tax 7650. The 5000 gift applies from 80000, but the 10
        // % discount needs 100000.
        assertTotals(85000, 7650, 5000, 92650 - 5000);
    }

    @Test
    public void aDeleteThenTheListLettingGoOfItsAdapterKeepsTheRestOfTheBag() {
        putInBag(1, 1);
        putInBag(2, 1);
        bag = start(ShoppingBag.class, null);
        press(0, R.id.txtDelete);
        ((RecyclerView) bag.findViewById(R.id.factorRecyclerView)).setAdapter(null);
        assertEquals(1, AppConstants.bagItems.size());
    }
}
