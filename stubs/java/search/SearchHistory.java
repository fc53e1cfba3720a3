// Stand-in for the search view library's history table (that library is not served by any registry).
// Keeps the searched texts, newest first and without repeats, in SharedPreferences so they last across runs;
// SuggestionAdapter shows them while the search box is empty.
package search;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class SearchHistory {

    private static final int MAX_ITEMS = 20;
    private final SharedPreferences prefs;

    public SearchHistory(Context context) {
        prefs = context.getSharedPreferences("search_history", Context.MODE_PRIVATE);
    }

    public void add(SearchItem item) {
        List<String> texts = getTexts();
        texts.remove(item.getText().toString());
        texts.add(0, item.getText().toString());
        prefs.edit().putString("items", new JSONArray(texts.subList(0, Math.min(texts.size(), MAX_ITEMS))).toString()).apply();
    }

    List<String> getTexts() {
        List<String> texts = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("items", "[]"));
            for (int i = 0; i < array.length(); i++) texts.add(array.getString(i));
        } catch (JSONException ignored) {
        }
        return texts;
    }
}
