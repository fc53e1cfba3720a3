/*
 * Binds a list of DeviceInfo records to discount cards in a RecyclerView. onCreateViewHolder
 * inflates one card per holder. The holder looks up its views once and applies typefaces loaded
 * from the adapter's context. onBindViewHolder then fills the title, usable-in and expiration
 * fields for a position. It also wires a click on the whole card that toggles the expandable
 * description, but only when that record has a description.
 */
package app.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.melnevik.onlineorder.R;
import com.sinarostami.expandabletextview.ExpandableTextView;

import java.util.List;

import app.model.DeviceInfo;

/**
 * Shows discount cards; the description expands and collapses.
 */
public class DiscountAdapter extends RecyclerView.Adapter<DiscountAdapter.DiscountViewHolder> {

    /**
     * The caller's list itself, not a copy; getItemCount and every bind and click read it
     * directly.
     */
    private final List<DeviceInfo> discounts;
    /**
     * Handed to each holder, which loads its font assets from it.
     */
    private final Context context;

    public DiscountAdapter(List<DeviceInfo> discounts, Context context) {
        this.discounts = discounts;
        this.context = context;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public DiscountViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.discount_cardview, viewGroup, false);

        return new DiscountViewHolder(itemView, context);
    }

    @Override
    public void onBindViewHolder(DiscountViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {

        if (discounts.size() > 0) {

            // The title is kept to one line and cut with an ellipsis at the end when too long.
            viewHolder.titleView.setSingleLine(true);
            viewHolder.titleView.setEllipsize(TextUtils.TruncateAt.END);

            // getDescription is read with length(), so it must not be null. An empty description
            // sets the view to GONE so it takes no space, and the click handler then does nothing
            // for this card.
            if (discounts.get(position).getDescription().length() > 0) {
                // Prefixes two line breaks, so the description text starts two lines below the top
                // of its view.
                viewHolder.descriptionView.setText("\n\n" + discounts.get(position).getDescription());
                viewHolder.descriptionView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.descriptionView.setVisibility(View.GONE);
            }

            viewHolder.titleView.setText(discounts.get(position).getTitle());
            viewHolder.usableInView.setText(discounts.get(position).getUsableIn());
            viewHolder.expirationDateView.setText(discounts.get(position).getExpirationDate());

            // The listener captures this bind's position; each rebind of the holder replaces it
            // with one for the new position.
            viewHolder.cardView.setOnClickListener(v -> onDescriptionClick(position, viewHolder, v));

        }
    }

    /**
     * Re-reads the record at the captured position on each click. toggle flips the description
     * between expanded and collapsed, and records with an empty description are left untouched.
     */
    private void onDescriptionClick(int position, DiscountViewHolder viewHolder, View view) {
        if (discounts.get(position).getDescription().length() > 0) {
            viewHolder.descriptionView.toggle();
        }
    }

    @Override
    public int getItemCount() {
        return discounts.size();
    }

    /**
     * Created once per inflated card and reused across binds, so view lookups and font setup run
     * only at creation.
     */
    static class DiscountViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView iconView;
        TextView titleView;
        TextView usableInView;
        TextView expirationDateView;
        /**
         * expirationDateText and usableInText are label views; they receive fonts but the adapter
         * never sets their text.
         */
        TextView expirationDateText;
        TextView usableInText;
        ExpandableTextView descriptionView;
        Context context;

        DiscountViewHolder(View itemView, Context context) {
            super(itemView);

            this.context = context;

            // bindViews must run first, because applyFonts sets typefaces on the fields it fills;
            // the reverse order would meet null fields.
            bindViews();
            applyFonts();

        }

        private void bindViews() {
            cardView = itemView.findViewById(R.id.discountCardView);
            descriptionView = itemView.findViewById(R.id.txtDiscountDescription);
            iconView = itemView.findViewById(R.id.txtDiscountIcon);
            titleView = itemView.findViewById(R.id.txtDiscountTitle);
            usableInText = itemView.findViewById(R.id.txtUsableInText);
            usableInView = itemView.findViewById(R.id.txtUsableIn);
            expirationDateText = itemView.findViewById(R.id.txtExpirationDateText);
            expirationDateView = itemView.findViewById(R.id.txtExpirationDate);
        }

        private void applyFonts() {

            // Each new holder loads these typefaces from the assets again. The names must match
            // font files in the app's assets, or createFromAsset fails.
            Typeface fontNormal = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
            Typeface fontLight = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Light.ttf");
            Typeface fontIcon = Typeface.createFromAsset(context.getAssets(), "razeghiapp.ttf");

            iconView.setTypeface(fontIcon);
            titleView.setTypeface(fontNormal);
            usableInText.setTypeface(fontLight);
            usableInView.setTypeface(fontLight);
            expirationDateText.setTypeface(fontLight);
            expirationDateView.setTypeface(fontLight);
            descriptionView.setTypeface(fontLight);

        }

    }

}
