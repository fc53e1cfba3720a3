/*
 * Shows a scrolling list of foods built from a JSON string passed in the fragment arguments.
 * onCreate stores the string. onCreateView parses it into ItemGroup objects, each with nested
 * category Items, then gives that list to a FoodAdapter attached to the RecyclerView. onResume
 * asks the adapter to redraw. The parse must run before the adapter is built, because the adapter
 * is given the same list object the parse fills.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.menu.FoodAdapter;

import java.util.ArrayList;
import java.util.List;

import app.model.Item;
import app.model.ItemGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodListFragment extends Fragment {

    RecyclerView recyclerView;
    FoodAdapter adapter;
    List<ItemGroup> foods;
    String json;

    /**
     * Walks the "foods" array and appends one ItemGroup per entry. A missing or non-array "foods"
     * key leaves the list empty. Any missing or mistyped field throws and stops the loop, but the
     * entries already added stay in the list.
     */
    private void parseFoods() throws JSONException {
        JSONObject response=new JSONObject(json);
        JSONArray data=response.optJSONArray("foods");
        if(data!=null) {
            for (int i = 0; i < data.length(); i++) {
                ItemGroup foodItem = new ItemGroup();

                foodItem.setId(data.getJSONObject(i).getInt("id"));
                foodItem.setTitle(data.getJSONObject(i).getString("name"));
                foodItem.setSummary(data.getJSONObject(i).getString("description"));
                foodItem.setPrice(data.getJSONObject(i).getInt("price"));
                foodItem.setMeal(data.getJSONObject(i).getInt("meal"));
                foodItem.setThumbnailUrl(data.getJSONObject(i).getString("thumbnail"));

                // Only the cat_id of each category is read; the other Item fields stay unset.
                JSONArray cats = data.getJSONObject(i).getJSONArray("cats");
                List<Item> categories = new ArrayList<>();
                for(int j=0,l=cats.length();j<l;j++) {
                    Item category = new Item();
                    category.setId(cats.getJSONObject(j).getInt("cat_id"));
                    categories.add(category);
                }
                foodItem.setCategories(categories);

                foodItem.setFullDescription(data.getJSONObject(i).getString("full_description"));
                foodItem.setFullImageUrl(data.getJSONObject(i).getString("full_img_url"));

                foodItem.setDiscountPercent(data.getJSONObject(i).getInt("discount"));
                foodItem.setDiscountedPrice(data.getJSONObject(i).getInt("pad"));
                // active is read as a string and parsed, so only "true" in any letter case gives
                // true, and every other value gives false.
                foodItem.setActive(Boolean.parseBoolean(data.getJSONObject(i).getString("active")));
                foodItem.setSpecialOffer(data.getJSONObject(i).getBoolean("special_offer"));

                foods.add(foodItem);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String caption = bundle.getString("title");
            json = bundle.getString("foods");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(com.melnevik.onlineorder.R.layout.food_recycleview,container,false);
        // A fresh list each time the view is built, so a recreated view does not show every food
        // twice.
        foods=new ArrayList<>();
        try {
            parseFoods();
        } catch (JSONException error) {
            // A parse error is only logged, so the screen still shows whatever foods were read
            // before it.
            error.printStackTrace();
        }
        adapter=new FoodAdapter(foods,requireActivity().getBaseContext(),getActivity());
        recyclerView=view.findViewById(com.melnevik.onlineorder.R.id.foodRecycleView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager=new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return view;

    }
}
