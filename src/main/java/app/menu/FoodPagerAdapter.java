/*
 * Builds one view-pager page per category, each a FoodListFragment whose arguments hold the
 * category label under "title" and a JSON string of that category's foods under "foods". Foods are
 * matched by looking up the label's category id and checking it against each food's category ids,
 * while the label equal to the allFood string takes every food unfiltered. The pages are recorded
 * by position as the pager instantiates them, so getCachedFragment can hand back a page that is
 * still added.
 */
package app.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melnevik.onlineorder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.fragments.FoodListFragment;
import app.model.Item;
import app.model.ItemGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodPagerAdapter extends FragmentStatePagerAdapter {

    private final FragmentManager fragmentManager;
    private final List<Item> categories;
    private final List<ItemGroup> foods;
    /**
     * Pages by position, filled in instantiateItem; entries are only overwritten, never removed
     * here, so a stale page can stay in the map until getCachedFragment's isAdded check filters it
     * out.
     */
    private final Map<Integer, Fragment> fragments;
    private final Context context;

    @SuppressLint("UseSparseArrays")
    public FoodPagerAdapter(FragmentManager fragmentManager, List<Item> categories,
                            List<ItemGroup> foods, Context context) {

        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.categories = categories;
        this.foods = foods;
        fragments = new HashMap<>();
        this.context = context;
    }

    /**
     * Returns the id of the first category whose label equals the given one, or -1 when no label
     * matches.
     */
    private int getCategoryId(String category) {

        for (int i = 0; i < categories.size(); i++) {

            if (categories.get(i).getLabel().equals(category)) {
                return categories.get(i).getId();
            }
        }

        return -1;
    }

    private List<ItemGroup> getFoodsByCategory(String category) {

        List<ItemGroup> foodsList = new ArrayList<>();

        // A label with no category gives -1, so the page gets an empty list rather than every
        // food.
        int categoryId = getCategoryId(category);
        if (categoryId > -1) {

            for (int i = 0; i < foods.size(); i++) {

                // A food is added once for every category whose id matches, so repeated category ids
                // add it more than once.
                for (int j = 0; j < foods.get(i).getCategories().size(); j++) {

                    if (foods.get(i).getCategories().get(j).getId() == categoryId) {
                        foodsList.add(foods.get(i));
                    }
                }
            }
        }

        return foodsList;
    }

    /**
     * Builds the JSON of the foods in the given category, or of all foods.
     */
    private JSONObject buildFoodsJson(String category) throws JSONException {

        JSONArray foodsArray = new JSONArray();

        List<ItemGroup> foods;
        // The local foods hides the field; for the all-foods label it is the shared full list
        // itself, serialized in its own order.
        if (!category.equals(context.getString(R.string.allFood))) {
            foods = getFoodsByCategory(category);

        } else {
            foods = this.foods;
        }

        for (int i = 0; i < foods.size(); i++) {

            JSONObject foodObject = new JSONObject();

            foodObject.put("id", foods.get(i).getId());
            foodObject.put("name", foods.get(i).getTitle());
            foodObject.put("description", foods.get(i).getSummary());
            foodObject.put("price", foods.get(i).getPrice());
            foodObject.put("meal", foods.get(i).getMeal());
            foodObject.put("thumbnail", foods.get(i).getThumbnailUrl());

            // Only category ids are written, one object each; a food in categories 3 and 7 gets
            // "cats" of [{"cat_id":3},{"cat_id":7}].
            JSONArray catJSONArray = new JSONArray();
            for (int j = 0; j < foods.get(i).getCategories().size(); j++) {
                JSONObject catJSONObject = new JSONObject();
                catJSONObject.put("cat_id", foods.get(i).getCategories().get(j).getId());

                catJSONArray.put(catJSONObject);
            }

            foodObject.put("cats", catJSONArray);
            foodObject.put("full_img_url", foods.get(i).getFullImageUrl());
            foodObject.put("full_description", foods.get(i).getFullDescription());
            foodObject.put("discount", foods.get(i).getDiscountPercent());
            foodObject.put("pad", foods.get(i).getDiscountedPrice());
            foodObject.put("active", foods.get(i).isActive());
            foodObject.put("special_offer", foods.get(i).isSpecialOffer());

            foodsArray.put(foodObject);
        }

        JSONObject json = new JSONObject();
        json.put("foods", foodsArray);

        return json;
    }

    @Override
    public int getCount() {

        return categories.size();
    }

    @Override
    public int getItemPosition(Object object) {

        // Every page reports POSITION_NONE, so on a data change the pager drops each page and
        // rebuilds it through getItem from the current categories and foods.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Object object = super.instantiateItem(container, position);

        if (object instanceof Fragment) {
            // The page itself is recorded (a state pager adds its pages without a tag) so that
            // getCachedFragment can look the page up later.
            fragments.put(position, (Fragment) object);
        }

        return object;
    }

    @Override
    public Fragment getItem(int position) {

        Bundle args = new Bundle();
        args.putString("title", categories.get(position).getLabel());

        // If building the JSON throws, "foods" is left unset and the fragment still receives its
        // title.
        try {
            args.putString("foods", buildFoodsJson(categories.get(position).getLabel()).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Fragment fragment = new FoodListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Callers use this to reach a live page by its position without creating one.
     */
    public Fragment getCachedFragment(int position) {
        Fragment fragment = fragments.get(position);
        // Returns null for a position that was never instantiated, or once that page is gone.
        return fragment != null && fragment.isAdded() ? fragment : null;
    }
}
