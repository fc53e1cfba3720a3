/*
 * Shows past orders from a JSON string passed in the fragment arguments, or an empty-state page
 * when there are none. onCreate keeps the string, and onCreateView parses it into OrderItem
 * objects. The layout is then chosen by whether any order was read: a RecyclerView backed by an
 * OrderListAdapter, or a page whose three labels get fonts from the app assets.
 */
package app.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.menu.OrderListAdapter;

import java.util.ArrayList;
import java.util.List;

import app.model.OrderItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryFragment extends Fragment {
    RecyclerView recyclerView;
    OrderListAdapter adapter;
    List<OrderItem> orders;
    String json;

    /**
     * Appends one OrderItem per entry of the "orders" array. With no such array nothing is added,
     * and a missing field throws, keeping the orders read so far.
     */
    private void parseOrders() throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        JSONArray data = jsonObject.optJSONArray("orders");
        if(data!=null)  {
            for (int i = 0; i < data.length(); i++) {
                OrderItem orderItem = new OrderItem();
                orderItem.setId(data.getJSONObject(i).getInt("id"));
                orderItem.setBranchName(data.getJSONObject(i).getString("branch_name"));
                orderItem.setDescription(data.getJSONObject(i).getString("description"));
                orderItem.setDate(data.getJSONObject(i).getString("date"));
                // Price is read as text, so a number in the JSON arrives in its string form; for
                // example, 12000 becomes "12000".
                orderItem.setPrice(data.getJSONObject(i).getString("price"));
                orderItem.setActive(Boolean.parseBoolean(data.getJSONObject(i).getString("active")));

                orders.add(orderItem);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The order JSON travels under the "data" key.
            json = bundle.getString("data");
            String title= bundle.getString("title");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        orders =new ArrayList<>();
        try {
            parseOrders();
        } catch (JSONException ex) {

        }

        // A parse error is swallowed above. An error on the first entry therefore lands here with
        // an empty list and shows the no-order page, while an error later on shows only the orders
        // before it.
        if (orders.size()>0) {
            View root = inflater.inflate(com.melnevik.onlineorder.R.layout.order_history_fragment, container, false);

            adapter = new OrderListAdapter(orders, requireContext(), requireActivity());
            recyclerView = root.findViewById(com.melnevik.onlineorder.R.id.orderRecycleView);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            return root;
        }
        else
        {
            View root = inflater.inflate(com.melnevik.onlineorder.R.layout.no_order_page, container, false);

            TextView txtNoOrder=root.findViewById(com.melnevik.onlineorder.R.id.txtNoOrderIcon);
            TextView txtCaption=root.findViewById(com.melnevik.onlineorder.R.id.txtCaption);
            TextView txtDescription=root.findViewById(com.melnevik.onlineorder.R.id.txtDescription);

            // Medium weight for the caption, light for the description, and an icon font for the
            // glyph label.
            Typeface font=Typeface.createFromAsset(requireActivity().getAssets(),"IRANSansMobile_Medium.ttf");
            Typeface fontLight=Typeface.createFromAsset(requireActivity().getAssets(),"IRANSansMobile_Light.ttf");
            Typeface icon=Typeface.createFromAsset(requireActivity().getAssets(),"appicons.ttf");

            txtNoOrder.setTypeface(icon);
            txtCaption.setTypeface(font);
            txtDescription.setTypeface(fontLight);

            return root;
        }
    }
}
