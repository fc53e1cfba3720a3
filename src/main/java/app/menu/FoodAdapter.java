/*
 * Shows a list of ItemGroup foods as cards and keeps each card in step with the shared cart list
 * AppConstants.bagItems. onBindViewHolder draws a card as selected or unselected from that list
 * and wires its add, remove, image and click callbacks. The add and remove buttons change the
 * count, edit the cart, run the color and fade animations in animateCardSelection, and refresh the
 * cart counters on whichever screens have one set. Tapping a card opens a details dialog with a
 * larger image and, for logged-in users, a star that writes favorites to the local DatabaseHelper
 * and posts them to the server through Volley. The server reply then updates the local rows, and
 * closing the dialog may broadcast the new favorite state to the FavoriteFoods screen.
 */
package app.menu;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.melnevik.application.AppController;
import com.melnevik.onlineorder.FavoriteFoods;
import com.melnevik.onlineorder.FoodsMenu;
import com.melnevik.onlineorder.R;
import com.melnevik.onlineorder.SearchResult;
import com.sinarostami.favoritebutton.FavButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.AndroidUtils;
import app.model.Box;
import app.model.FavoriteItem;
import app.model.ItemGroup;
import app.storage.AppConstants;
import app.storage.DatabaseHelper;
import app.storage.PreferenceStore;

import cache.VolleySingleton;
import effects.ImageFadeHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds one card per ItemGroup. The cart, the favorites table and the counters on other screens
 * are all shared with code outside this adapter, so every change made here is visible elsewhere at
 * once.
 */
public class FoodAdapter extends RecyclerView.Adapter<FoodAdapter.FoodViewHolder> {
    /**
     * The caller's list is held by reference, not copied. getItemCount and every bind read it
     * directly. fadeInThumbnail also writes each item's visible flag, so that flag lasts across
     * rebinds.
     */
    private final List<ItemGroup> foods;
    /**
     * Used for colors, strings, fonts, dimensions, PreferenceStore and DatabaseHelper. Every view
     * holder gets this context rather than the parent's.
     */
    private final Context context;
    /**
     * Needed only as the owner of the details Dialog and as the argument to FavButton.init.
     */
    private final Activity activity;
    /**
     * Keeps the three references as given. Nothing is read here, so a null argument only fails
     * later, at the first bind or dialog.
     */
    public FoodAdapter(List<ItemGroup> foods, Context context, Activity activity) {
        this.foods = foods;
        this.context=context;
        this.activity=activity;
    }

    /**
     * Posts one favorite addition as form fields. The reply is handled in onAddFavoriteResponse,
     * which receives the same id so it can mark that local row as synced.
     */
    private void addFavorite(final int id){
        // A StringRequest subclass, so the body comes from the overridden getParams rather than
        // from a JSON body.
        Request<String> jsonReq = new StringRequest(Request.Method.POST,
                "https://www.foodshop.example/v2/favorite",
                response -> onAddFavoriteResponse(id, response),
                error -> onAddFavoriteError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The user id and device code are read fresh from PreferenceStore each time Volley
                // asks for the params, so they reflect the stored values when the request is
                // built.
                params.put("users_ID",String.valueOf(new PreferenceStore(context).getUserId()));
                params.put("imei_code",new PreferenceStore(context).getImei());
                // Carries the id in the shape built by buildFavoriteJson. For id 12 the value is
                // {"foods":[{"ID":12}]}.
                params.put("favorite_add",buildFavoriteJson(id));
                return params;
            }
        };
        // Caching is turned off, so each call reaches the server and gets its own reply.
        jsonReq.setShouldCache(false);
        // 30 second timeout with 0 retries. A failed add is attempted once and then goes to
        // onAddFavoriteError.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the app-wide request queue under its own tag, separate from the delete tag.
        AppController.getInstance().addRequest(jsonReq, "add_fav_req");
    }
    /**
     * Same request shape as addFavorite, but it sends the id under the delete field. The local row
     * is removed only in onDeleteFavoriteResponse, once the server confirms.
     */
    private void deleteFavorite(final int id){
        Request<String> jsonReq = new StringRequest(Request.Method.POST,
                "https://www.foodshop.example/v2/favorite"
                ,
                response -> onDeleteFavoriteResponse(id, response),
                error -> onDeleteFavoriteError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("users_ID",String.valueOf(new PreferenceStore(context).getUserId()));
                params.put("imei_code",new PreferenceStore(context).getImei());
                // Same JSON shape as the add. Only the form field name tells the two requests
                // apart.
                params.put("favorite_delete",buildFavoriteJson(id));
                return params;
            }
        };
        jsonReq.setShouldCache(false);
        // 30 second timeout, up to 5 retries. So one tap can lead to several sends of the same
        // delete before an error reaches onDeleteFavoriteError.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                5,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagged separately from the add request on the shared queue.
        AppController.getInstance().addRequest(jsonReq, "delete_fav_req");
    }

    /**
     * Holds the views of one food card and sets their fonts once, when the holder is created, not
     * on each bind.
     */
    static class FoodViewHolder extends RecyclerView.ViewHolder {
        LinearLayout buttonsLayout;
        CardView cardView;
        ListenableNetworkImageView foodImage;
        TextView nameText;
        TextView descriptionText;
        TextView priceText;
        TextView discountPriceText;
        TextView countText;
        TextView discountText;
        ImageView verticalLine;
        ImageView discountIcon;
        View hollowTransparentView;
        View hollowColoredView;
        Button addButton;
        Button removeButton;
        /**
         * The context passed in by onCreateViewHolder. It is used only to open the font assets.
         */
        Context context;


        /**
         * initializeViews must run before applyTypefaces, because applyTypefaces calls setTypeface
         * on the fields the first method fills. Reversing them would throw a NullPointerException.
         */
        FoodViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            initializeViews();
            applyTypefaces();
        }

        /**
         * Looks up every card view by id in the inflated food_cardview layout. A missing id leaves
         * its field null, and the first use of that field then fails.
         */
        private void initializeViews() {
            discountPriceText = itemView.findViewById(R.id.txtFoodDiscountPrice);
            discountIcon = itemView.findViewById(R.id.imgDiscount);
            discountText = itemView.findViewById(R.id.txtDiscount);
            hollowTransparentView = itemView.findViewById(R.id.hollow_transparent);
            hollowColoredView = itemView.findViewById(R.id.hollow_colored);
            verticalLine = itemView.findViewById(R.id.verticalLine);
            buttonsLayout = itemView.findViewById(R.id.ButtonsLayout);
            LinearLayout linearLayout = itemView.findViewById(R.id.foodCardviewLinearLayout);
            cardView = itemView.findViewById(R.id.foodCardView);
            foodImage = itemView.findViewById(R.id.foodImageView);
            nameText = itemView.findViewById(R.id.txtFoodName);
            descriptionText = itemView.findViewById(R.id.txtFoodDescription);
            priceText = itemView.findViewById(R.id.txtFoodPrice);
            countText = itemView.findViewById(R.id.txtFoodCount);
            addButton = itemView.findViewById(R.id.btnAddFood);
            removeButton = itemView.findViewById(R.id.btnRemoveFood);
        }

        /**
         * Loads four font assets and assigns them by role: medium for the name, light for the
         * description and prices, regular for the count and discount label, and the icon font for
         * the add and remove buttons.
         */
        private void applyTypefaces() {

            // createFromAsset reads the file from the APK assets on each call, so every new holder
            // opens these fonts again.
            Typeface myTypeface = Typeface.createFromAsset(context.getAssets(),"IRANSansMobile.ttf");
            Typeface myTypefaceMedium = Typeface.createFromAsset(context.getAssets(),"IRANSansMobile_Medium.ttf");
            Typeface myTypefaceLight = Typeface.createFromAsset(context.getAssets(),"IRANSansMobile_Light.ttf");
            Typeface myTypefaceIcon= Typeface.createFromAsset(context.getAssets(),"appicons.ttf");

            nameText.setTypeface(myTypefaceMedium);
            descriptionText.setTypeface(myTypefaceLight);
            priceText.setTypeface(myTypefaceLight);
            countText.setTypeface(myTypeface);
            addButton.setTypeface(myTypefaceIcon);
            removeButton.setTypeface(myTypefaceIcon);
            discountText.setTypeface(myTypeface);
            discountPriceText.setTypeface(myTypefaceLight);

        }
    }

    /**
     * The card count is the current size of the shared list. If that list changes, the adapter
     * must be notified before the RecyclerView sees the new size.
     */
    @Override
    public int getItemCount() {
        return foods.size();
    }

    /**
     * Returns the position as the view type, so every position has its own type. RecyclerView
     * reuses holders only within one type, so a holder is never rebound to a different position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Only calls the superclass and adds no behavior of its own.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Rebuilds the whole card from the item and the cart. Colors, visibility, fonts and paint
     * flags are all set explicitly, so an earlier bind leaves no trace on the result.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(FoodViewHolder holder, @SuppressLint("RecyclerView") int position) {


        // With an empty list RecyclerView asks for no binds, so this check only matters if the
        // list is emptied between the count and the bind.
        if (foods.size() > 0) {

            // The name stays on one line and is cut with an ellipsis at the end. The description
            // gets the ellipsis only, so its line count comes from the layout.
            holder.nameText.setSingleLine(true);
            holder.nameText.setEllipsize(TextUtils.TruncateAt.END);
            holder.descriptionText.setEllipsize(TextUtils.TruncateAt.END);

            // Title and summary are set on every bind, whatever the item's state.
            holder.nameText.setText(foods.get(position).getTitle());
            holder.descriptionText.setText(foods.get(position).getSummary());

            // Only the last card gets a 100dp bottom margin, leaving a larger gap below it. All
            // other cards get 5dp, and both branches set all four sides.
            if (position == foods.size() - 1) {
                LinearLayout.LayoutParams cardPar = (LinearLayout.LayoutParams) holder.cardView.getLayoutParams();
                // applyDimension turns dp into pixels for this screen's density, and the int cast
                // truncates. At density 2.0, 8dp is 16px; at density 1.5, 5dp is 7.5, which
                // becomes 7px.
                int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
                int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
                int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
                // At density 2.0 this 100dp bottom margin is 200px, against 10px for the other
                // cards.
                int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                cardPar.setMargins(left, top, right, bottom);
                holder.cardView.setLayoutParams(cardPar);
            } else {
                // The layout params are cast to LinearLayout.LayoutParams, so the card's parent in
                // the layout must be a LinearLayout or the cast throws.
                LinearLayout.LayoutParams cardPar = (LinearLayout.LayoutParams) holder.cardView.getLayoutParams();
                int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
                int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
                int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
                int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
                cardPar.setMargins(left, top, right, bottom);
                holder.cardView.setLayoutParams(cardPar);
            }

            // The card counts as selected only if the cart holds an entry for this food with a
            // quantity above 0.
            int cartIndex = findCartIndex(foods.get(position).getId());

            // The card, button strip and line colors set here match the end colors of
            // animateCardSelection, so a rebind after an add or remove shows the same colors the
            // animation finished on.
            if (cartIndex > -1) {
                // The count shown comes from the cart entry, not from the view. onAddClick and
                // onRemoveClick later read this text back as the current quantity.
                holder.countText.setText(String.valueOf(AppConstants.bagItems.get(cartIndex).getQuantity()));

                // Selected look: card and line in the selected color, button strip in the counter
                // color, and the colored overlay shown in place of the transparent one.
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context,R.color.SelectedCardView));
                holder.buttonsLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.counterLayoutColorTo));
                holder.verticalLine.setBackgroundColor(ContextCompat.getColor(context,R.color.SelectedCardView));
                // INVISIBLE keeps the hidden overlay's space in the layout. The animation path
                // ends with GONE instead.
                holder.hollowColoredView.setVisibility(View.VISIBLE);
                holder.hollowTransparentView.setVisibility(View.INVISIBLE);

                holder.nameText.setTextColor(ContextCompat.getColor(context,R.color.whiteTextColor));
                holder.countText.setTextColor(ContextCompat.getColor(context,R.color.whiteTextColor));
                holder.priceText.setTextColor(ContextCompat.getColor(context,R.color.whiteTextColor));
                holder.discountPriceText.setTextColor(ContextCompat.getColor(context,R.color.whiteTextColor));
                holder.descriptionText.setTextColor(ContextCompat.getColor(context,R.color.DescriptionSelectedColor));
            } else {
                // With no cart entry the count is "0". onRemoveClick then does nothing and
                // onAddClick creates a new entry.
                holder.countText.setText("0");

                // Unselected look: card and button strip in the unselected color, line in its own
                // color, transparent overlay shown.
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context,R.color.UnselectedCardView));
                holder.buttonsLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.UnselectedCardView));
                holder.verticalLine.setBackgroundColor(ContextCompat.getColor(context,R.color.verticalLineColor));
                holder.hollowTransparentView.setVisibility(View.VISIBLE);
                holder.hollowColoredView.setVisibility(View.INVISIBLE);


                holder.nameText.setTextColor(ContextCompat.getColor(context,R.color.colorBlack));
                holder.countText.setTextColor(ContextCompat.getColor(context,R.color.PrimaryTextColor));
                holder.priceText.setTextColor(ContextCompat.getColor(context,R.color.PrimaryTextColor));
                holder.discountPriceText.setTextColor(ContextCompat.getColor(context,R.color.PrimaryTextColor));
                holder.descriptionText.setTextColor(ContextCompat.getColor(context,R.color.DescriptionBasicColor));
            }
            // The lambdas capture the position at bind time. Since each position has its own view
            // type, that position always belongs to this holder.
            holder.addButton.setOnClickListener(v -> onAddClick(holder, position, v));
            holder.removeButton.setOnClickListener(v -> onRemoveClick(holder, position, v));

            // The bundled sample image is shown while the thumbnail loads or if the load fails.
            holder.foodImage.setDefaultImageResId(R.drawable.samplefoodimg);
            // The card always loads the thumbnail URL through the shared Volley ImageLoader.
            holder.foodImage.setImageUrl(foods.get(position).getThumbnailUrl(), VolleySingleton.getInstance().getImageLoader());

            // Runs each time the image changes. fadeInThumbnail plays the fade only the first time
            // for each item.
            holder.foodImage.setImageChangeListener(() -> fadeInThumbnail(position, holder));

            // Loaded here for the price text, whose style changes between italic and normal
            // depending on the discount branch.
            Typeface myTypefaceLight = Typeface.createFromAsset(context.getAssets(),"IRANSansMobile_Light.ttf");

            // isActive false is drawn as unavailable: the finished label and unavailable icon,
            // both buttons disabled and grey, and both prices GONE.
            if (foods.get(position).isActive()) {

                // Undoes what the inactive branch sets: it shows both prices, clears the 45 degree
                // rotation and re-enables the buttons. A rebind that turns an item active again
                // then looks correct.
                holder.priceText.setVisibility(View.VISIBLE);
                holder.discountPriceText.setVisibility(View.VISIBLE);
                // A rotation of 0 undoes the 45 degree tilt used for the finished label.
                holder.discountText.setRotation(0);
                holder.addButton.setTextColor(ContextCompat.getColor(context, android.R.color.holo_green_dark));
                holder.removeButton.setTextColor(ContextCompat.getColor(context, R.color.btnRemoveFood));
                // Both buttons are enabled here. Their clicks only have an effect through the
                // listeners set above.
                holder.addButton.setEnabled(true);
                holder.removeButton.setEnabled(true);

                // When the discount percent is above 0, the struck-through price is getPrice without currency
                // and the discounted price is getDiscountedPrice with currency. isSpecialOffer only chooses
                // between the offer badge and the percent badge.
                if (foods.get(position).getDiscountPercent() > 0 && foods.get(position).isSpecialOffer()) {
                    // Discounted special offer: the offer icon and text replace the percent badge.
                    // bringToFront raises each view above its siblings in the same parent.
                    holder.discountIcon.setVisibility(View.VISIBLE);
                    holder.discountText.setVisibility(View.VISIBLE);
                    // The icon changes between the offer, discount and unavailable images by
                    // branch, so it is set again on every bind.
                    holder.discountIcon.setImageResource(R.drawable.offer);
                    holder.discountIcon.bringToFront();
                    holder.discountText.setText(context.getString(R.string.foodOffer));
                    holder.discountText.bringToFront();
                    holder.discountPriceText.setVisibility(View.VISIBLE);

                    // The original price becomes light italic with the strike-through bit ORed
                    // into the paint flags. The other flags stay as they are.
                    holder.priceText.setTypeface(myTypefaceLight, Typeface.ITALIC);
                    holder.priceText.setText(AndroidUtils.formatNumber(foods.get(position).getPrice()));
                    // The strike-through bit is added to the existing flags. The no-discount
                    // branch later clears only this bit with AND NOT.
                    holder.priceText.setPaintFlags(holder.priceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    // Only the discounted price carries the currency string. The struck price is
                    // shown as the bare formatted number.
                    holder.discountPriceText.setText(AndroidUtils.formatNumber(foods.get(position).getDiscountedPrice()) + context.getString(R.string.Currency));


                } else if (foods.get(position).getDiscountPercent() > 0 && !foods.get(position).isSpecialOffer()) {

                    // Discount without special offer: the discount icon, with text built from the
                    // percent.
                    holder.discountIcon.setVisibility(View.VISIBLE);
                    holder.discountText.setVisibility(View.VISIBLE);
                    holder.discountIcon.setImageResource(R.drawable.discountable);
                    holder.discountIcon.bringToFront();
                    // A discount percent of 15 shows the PercentMark string followed by 15.
                    @SuppressLint("SetTextI18n")
                    String discountValue = context.getString(R.string.PercentMark) + foods.get(position).getDiscountPercent();
                    // The percent value comes straight from getDiscountPercent. It is not
                    // formatted with AndroidUtils.formatNumber.
                    holder.discountText.setText(discountValue);
                    holder.discountText.bringToFront();

                    // Same price layout as the offer branch: original struck through in italic,
                    // discounted price with currency.
                    holder.discountPriceText.setVisibility(View.VISIBLE);
                    holder.priceText.setTypeface(myTypefaceLight, Typeface.ITALIC);
                    holder.priceText.setText(AndroidUtils.formatNumber(foods.get(position).getPrice()));
                    holder.priceText.setPaintFlags(holder.priceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.discountPriceText.setText(AndroidUtils.formatNumber(foods.get(position).getDiscountedPrice()) + context.getString(R.string.Currency));


                } else if (foods.get(position).getDiscountPercent() <= 0) {
                    // The second call sets the light face with NORMAL style. This replaces the
                    // italic style a discount branch may have set on this view.
                    holder.priceText.setTypeface(myTypefaceLight);
                    holder.priceText.setTypeface(myTypefaceLight, Typeface.NORMAL);
                    // AND with the inverse of STRIKE_THRU_TEXT_FLAG clears only that bit and keeps
                    // the other paint flags.
                    holder.priceText.setPaintFlags(holder.priceText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    // With no discount, the single shown price carries the currency.
                    holder.priceText.setText(AndroidUtils.formatNumber(foods.get(position).getPrice()) + context.getString(R.string.Currency));

                    // The discount price is emptied and made INVISIBLE, so it keeps its space in
                    // the layout.
                    holder.discountPriceText.setText("");
                    holder.discountPriceText.setVisibility(View.INVISIBLE);

                    // A special offer without a discount still shows the offer badge over the
                    // card.
                    if (foods.get(position).isSpecialOffer()) {
                        holder.discountText.setVisibility(View.VISIBLE);
                        holder.discountIcon.setVisibility(View.VISIBLE);
                        holder.discountIcon.setImageResource(R.drawable.offer);
                        holder.discountIcon.bringToFront();
                        holder.discountText.setText(context.getString(R.string.foodOffer));
                        holder.discountText.bringToFront();

                    } else {
                        // No discount and no offer: both badge views are hidden but keep their
                        // space.
                        holder.discountText.setVisibility(View.INVISIBLE);
                        holder.discountIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // Unavailable items reuse the badge views for the unavailable icon and the
                // finished text.
                holder.discountIcon.setVisibility(View.VISIBLE);
                holder.discountIcon.setImageResource(R.drawable.unavailable);
                holder.discountIcon.bringToFront();
                holder.discountText.setVisibility(View.VISIBLE);
                holder.discountText.setText(context.getString(R.string.finished));
                holder.discountText.bringToFront();
                // The false argument picks the card offsets: top 10dp on phones, 15dp on tablets,
                // right 2dp. The discountText parent must be a FrameLayout.
                applyDiscountTextMargins(holder.discountText,false);
                // The cards use applyDiscountTextMargins(false) offsets. The details dialog uses true.
                holder.discountText.setRotation(45);
                // Greying the text and calling setEnabled(false) together stop the add and remove
                // listeners from firing.
                holder.addButton.setTextColor(ContextCompat.getColor(context, R.color.disableButton));
                holder.removeButton.setTextColor(ContextCompat.getColor(context, R.color.disableButton));
                holder.addButton.setEnabled(false);
                holder.removeButton.setEnabled(false);


                // GONE drops both prices from the layout. The active branch sets them back to
                // VISIBLE on a later bind.
                holder.priceText.setVisibility(View.GONE);
                holder.discountPriceText.setVisibility(View.GONE);


            }
            // Click listener.
            holder.cardView.setOnClickListener(v -> onItemClick(position, holder, v));
        }
    }

    /**
     * Sets margins on a view whose parent is a FrameLayout; the cast throws otherwise. With true:
     * top 15dp, right 5dp. With false: top 10dp on phones
     * and 15dp on tablets, right 2dp. Left and bottom are always 0.
     */
    private void applyDiscountTextMargins(View view,boolean inDialog) {
        // The cast fails unless the view's parent is a FrameLayout. Both callers pass discountText
        // from a layout where that holds.
        FrameLayout.LayoutParams discountPar =  (FrameLayout.LayoutParams) view.getLayoutParams();
        int top,right,bottom;
        if (inDialog) {
            top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
            right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
            bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, context.getResources().getDisplayMetrics());
            // setMargins takes left, top, right, bottom. The zero bottom value is passed for left
            // too, so both are 0px.
            discountPar.setMargins(bottom, top, right, bottom);
        } else {
            // AndroidUtils.isTablet picks the top offset: 10dp on phones, 15dp on tablets. At
            // density 2.0 these are 20px and 30px.
            if (!AndroidUtils.isTablet(context)) {
                top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
                right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
            } else {
                top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
                right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
            }
            bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, context.getResources().getDisplayMetrics());
            discountPar.setMargins(bottom, top, right, bottom);
        }
        // The changed params are set back on the view so the new margins take effect.
        view.setLayoutParams(discountPar);
    }

    /**
     * Runs the card's color and fade animations. selected with fromAdd plays the full change to
     * the selected look. selected alone plays a short pulse. Not selected plays the change back to
     * the unselected look.
     */
    private void animateCardSelection(boolean selected,boolean fromAdd, CardView cardView, LinearLayout buttonsLayout, ImageView verticalLine,
                                      View hollowTransparentView, View hollowColoredView, TextView nameText,
                                      TextView descriptionText, TextView priceText, TextView discountPriceText, TextView countText) {


        // Colors are read from resources on each call. The card, strip and line colors here are
        // the same resources onBindViewHolder uses for the static looks.
        int colorUnselectedCard = ContextCompat.getColor(context,R.color.UnselectedCardView);
        int colorSelectedCard = ContextCompat.getColor(context,R.color.SelectedCardView);
        int colorMidCard =ContextCompat.getColor(context,R.color.MidColorCardView);
        int colorFrom = ContextCompat.getColor(context,R.color.UnselectedCardView);
        int colorTo = ContextCompat.getColor(context,R.color.counterLayoutColorTo);
        int colorMid = ContextCompat.getColor(context,R.color.counterLayoutColorMid);
        ValueAnimator valueAnimator,layoutAnimate;
        // Both selected cases end their card, strip and line animators at the selected and counter
        // colors, and start them at the end of this branch.
        if (selected) {
            // Defaults for fromAdd: card from unselected to selected color and button strip from
            // unselected to counter color, both over 500ms.
            valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorUnselectedCard, colorSelectedCard);
            layoutAnimate = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            valueAnimator.setDuration(500);
            layoutAnimate.setDuration(500);
            // A further add on a card that is already selected replaces both default animators
            // with a pulse.
            if (!fromAdd){
                // The pulse runs from the selected to the mid color over 250ms, then repeats once
                // in REVERSE, returning to the selected color. The total is 500ms.
                valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorSelectedCard, colorMidCard);
                layoutAnimate = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, colorMid);
                valueAnimator.setDuration(250);
                layoutAnimate.setDuration(250);
                // A repeat count of 1 plus REVERSE plays the animation forward and then backward
                // once.
                valueAnimator.setRepeatCount(1);
                layoutAnimate.setRepeatCount(1);
                valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
                layoutAnimate.setRepeatMode(ValueAnimator.REVERSE);
            } else {
                // The first add also fades the text and overlays. Here colorFrom is read again as
                // the unselected card color, and the name, price and count text fades to it from
                // black.
                colorFrom = ContextCompat.getColor(context,R.color.UnselectedCardView);
                int colorBlack = ContextCompat.getColor(context,R.color.colorBlack);

                int textFrom = ContextCompat.getColor(context,R.color.DescriptionBasicColor);
                int textTo = ContextCompat.getColor(context,R.color.DescriptionSelectedColor);

                // The description moves from its basic color to its selected color over 500ms,
                // matching the colors onBindViewHolder uses for the two states.
                ValueAnimator descriptionColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), textFrom, textTo);
                ValueAnimator textColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorBlack, colorFrom);
                // The transparent overlay's alpha falls from 1 to 0 while the colored overlay's
                // rises from 0 to 1, swapping them over 500ms.
                ValueAnimator alphaTransp = ValueAnimator.ofFloat(1,0);
                ValueAnimator alphaColored = ValueAnimator.ofFloat(0,1);

                descriptionColorAnimator.setDuration(500);
                descriptionColorAnimator.setRepeatCount(0);

                textColorAnimator.setDuration(500);
                textColorAnimator.setRepeatCount(0);

                alphaTransp.setDuration(500);
                alphaTransp.setRepeatCount(0);

                alphaColored.setDuration(500);
                alphaColored.setRepeatCount(0);

                // Each animator's update callback writes the current value to its views.
                // ArgbEvaluator animators give Integer colors and ofFloat animators give Float
                // alphas, matching the casts in the helpers.
                descriptionColorAnimator.addUpdateListener(animation -> setAnimatedTextColor(descriptionText, animation));
                textColorAnimator.addUpdateListener(animation -> setAnimatedTextColors(nameText, priceText, discountPriceText, countText, animation));
                alphaTransp.addUpdateListener(animation -> setViewAlpha(hollowTransparentView, animation));
                alphaColored.addUpdateListener(animation -> setOverlayAlpha(hollowColoredView, animation));

                // When its fade ends the transparent overlay is set to GONE, so it leaves the
                // layout instead of staying at alpha 0.
                alphaTransp.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE differs from the INVISIBLE that onBindViewHolder uses. A later
                        // rebind sets the view to VISIBLE or INVISIBLE again.
                        hollowTransparentView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });

                // The colored overlay is made VISIBLE when its fade starts, so the alpha change
                // from 0 to 1 can be seen.
                alphaColored.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        hollowColoredView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {}

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });

                // All four text and overlay animators start together with the same 500ms duration.
                alphaTransp.start();
                alphaColored.start();

                textColorAnimator.start();
                descriptionColorAnimator.start();

            }
            // One card animator drives both the card background and the vertical line, so in the
            // selected cases the line always matches the card color.
            valueAnimator.addUpdateListener(animation -> setCardAndImageColor(cardView, verticalLine, animation));
            layoutAnimate.addUpdateListener(animation -> setLayoutColor(buttonsLayout, animation));

            // Starting both at once keeps the card and the button strip in step.
            valueAnimator.start();
            layoutAnimate.start();
        } else {
            // Deselect: the card, strip and line return to the unselected look over 450ms, and the
            // text and overlays over 500ms and 450ms.
            colorUnselectedCard = ContextCompat.getColor(context, R.color.UnselectedCardView);
            int colorVerticalLine = ContextCompat.getColor(context, R.color.verticalLineColor);

            // The card goes from the selected to the unselected color, and the strip from the
            // counter color back to the unselected color.
            valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorSelectedCard, colorUnselectedCard);
            layoutAnimate = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, colorFrom);
            // The line has its own animator here, ending at the line color rather than the card
            // color.
            ValueAnimator imageAnimate = ValueAnimator.ofObject(new ArgbEvaluator(), colorSelectedCard, colorVerticalLine);

            valueAnimator.setDuration(450);
            layoutAnimate.setDuration(450);
            imageAnimate.setDuration(450);

            // Separate helpers set the card, strip and line from their own animators, because in
            // this case the line's end color differs from the card's.
            valueAnimator.addUpdateListener(animation -> setCardColor(cardView, animation));
            layoutAnimate.addUpdateListener(animation -> setLayoutBackground(buttonsLayout, animation));
            imageAnimate.addUpdateListener(animation -> setImageBackground(verticalLine, animation));

            valueAnimator.start();
            layoutAnimate.start();
            imageAnimate.start();

            colorUnselectedCard = ContextCompat.getColor(context, R.color.UnselectedCardView);
            int colorBlack = ContextCompat.getColor(context, R.color.colorBlack);

            int textFrom = ContextCompat.getColor(context, R.color.DescriptionBasicColor);
            int textTo = ContextCompat.getColor(context, R.color.DescriptionSelectedColor);

            // Each color here is the reverse of the fromAdd case. The description returns to its
            // basic color and the other text returns to black.
            ValueAnimator descriptionColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), textTo, textFrom);
            ValueAnimator textColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorUnselectedCard, colorBlack);
            // The overlays swap back: the transparent one rises from 0 to 1 and the colored one
            // falls from 1 to 0, over 450ms.
            ValueAnimator alphaTransp = ValueAnimator.ofFloat(0, 1);
            ValueAnimator alphaColored = ValueAnimator.ofFloat(1, 0);

            descriptionColorAnimator.setDuration(500);
            descriptionColorAnimator.setRepeatCount(0);

            textColorAnimator.setDuration(500);
            textColorAnimator.setRepeatCount(0);

            alphaTransp.setDuration(450);
            alphaTransp.setRepeatCount(0);

            alphaColored.setDuration(450);
            alphaColored.setRepeatCount(0);

            descriptionColorAnimator.addUpdateListener(animation -> setTextColorAnimated(descriptionText, animation));
            textColorAnimator.addUpdateListener(animation -> setTextColorsAnimated(nameText, priceText, discountPriceText, countText, animation));
            alphaTransp.addUpdateListener(animation -> setAlphaFade(hollowTransparentView, animation));
            alphaColored.addUpdateListener(animation -> setColoredOverlayAlpha(hollowColoredView, animation));

            // The transparent overlay is made VISIBLE at start, since the add animation may have
            // left it GONE.
            alphaTransp.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    hollowTransparentView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {}

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });

            // The colored overlay is set to GONE once it has faded to 0.
            alphaColored.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    hollowColoredView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });

            // These four start right after the card, strip and line animators, so all seven run at
            // the same time.
            alphaTransp.start();
            alphaColored.start();

            textColorAnimator.start();
            descriptionColorAnimator.start();
        }
    }

    /**
     * Builds and shows a modal details dialog for one food. Each call creates a new Dialog; it is
     * not reused between taps.
     */
    @SuppressLint("SetTextI18n")
    private void showFoodDetails(int position, CardView cardView){
        // Only asks the runtime for a garbage collection. The VM may ignore the request.
        System.gc();
        // A one-element array so the lambdas can set the flag. It records whether the star was
        // tapped while this dialog was open, and onDialogDismissed reads it.
        final boolean[] favoriteClicked = {false};

        // The dialog needs the Activity, not just the context, so that its window belongs to that
        // screen.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.food_details);
        dialog.setCancelable(true);

        ListenableNetworkImageView foodImage = dialog.findViewById(R.id.foodImageView);
        final ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        final TextView nameText = dialog.findViewById(R.id.txtFoodName);
        final TextView descriptionText = dialog.findViewById(R.id.txtFoodDescription);
        final TextView fullDescriptionText = dialog.findViewById(R.id.txtFullDescription);
        final TextView priceText = dialog.findViewById(R.id.txtFoodPrice);
        final TextView discountText = dialog.findViewById(R.id.txtDiscount);
        final ImageView discountIcon = dialog.findViewById(R.id.imgDiscount);
        final TextView discountPriceText = dialog.findViewById(R.id.txtFoodDiscountPrice);
        final View gradientView = dialog.findViewById(R.id.viewGradient);

        // The star is configured only for a logged-in user. Otherwise it is hidden, first
        // INVISIBLE and then GONE below.
        FavButton favButton = dialog.findViewById(R.id.favFood);
        // White outline, yellow fill and the star shape from raw resources, with flashing, random
        // colors and shine all turned off.
        if (new PreferenceStore(context).isLoggedIn()) {
            favButton.setBtnColor(Color.WHITE);
            favButton.setBtnFillColor(Color.YELLOW);
            favButton.setShapeResource(R.raw.star);

            favButton.enableFlashing(false);
            favButton.setAllowRandomColor(false);
            favButton.setShineEnable(false);

            // The initial checked state comes from the local favorites table, not from the server.
            if (new DatabaseHelper(context).isFavorite(foods.get(position).getId())) {
                favButton.setChecked(true);
            }
            // init runs after all setters and after setChecked, with the Activity as its argument.
            favButton.init(activity);
            gradientView.bringToFront();
            favButton.bringToFront();
        }else favButton.setVisibility(View.INVISIBLE);
        discountIcon.bringToFront();
        discountText.bringToFront();
        Button okButton = dialog.findViewById(R.id.btnOk);

        // For a logged-out user this turns the INVISIBLE set above into GONE, so the star takes no
        // space. A click listener is still attached below.
        if (!new PreferenceStore(context).isLoggedIn()) favButton.setVisibility(View.GONE);

        // The handler uses the card view from the list, so it can show or hide that card on the
        // favorites screen.
        favButton.setOnClickListener(v -> onFavoriteClicked(favoriteClicked, favButton, position, cardView, v));

        // The dismissal broadcast runs however the dialog closes: OK button, back button or a
        // touch outside, since it is cancelable.
        dialog.setOnDismissListener(dialog1 -> onDialogDismissed(favoriteClicked, dialog1));

        // The dialog loads its own fonts from assets, including a bold face the cards do not use.
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(),"IRANSansMobile.ttf");
        Typeface myTypefaceBold = Typeface.createFromAsset(context.getAssets(),"IRANSansMobile_Bold.ttf");
        Typeface myTypefaceLight = Typeface.createFromAsset(context.getAssets(),"IRANSansMobile_Light.ttf");
        nameText.setTypeface(myTypefaceBold);
        descriptionText.setTypeface(myTypefaceLight);
        fullDescriptionText.setTypeface(myTypeface);
        discountPriceText.setTypeface(myTypefaceLight);
        discountText.setTypeface(myTypeface);
        okButton.setTypeface(myTypeface);

        // The dialog follows the same price and badge rules as the card. One difference: a
        // discount always shows a badge, and isSpecialOffer only decides which badge.
        if (foods.get(position).isActive()) {

            // With a discount: the badge is shown, the discounted price carries the currency, and
            // the original price is struck through in italic without currency.
            if (foods.get(position).getDiscountPercent() > 0) {
                discountIcon.setVisibility(View.VISIBLE);
                discountText.setVisibility(View.VISIBLE);
                discountIcon.bringToFront();
                discountText.bringToFront();
                // A special offer shows the offer text and icon. Otherwise the badge shows the
                // percent after the PercentMark string, for example 20 becomes that string
                // followed by 20.
                if (foods.get(position).isSpecialOffer()) {
                    discountText.setText(context.getString(R.string.foodOffer));
                    discountIcon.setImageResource(R.drawable.offer);
                } else {
                    @SuppressLint("SetTextI18n") String discountValue = context.getString(R.string.PercentMark) + foods.get(position).getDiscountPercent();
                    discountText.setText(discountValue);
                    discountIcon.setImageResource(R.drawable.discountable);
                }


                discountPriceText.setVisibility(View.VISIBLE);
                discountPriceText.setText(AndroidUtils.formatNumber(foods.get(position).getDiscountedPrice()) + context.getString(R.string.Currency));

                priceText.setTypeface(myTypefaceLight, Typeface.ITALIC);
                priceText.setText(AndroidUtils.formatNumber(foods.get(position).getPrice()));
                priceText.setPaintFlags(priceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                // With no discount, the price is shown in normal style with strike-through
                // cleared, and the discount price view is emptied and INVISIBLE.
                priceText.setTypeface(myTypefaceLight, Typeface.NORMAL);
                priceText.setPaintFlags(priceText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                priceText.setText(AndroidUtils.formatNumber(foods.get(position).getPrice()) + context.getString(R.string.Currency));
                discountPriceText.setText("");
                discountPriceText.setVisibility(View.INVISIBLE);
                // As on the card, a special offer with no discount still shows the offer badge.
                if (foods.get(position).isSpecialOffer()) {
                    discountIcon.setVisibility(View.VISIBLE);
                    discountText.setVisibility(View.VISIBLE);
                    discountIcon.bringToFront();
                    discountText.bringToFront();
                    discountText.setText(context.getString(R.string.foodOffer));
                    discountIcon.setImageResource(R.drawable.offer);
                }else{
                    discountText.setVisibility(View.INVISIBLE);
                    discountIcon.setVisibility(View.INVISIBLE);
                }

            }
        }else {
            // Unavailable items show the unavailable icon and the finished text, tilted 45
            // degrees.
            discountIcon.setImageResource(R.drawable.unavailable);
            discountIcon.bringToFront();
            discountText.setText(context.getString(R.string.finished));
            discountText.bringToFront();
            // The true argument picks the dialog offsets, top 15dp and right 5dp, which differ
            // from the card's.
            applyDiscountTextMargins(discountText,true);
            discountText.setRotation(45);
        }

        // The progress bar is raised above the image until onFoodImageLoaded hides it.
        progressBar.bringToFront();
        // The listener is set before setImageUrl, so it sees the image change when the load
        // completes.
        foodImage.setImageChangeListener(() -> onFoodImageLoaded(progressBar, position, foodImage));
        // A freshly inflated view has no drawable, so the blurred placeholder is shown while the
        // full image loads.
        if (foodImage.getDrawable()==null){
            foodImage.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.foodblure));
        }

        // The dialog uses getFullImageUrl; the card uses getThumbnailUrl.
        foodImage.setImageUrl(foods.get(position).getFullImageUrl(), VolleySingleton.getInstance().getImageLoader());

        // Title and summary are the same fields the card shows.
        nameText.setText(foods.get(position).getTitle());
        descriptionText.setText(foods.get(position).getSummary());

        // getFullDescription must not return null. An empty full description hides fullDescriptionText.
        fullDescriptionText.setVisibility(foods.get(position).getFullDescription().length() > 0 ? View.VISIBLE : View.GONE);
        if (foods.get(position).getFullDescription().length() > 0) fullDescriptionText.setText(foods.get(position).getFullDescription());

        // The OK button dismisses the dialog only if it is still showing.
        okButton.setOnClickListener(v -> dismissDialog(dialog, v));

        // Nothing is held after show. The dialog and its listeners stay alive only through the
        // window until it is dismissed.
        dialog.show();
    }

    /**
     * Returns the index of the first Box whose foodId equals the food id and whose quantity
     * is above 0, or -1 if there is none. A Box with quantity 0 counts as absent.
     */
    private int findCartIndex(int foodId) {
        // Starts at -1, so an empty cart, or one with no matching entry above 0, returns -1.
        int cartIndex = -1;
        for (int i = 0; i < AppConstants.bagItems.size(); i++) {
            if ((foodId == AppConstants.bagItems.get(i).getFoodId()) && AppConstants.bagItems.get(i).getQuantity() > 0) {
                cartIndex = i;
                break;
            }
        }
        return cartIndex;
    }

    /**
     * Wraps one id in an object under "ID", inside an array under "foods". For 7 the result is
     * {"foods":[{"ID":7}]}.
     */
    private String buildFavoriteJson(int foodsId) {
        try {
            JSONObject jo;
            jo = new JSONObject();
            // put with an int cannot fail on a valid key, so the catch below does not run for a
            // normal id.
            jo.put("ID", foodsId);

            JSONArray foods = new JSONArray();
            foods.put(jo);

            // The outer object holds only the foods array, so each request sends exactly one id.
            JSONObject jobj = new JSONObject();
            jobj.put("foods", foods);
            return jobj.toString();

        } catch (Exception ignored) {
            // If building fails, null is returned and becomes the form field's value.
            return null;
        }
    }

    /**
     * Used in the fromAdd case, for the description color. The value is cast to Integer because
     * the animator uses ArgbEvaluator.
     */
    private static void setAnimatedTextColor(TextView textView, ValueAnimator animation) {
        textView.setTextColor((Integer) animation.getAnimatedValue());
    }
    /**
     * Gives the name, price, discount price and count the same animated color on each frame.
     */
    private static void setAnimatedTextColors(TextView nameText, TextView priceText, TextView discountPriceText, TextView countText,ValueAnimator animation) {
        nameText.setTextColor((Integer) animation.getAnimatedValue());
        priceText.setTextColor((Integer) animation.getAnimatedValue());
        discountPriceText.setTextColor((Integer) animation.getAnimatedValue());
        countText.setTextColor((Integer) animation.getAnimatedValue());

    }
    /**
     * Writes the Float alpha from an ofFloat animator. An animator built with ofObject would make
     * this cast throw.
     */
    private static void setViewAlpha(View hollowTransparentView, ValueAnimator animation) {
        hollowTransparentView.setAlpha((Float) animation.getAnimatedValue());
    }
    private static void setOverlayAlpha(View hollowColoredView, ValueAnimator animation) {
        hollowColoredView.setAlpha((Float) animation.getAnimatedValue());
    }
    /**
     * Colors the card and the vertical line together, so in the selected cases they never differ.
     */
    private static void setCardAndImageColor(CardView cardView, ImageView verticalLine, ValueAnimator animation) {
        cardView.setCardBackgroundColor((Integer) animation.getAnimatedValue());
        verticalLine.setBackgroundColor((Integer) animation.getAnimatedValue());
    }

    /**
     * Colors the button strip from its own animator, which has its own start and end colors.
     */
    private static void setLayoutColor(LinearLayout buttonsLayout, ValueAnimator animation) {
        buttonsLayout.setBackgroundColor((Integer) animation.getAnimatedValue());
    }
    /**
     * Used in the deselect case, where the card and the line are colored by separate animators.
     */
    private static void setCardColor(CardView cardView, ValueAnimator animation) {
        cardView.setCardBackgroundColor((Integer) animation.getAnimatedValue());
    }
    private static void setLayoutBackground(LinearLayout buttonsLayout, ValueAnimator animation) {
        buttonsLayout.setBackgroundColor((Integer) animation.getAnimatedValue());
    }
    private static void setImageBackground(ImageView verticalLine, ValueAnimator animation) {
        verticalLine.setBackgroundColor((Integer) animation.getAnimatedValue());
    }
    /**
     * Same as setAnimatedTextColor, registered for the deselect path.
     */
    private static void setTextColorAnimated(TextView textView, ValueAnimator animation) {
        textView.setTextColor((Integer) animation.getAnimatedValue());
    }
    /**
     * Same as setAnimatedTextColors, registered for the deselect path.
     */
    private static void setTextColorsAnimated(TextView nameText, TextView priceText, TextView discountPriceText, TextView countText, ValueAnimator animation) {
        nameText.setTextColor((Integer) animation.getAnimatedValue());
        priceText.setTextColor((Integer) animation.getAnimatedValue());
        discountPriceText.setTextColor((Integer) animation.getAnimatedValue());
        countText.setTextColor((Integer) animation.getAnimatedValue());
    }
    /**
     * Same as setViewAlpha, registered for the deselect path.
     */
    private static void setAlphaFade(View hollowTransparentView, ValueAnimator animation) {
        hollowTransparentView.setAlpha((Float) animation.getAnimatedValue());
    }
    private static void setColoredOverlayAlpha(View hollowColoredView, ValueAnimator animation) {
        hollowColoredView.setAlpha((Float) animation.getAnimatedValue());
    }

    /**
     * Called on each image change in the dialog, the first being the placeholder set right after
     * the listener. Each call hides the progress bar.
     */
    private void onFoodImageLoaded(ProgressBar progressBar, int position, NetworkImageView foodImage) {
        progressBar.setVisibility(View.GONE);
        // When the full image URL contains the fixed marker substring, no fade is applied to the
        // image.
        if (!foods.get(position).getFullImageUrl().contains("foods_default")) {
            new ImageFadeHelper(foodImage).apply();
        }
    }

    /**
     * The isShowing check keeps dismiss from running on a dialog that is already closed.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        if (dialog.isShowing()) dialog.dismiss();
    }

    /**
     * When favButton.isChecked() is true, the favorite is inserted locally first, with 0 as second
     * argument, and then posted. Otherwise only the delete is posted, and the local row goes away
     * in onDeleteFavoriteResponse once the server confirms. On the FavoriteFoods screen the card
     * is shown or hidden to match.
     */
    private void onFavoriteClicked(boolean[] favoriteClicked, FavButton favButton, int position, CardView cardView, View v) {
        // Setting the flag makes onDialogDismissed consider a broadcast. It is set even if the
        // star is toggled on and then off again.
        favoriteClicked[0] = true;
        // isChecked reads the star's state after the tap. True means the user has just marked the
        // food as a favorite.
        if (favButton.isChecked()) {
            DatabaseHelper db = new DatabaseHelper(context);
            // The local row is written before the server replies, so the star stays checked the
            // next time the dialog opens, even if the post fails.
            db.insertFavorite(foods.get(position).getId(), 0);
            addFavorite(foods.get(position).getId());
            if (FavoriteFoods.getActivity() != null) {
                cardView.setVisibility(View.VISIBLE);
            }
        } else {
            // Only the request is sent here. The local row stays until onDeleteFavoriteResponse
            // gets "0" in the reply.
            deleteFavorite(foods.get(position).getId());
            if (FavoriteFoods.getActivity() != null) {
                cardView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Broadcasts only if the favorites screen exists and the star was tapped during this dialog.
     * Otherwise dismissal has no side effects.
     */
    private void onDialogDismissed(boolean[] favoriteClicked, DialogInterface dialog) {
        // FavoriteFoods.getActivity returns a static reference, so this test is about whether that
        // screen is alive, not about which screen opened the dialog.
        if (FavoriteFoods.getActivity() != null) {
            if (favoriteClicked[0]) {
                // The intent action is the one the favorites screen listens for, and the extra
                // "fav" carries the result.
                Intent intent = new Intent(FavoriteFoods.favChangedAction);
                Bundle mBundle = new Bundle();
                // True if any food in this adapter's list has a local favorite row. A delete not
                // yet confirmed by the server still counts.
                boolean anyFavorite = false;
                // Opens a new DatabaseHelper for each item and does not stop at the first match.
                for (int i = 0; i < foods.size(); i++) {
                    if (new DatabaseHelper(context).isFavorite(foods.get(i).getId())) {
                        anyFavorite = true;
                    }
                }
                mBundle.putBoolean("fav", anyFavorite);
                intent.putExtras(mBundle);
                // LocalBroadcastManager delivers only within this app's process and uses the
                // current activity as its context.
                LocalBroadcastManager.getInstance(AppController.getCurrentActivity()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Raises the count by one, creates or updates the cart entry, animates the card and refreshes
     * the counters on other screens.
     */
    private void onAddClick(FoodViewHolder holder, int position, View v) {
        // The quantity is parsed from the count text, which onBindViewHolder sets from the cart.
        // The view and the cart must stay in sync for this to be right.
        int quantity = Integer.parseInt(holder.countText.getText().toString());
        // The count stops at 99. At 99 the method returns before any change, including the counter
        // refresh.
        if (quantity == 99) return;

        quantity++;
        holder.countText.setText(String.valueOf(quantity));

        // Going from 0 to 1 adds a new cart entry and plays the full select animation. Higher
        // counts update the entry and play the pulse.
        if (quantity == 1) {
            animateCardSelection(true, true, holder.cardView, holder.buttonsLayout, holder.verticalLine, holder.hollowTransparentView, holder.hollowColoredView,
                    holder.nameText, holder.descriptionText, holder.priceText, holder.discountPriceText, holder.countText);
            // The entry copies id, title, summary, full price and discount percent from the item
            // as they are at this moment.
            Box box = new Box();
            box.setFoodId(foods.get(position).getId());
            box.setName(foods.get(position).getTitle());
            box.setSubtitle(foods.get(position).getSummary());
            box.setPrice(foods.get(position).getPrice());
            box.setDiscountPercent(foods.get(position).getDiscountPercent());
            // For a first add the quantity is always 1. Later adds change this same entry through
            // findCartIndex.
            box.setQuantity(quantity);
            AppConstants.bagItems.add(box);
        } else {
            // If no matching entry is found, for example because it was removed elsewhere, the
            // count text still changes but the cart does not.
            int cartIndex = findCartIndex(foods.get(position).getId());
            if (cartIndex > -1) AppConstants.bagItems.get(cartIndex).setQuantity(quantity);
            animateCardSelection(true, false, holder.cardView, holder.buttonsLayout, holder.verticalLine, holder.hollowTransparentView, holder.hollowColoredView,
                    holder.nameText, holder.descriptionText, holder.priceText, holder.discountPriceText, holder.countText);
        }

        // Each screen's counter is refreshed only when its static field is set, so closed screens
        // are skipped.
        if (FoodsMenu.cartFab != null) FoodsMenu.updateCartCount();
        if (SearchResult.cartFab != null) SearchResult.updateCartCount();
        if (FavoriteFoods.counterFab != null) FavoriteFoods.updateFabCount();
    }

    /**
     * Lowers the count by one, removing the cart entry at 0. When the count is already 0 only the
     * counters are refreshed.
     */
    private void onRemoveClick(FoodViewHolder holder, int position, View v) {
        // Read from the view, as in onAddClick. A count of 0 skips every change below.
        int quantity = Integer.parseInt(holder.countText.getText().toString());

        // Example: going from 1 to 0 removes the entry and plays the deselect animation. Going
        // from 3 to 2 rewrites the quantity and plays the pulse.
        if (quantity > 0) {
            quantity--;
            int cartIndex = findCartIndex(foods.get(position).getId());
            // Decides the animation: still above 0 keeps the card selected, so the pulse plays
            // instead of the deselect.
            boolean isSelected = quantity > 0;

            // At 0 the entry is removed rather than kept with quantity 0. Above 0 only its quantity
            // is rewritten.
            if (cartIndex > -1) {
                if (quantity > 0) AppConstants.bagItems.get(cartIndex).setQuantity(quantity);
                else AppConstants.bagItems.remove(cartIndex);
            }
            // The count text is updated even when no cart entry was found, so the view can then
            // show a count with no entry behind it.
            holder.countText.setText(String.valueOf(quantity));

            // fromAdd is false here, so a selected result plays the pulse and an unselected one
            // plays the deselect animation.
            animateCardSelection(isSelected, false, holder.cardView, holder.buttonsLayout, holder.verticalLine, holder.hollowTransparentView, holder.hollowColoredView,
                    holder.nameText, holder.descriptionText, holder.priceText, holder.discountPriceText, holder.countText);
        }

        // Refreshed whether or not the count changed, so a tap on 0 still updates any open
        // counters.
        if (FoodsMenu.cartFab != null) FoodsMenu.updateCartCount();
        if (SearchResult.cartFab != null) SearchResult.updateCartCount();
        if (FavoriteFoods.counterFab != null) FavoriteFoods.updateFabCount();
    }

    /**
     * Plays the thumbnail fade only the first time per item. The flag is stored on the item, so
     * scrolling back to a card does not fade it again.
     */
    private void fadeInThumbnail(int position, FoodViewHolder holder) {
        // Uses isVisible as a "fade already shown" marker, checked before the animation starts.
        if (!foods.get(position).isVisible()) {
            Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.food_thumbnail_fadin);
            holder.foodImage.startAnimation(fadeIn);
            // Set after starting the animation, so later image changes for this item skip the
            // fade.
            foods.get(position).setVisible(true);
        }
    }

    /**
     * A tap anywhere on the card opens the dialog for the bound position and passes the card, so
     * the star can hide or show it.
     */
    private void onItemClick(int position, FoodViewHolder holder, View v) {
        showFoodDetails(position, holder.cardView);
    }

    /**
     * Expects a reply of the form {"result":[{"error":"0",...}]}. Only "0" in the first element
     * counts as success.
     */
    private void onAddFavoriteResponse(int foodsId, String response) {
        try {
            // Any parse failure, missing key or empty array throws and is swallowed below, leaving
            // the local row as it was.
            JSONObject jsonObj = new JSONObject(response);
            JSONArray jsonArray = jsonObj.getJSONArray("result");
            JSONObject obj = jsonArray.getJSONObject(0);
            String error = obj.getString("error");
            // The comparison is on the string "0", so a numeric 0 is read through getString as "0"
            // and also matches.
            if (error.equals("0")) {
                List<FavoriteItem> list = new ArrayList<>();
                FavoriteItem it = new FavoriteItem();
                it.setId(foodsId);
                list.add(it);
                // Passes a one-item list holding only the id. The other FavoriteItem fields stay
                // at their defaults.
                new DatabaseHelper(context).markFavoritesSynced(list);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A failed add does nothing. The local row inserted in onFavoriteClicked stays.
     */
    private static void onAddFavoriteError(VolleyError error) {}

    /**
     * Same reply shape as the add. Success deletes the local favorite row for this id.
     */
    private void onDeleteFavoriteResponse(int foodsId, String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            JSONArray jsonArray = jsonObj.getJSONArray("result");
            JSONObject obj = jsonArray.getJSONObject(0);
            String error = obj.getString("error");
            // On any value other than "0", or on a parse failure, the local row stays and the star
            // stays checked on the next open.
            if (error.equals("0")) {
                new DatabaseHelper(context).deleteFavorite(foodsId);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the connection-failure toast after the retries are used up.
     */
    private void onDeleteFavoriteError(VolleyError error) {
        AndroidUtils.showToast(context, context.getString(R.string.CantConnectToServer));
    }

    /**
     * viewType equals the position, from getItemViewType, but every position inflates the same
     * card layout.
     */
    @Override
    public FoodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view to the parent itself. The
        // parent is still used for layout params.
        View foodView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.food_cardview, parent, false);
        // The adapter's context is passed, not the parent's, so fonts are loaded through it.
        return new FoodViewHolder(foodView,context);
    }


}
