/*
 * Covers the address list and its editor. Opened from the side menu, the list shows an empty
 * marker, deletes only after a confirm, and hands a row to AddAddress for editing. The editor
 * keeps an address across recreation and clears the shared edited address when destroyed. Opened
 * from the bag, the list refuses an address outside the branch's zones. Server rows are read back
 * through saved to check what the client really stored.
 */
package com.melnevik.onlineorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.model.Address;
import app.model.NotificationCard;
import app.storage.AppConstants;

public class AddressesTest extends BagTestBase {

    /** Opened from the side menu, as DrawerAdapter opens it. */
    private Addresses fromSideMenu() {
        // The four flags mark the side-menu entry: not selecting an address, not from the bag or
        // the final step, but from the profile.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Addresses.class).putExtra("select_address", false)
                .putExtra("fromShoppingBag", false).putExtra("fromProfile", true).putExtra("fromOrderFinalStep", false);
        Addresses screen = start(Addresses.class, intent);
        waitFor(() -> !screen.progressDialog.isShowing());
        return screen;
    }

    /**
     * Flattens this user's server addresses to "ID address lat lon city" strings, so a whole row
     * can be compared in one assertion.
     */
    private List<String> saved() {
        List<String> list = new ArrayList<>();
        for (Map<String, String> a : server.rows("addresses"))
            if (a.get("users_ID").equals(String.valueOf(userId)))
                list.add(a.get("ID") + " " + a.get("address") + " " + a.get("lat") + " " + a.get("lon") + " " + a.get("city"));
        return list;
    }

    @Test
    public void fromTheSideMenuTheListDeletesAfterConfirmingAndEditsInAddAddress() throws Exception {
        AppConstants.currentBranch = new NotificationCard();
        Addresses screen = fromSideMenu();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtNoAddress).getVisibility());

        addAddress("گلسار، خیابان ۱۲۴، پلاک ۸", 37.2965, 49.5895);
        // The second address goes straight to the server with city 2, while addAddress always uses
        // city 1, so the two rows also differ in city.
        int second = post("/v3/address/new", "add_edit_delete", "add", "users_ID", String.valueOf(userId), "address",
                "لاهیجان، میدان شقایق، کوچه ۳", "city", "2", "lat", "37.2072", "lon", "50.0039").getInt("users_address_ID");
        // Reopened so the list is fetched again and holds both addresses added after the first
        // load.
        screen = fromSideMenu();
        View row = row(screen, R.id.addressRecyclerView, 0);
        row.findViewById(R.id.btnDeleteAddress).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        // Cancelling the confirmation leaves both server rows in place.
        assertEquals(2, saved().size());
        row.findViewById(R.id.btnDeleteAddress).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        RecyclerView list = screen.findViewById(R.id.addressRecyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, saved().size());
        // Row 0, the first address, was the one deleted, so only the second address's id remains.
        assertEquals(second + "", saved().get(0).split(" ")[0]);

        row(screen, R.id.addressRecyclerView, 0).findViewById(R.id.btnEditAddress).performClick();
        AddAddress edit = (AddAddress) next(screen);
        EditText text = edit.findViewById(R.id.edAddress);
        assertEquals("لاهیجان، میدان شقایق، کوچه ۳", text.getText().toString());
        // City 2 shows as spinner position 1.
        assertEquals(1, ((Spinner) edit.findViewById(R.id.spinner)).getSelectedItemPosition());
        // Lets queued main-thread work finish before moving past the editor's first step.
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.btnContinue).performClick();
        text.setText("لاهیجان، میدان شقایق، کوچه ۵");
        edit.findViewById(R.id.btnConfirm).performClick();
        waitFor(edit::isFinishing);
        // Only the text changed; lat, lon and city 2 are kept from the stored row.
        assertEquals(second + " لاهیجان، میدان شقایق، کوچه ۵ 37.2072 50.0039 2", saved().get(0));
    }

    @Test
    public void anAddressBeingEditedStaysWhenTheScreenIsRecreated() {
        Address address = new Address();
        address.setName("لاهیجان، میدان شقایق، کوچه ۳");
        address.setCityId(2);
        // The intent carries only the editMode flag, so the editor takes the address from this
        // shared field.
        AppConstants.editedAddress = address;
        ActivityController<AddAddress> edit = Robolectric.buildActivity(AddAddress.class,
                new Intent(RuntimeEnvironment.getApplication(), AddAddress.class).putExtra("editMode", true)).setup();
        edit.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("لاهیجان، میدان شقایق، کوچه ۳", ((EditText) edit.get().findViewById(R.id.edAddress)).getText().toString());
        assertEquals(1, ((Spinner) edit.get().findViewById(R.id.spinner)).getSelectedItemPosition());
        edit.get().finish();
        edit.destroy();
        // Finishing and then destroying the editor resets the shared field to null.
        assertNull(AppConstants.editedAddress);
    }

    @Test
    public void anAddressOutsideTheBranchsZonesCannotBePicked() throws Exception {
        // The bag holds one of food 1 and the only address is at the Lahijan coordinates, outside
        // the zones of branch 1 set by the base class.
        putInBag(1, 1);
        addAddress("لاهیجان، میدان شقایق، کوچه ۳", 37.2072, 50.0039);
        Addresses screen = addressesFromBag(92650);
        row(screen, R.id.addressRecyclerView, 0).findViewById(R.id.addressCardView).performClick();
        assertEquals(screen.getString(R.string.OutOfLocationService), ShadowToast.getTextOfLatestToast());
        assertNull(AppConstants.selectedAddress);
        // Neither a selection nor a next screen follows the refusal.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
