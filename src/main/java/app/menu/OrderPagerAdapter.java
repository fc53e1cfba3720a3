/*
 * Supplies the two pages of the order history pager: page 0 holds orders that are not active and
 * page 1 the active ones. getItem turns the matching list into a JSON string and hands it, with a
 * title, to a new OrderHistoryFragment through its arguments. Each fragment therefore works from a
 * snapshot taken when it was created. getItemPosition returns POSITION_NONE, so the pager rebuilds
 * every page whenever it is told the data changed.
 */
package app.menu;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melnevik.onlineorder.R;

import java.util.List;

import app.fragments.OrderHistoryFragment;
import app.model.OrderItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Read when page 1 is created and to count active orders in its tab title.
     */
    private final List<OrderItem> activeOrders;
    private final List<OrderItem> noneActiveOrders;
    private final Context context;

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public OrderPagerAdapter(FragmentManager fm, List<OrderItem> activeOrders, List<OrderItem> noneActiveOrders, Context context){
        super(fm);

        if (fm.getFragments() != null) {
            fm.getFragments().clear();
        }

        this.activeOrders = activeOrders;
        this.noneActiveOrders = noneActiveOrders;
        this.context = context;

    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {

            case 0 : return context.getString(R.string.NoneActiveOrder);

            case 1 : {

                // Example: with 3 active orders the title is ActiveOrderWithNum filled with "3";
                // with none it is the plain ActiveOrder string.
                if (activeOrders.size() > 0) {
                    return context.getString(R.string.ActiveOrderWithNum, String.valueOf(activeOrders.size()));
                } else {
                    return context.getString(R.string.ActiveOrder);
                }

            }

            default: return null;

        }
    }

    @Override
    public Fragment getItem(int position) {

        Bundle bundle;
        Fragment fragment;

        switch (position) {

            case 0:

                bundle = new Bundle();

                // If serialising throws, the exception is dropped and the fragment gets a bundle
                // with neither "data" nor "title", because "data" is put first.
                try {
                    bundle.putString("data", toJsonObject(noneActiveOrders).toString());
                    bundle.putString("title", context.getString(R.string.NoneActiveOrder));
                } catch (JSONException ignored) { }

                fragment = new OrderHistoryFragment();
                fragment.setArguments(bundle);

                return fragment;

            case 1:

                bundle = new Bundle();

                try {
                    bundle.putString("data", toJsonObject(activeOrders).toString());
                    // The fragment's title is the plain ActiveOrder string, without the count the
                    // tab shows.
                    bundle.putString("title", context.getString(R.string.ActiveOrder));
                } catch (JSONException ignored) { }

                fragment = new OrderHistoryFragment();
                fragment.setArguments(bundle);

                return fragment;

        }

        return null;
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Builds {"orders":[...]} with one object per item holding id, branch_name, description, date,
     * price and active, in list order; an empty list gives an empty array.
     */
    private JSONObject toJsonObject(List<OrderItem> items) throws JSONException {

        JSONArray array = new JSONArray();

        for (int i = 0; i < items.size(); i++) {

            JSONObject item = new JSONObject();

            item.put("id", items.get(i).getId());
            item.put("branch_name", items.get(i).getBranchName());
            item.put("description", items.get(i).getDescription());
            item.put("date", items.get(i).getDate());
            item.put("price", items.get(i).getPrice());
            item.put("active", items.get(i).isActive());

            array.put(item);

        }

        JSONObject responseObject = new JSONObject();
        responseObject.put("orders", array);

        return responseObject;

    }

}
