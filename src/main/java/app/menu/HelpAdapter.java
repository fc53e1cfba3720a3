/*
 * Lists help topics as single-line rows separated by dividers, and opens the tapped topic in the
 * WebBrowser screen. The topic's URL and a screen title travel in the intent extras under the keys
 * url and title.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnevik.onlineorder.R;
import com.melnevik.onlineorder.WebBrowser;

import java.util.List;

import app.model.HelpItem;

public class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.HelpHolder> {
    private final Context context;
    private final Activity activity;

    private final List<HelpItem>helpItems;

    public HelpAdapter(List<HelpItem> helpItems, Context context, Activity activity) {
        this.helpItems = helpItems;
        this.context = context;
        this.activity=activity;
    }

    /**
     * The title is the same ActivityHelp string for every item, not the item's own title.
     */
    private void openHelpPage(int position, View v) {
        Bundle bundle = new Bundle();
        bundle.putString("url", helpItems.get(position).getUrl());
        bundle.putString("title", context.getString(R.string.ActivityHelp));

        // Started from the activity, so no NEW_TASK flag is needed.
        Intent intent = new Intent(activity, WebBrowser.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return helpItems.size();
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final HelpAdapter.HelpHolder holder, @SuppressLint("RecyclerView") final int position) {
        if (helpItems.size()>0) {

            // Limits titles to one line ending in an ellipsis, so a long title does not make its
            // row taller.
            holder.titleText.setSingleLine(true);
            holder.titleText.setEllipsize(TextUtils.TruncateAt.END);
            // The divider is hidden only on the last row. Both branches set it, so a holder
            // recycled from the last row shows its divider again. INVISIBLE keeps the divider's
            // space, so all rows stay the same height.
            if (position!=helpItems.size()-1)
                holder.divider.setVisibility(View.VISIBLE);
            else
                holder.divider.setVisibility(View.INVISIBLE);
            holder.titleText.setText(helpItems.get(position).getTitle());
            // The whole row layout takes the click, using the position captured at this bind.
            holder.itemLayout.setOnClickListener(v -> openHelpPage(position,v));
        }
    }

    @Override
    public HelpHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.help_cardview, parent, false);

        return new HelpHolder(itemView,context);
    }


    /**
     * Finds the views and sets the typefaces once, when the holder is created.
     */
    static class HelpHolder extends RecyclerView.ViewHolder{
        LinearLayout itemLayout;
        TextView iconText;
        TextView titleText;
        ImageView divider;

        Context context;

        HelpHolder(View view, Context context) {
            super(view);
            this.context=context;
            findViews();
            applyFonts();

        }

        private void findViews(){
            itemLayout = itemView.findViewById(R.id.helpItemLayout);
            iconText = itemView.findViewById(R.id.txtHelpIcon);
            titleText = itemView.findViewById(R.id.txtHelpTitle);
            divider = itemView.findViewById(R.id.imgLine);

        }
        private void applyFonts(){
            Typeface typefaceRegular = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
            Typeface iconFont= Typeface.createFromAsset(context.getAssets(), "razeghiapp.ttf");
            titleText.setTypeface(typefaceRegular);
            iconText.setTypeface(iconFont);

        }
    }
}
