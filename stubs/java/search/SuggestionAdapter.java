// Stand-in for the search view library's suggestion adapter (that library is not served by any registry).
// Lists the given items that contain the typed text, or the search history while nothing is typed. Each row
// is a TextView with the id R.id.textView_item_text; a tap on a row reaches the OnItemClickListener.
package search;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnevik.onlineorder.R;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(android.view.View view, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(TextView view) {
            super(view);
        }
    }

    private final List<SearchItem> items;
    private final SearchHistory history;
    private final List<CharSequence> shown = new ArrayList<>();
    private OnItemClickListener listener;

    public SuggestionAdapter(Context context, List<SearchItem> items) {
        this.items = items;
        history = new SearchHistory(context);
        filter("");
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Called by the SearchView whenever the typed text changes. */
    public void filter(CharSequence query) {
        shown.clear();
        if (query.length() == 0) {
            shown.addAll(history.getTexts());
        } else {
            for (SearchItem item : items) {
                if (item.getText().toString().contains(query)) shown.add(item.getText());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setId(R.id.textView_item_text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int pad = Math.round(12 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(pad + pad, pad, pad + pad, pad);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(shown.get(position));
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(v, holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}
