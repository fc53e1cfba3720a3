/*
 * Shows events as cards. Each position reads its title, date, thumbnail URL and link URL from the
 * Address object at the same index of the list given to the constructor, and a card click opens
 * the link in WebBrowser under the events screen title. The list is kept by reference, so whoever
 * changes it must notify the adapter for item count and bound cards to stay in agreement.
 */
package app.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.melnevik.onlineorder.R;
import com.melnevik.onlineorder.WebBrowser;

import app.model.Address;

import java.util.List;

import cache.VolleySingleton;

/**
 * Adapter for the events RecyclerView.
 * <ul>
 *     <li>Binds the title, date and image of each event card.</li>
 *     <li>Clicking a card opens the event URL inside WebBrowser.</li>
 * </ul>
 */
public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventViewHolder> {

    /**
     * The caller's list itself, assigned directly; the adapter reads it on every count, bind and
     * click.
     */
    private final List<Address> events;
    private final Context context;
    private final Activity activity;

    public EventsAdapter(List<Address> events, Context context, Activity activity) {
        this.events = events;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, @SuppressLint("RecyclerView") int position) {
        if (events.size() > 0) {
            // Title and date are each forced onto one line, with an ellipsis at the end when the
            // text is too long.
            holder.eventTitle.setSingleLine(true);
            holder.eventTitle.setEllipsize(TextUtils.TruncateAt.END);

            holder.eventDate.setSingleLine(true);
            holder.eventDate.setEllipsize(TextUtils.TruncateAt.END);

            // The event model reuses the Address class.
            holder.eventTitle.setText(events.get(position).getTitle());
            holder.eventDate.setText(events.get(position).getDate());

            // Falls back to the launcher icon only when the view holds no drawable yet.
            if (holder.eventImage.getDrawable() == null) {
                holder.eventImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.mipmap.ic_launcher));
            }

            // The shared ImageLoader from VolleySingleton loads the thumbnail for this URL into
            // the view.
            holder.eventImage.setImageUrl(events.get(position).getThumbnailUrl(), VolleySingleton.getInstance().getImageLoader());

            // Captures this bind's position; openEventUrl indexes the list again at click time, so
            // that index must still exist when the card is tapped.
            holder.eventCardView.setOnClickListener(view -> openEventUrl(position, view));
        }
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_cardview, parent, false);
        return new EventViewHolder(view, context);
    }

    /**
     * Opens the URL of the event at the given position in WebBrowser.
     */
    private void openEventUrl(int position, View view) {
        // Sends the event link and the events screen title as the "url" and "title" extras.
        Intent intent = new Intent(activity, WebBrowser.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", events.get(position).getUrl());
        bundle.putString("title", context.getString(R.string.ActivityEvents));
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    static class EventViewHolder extends RecyclerView.ViewHolder {
        Context context;
        CardView eventCardView;
        NetworkImageView eventImage;
        TextView eventTitle;
        TextView eventDate;

        /**
         * Views are looked up and typefaces applied once per holder, not on every bind.
         */
        EventViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            bindViews();
            setTypefaces();
        }

        private void bindViews() {
            eventCardView = itemView.findViewById(R.id.eventCardview);
            eventImage = itemView.findViewById(R.id.eventImageView);
            eventTitle = itemView.findViewById(R.id.txtEventTitle);
            eventDate = itemView.findViewById(R.id.txtEventDate);
        }

        private void setTypefaces() {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
            Typeface typefaceLight = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Light.ttf");

            eventTitle.setTypeface(typeface);
            eventDate.setTypeface(typefaceLight);
        }
    }
}
