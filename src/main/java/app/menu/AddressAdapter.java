/*
 * Shows saved addresses as cards in a RecyclerView, working in one of two modes chosen at
 * construction. With selectMode false, each card offers edit and delete. Delete asks for
 * confirmation, sends an AddressDeleteRequest through Volley, and on a JSON reply with error "0"
 * removes the entry from Addresses.addresses and refreshes the list. With selectMode true, each
 * card shows a delivery price computed from orderTotal, and tapping stores the address in
 * AppConstants.selectedAddress and closes the activity. Other screens get their results from
 * static AppConstants fields rather than intent extras.
 */
package app.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.melnevik.application.AppController;
import com.melnevik.onlineorder.AddAddress;
import com.melnevik.onlineorder.Addresses;
import com.melnevik.onlineorder.OrderFinalStep;
import com.melnevik.onlineorder.R;

import java.util.List;

import app.model.Address;
import app.model.AndroidUtils;
import app.model.NotificationCard;
import app.storage.AppConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressHolder> {
    /**
     * AddressDeleteRequest reads this list and context directly, so both are package-visible.
     * Every position used in this class indexes into this list.
     */
    final List<Address> addresses;
    final Context context;
    /**
     * A single non-cancelable dialog, created once in the constructor and reused for every delete.
     * It is shown before the request is queued and dismissed on both the response path and the
     * error path.
     */
    private final ProgressDialog progressDialog;
    private final Activity activity;
    private final boolean openFinalStep;
    /**
     * Compared directly with each address's gift threshold in getDeliveryPrice, so it must use the
     * same units as the prices.
     */
    private final int orderTotal;
    private final boolean selectMode;

    public AddressAdapter(List<Address> addresses, Context context, Activity activity, boolean selectMode, boolean openFinalStep, int orderTotal) {
        this.addresses=addresses;
        this.context=context;
        this.activity=activity;
        this.selectMode=selectMode;
        this.openFinalStep=openFinalStep;
        this.orderTotal=orderTotal;
        // Built from the activity rather than the context, because a dialog needs an activity
        // window to attach to.
        this.progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(context.getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);

    }
    /**
     * Starts from getDeliveryPrice(). When getGiftAllowedFrom() is not -1 and orderTotal reaches it, getGiftPrice()
     * is returned instead. Example: deliveryPrice 5000, giftAllowedFrom 100000, giftPrice 0, orderTotal 120000 gives
     * 0; with orderTotal 80000 it gives 5000.
     */
    private int getDeliveryPrice(int position) {
        int deliveryPrice=addresses.get(position).getDeliveryPrice();
        if (addresses.get(position).getGiftAllowedFrom()!=-1) {
            //دارای محدودیت فروش می باشد
            if (orderTotal>=addresses.get(position).getGiftAllowedFrom())
                //میزان خرید بیشتر از حداقل می باشد
                deliveryPrice=addresses.get(position).getGiftPrice();
        }
        return deliveryPrice;
    }
    /**
     * Expects a body shaped like {"result":[{"error":...,"error_body":...}]}, and reads only the
     * first element of result. The error value "0" means success; any other value shows error_body
     * as a toast. A body that fails to parse, or lacks these keys, lands in the catch, which only
     * closes the progress dialog and shows no message.
     */
    private void onDeleteResponse(int position,String messageBody) {
        if (progressDialog.isShowing()) progressDialog.dismiss();

        try {
            // Change this message to JSON Object.
            JSONObject dataObject = new JSONObject(messageBody);

            // Getting the Array From JSON Object.
            JSONArray resultArray = dataObject.getJSONArray("result");

            JSONObject jsonPartArray=resultArray.getJSONObject(0);

            String error=jsonPartArray.getString("error");
            if (error.equals("0")) {
                    // notifyDataSetChanged rebinds every row, so each click listener is created
                    // again with the position it now has.
                    Addresses.addresses.remove(position);
                    notifyDataSetChanged();
            } else {
                progressDialog.dismiss();
                AndroidUtils.showToast(context,jsonPartArray.getString("error_body"));
            }


        } catch (final Exception e1) {
            progressDialog.dismiss();
        }
    }
    /**
     * Volley calls this on a network failure, a timeout or an error status. It hides the progress
     * dialog and toasts the error's message.
     */
    private void onDeleteError(VolleyError error) {
        if (progressDialog.isShowing()) progressDialog.dismiss();
        AndroidUtils.showToast(context,error.getMessage());
    }
    /**
     * Closes the confirmation dialog, shows the progress dialog and queues the request. The result
     * arrives later in onDeleteResponse or onDeleteError.
     */
    private void deleteAddress(Dialog dialog,int position,View view) {
        if(dialog.isShowing()) dialog.dismiss();
        progressDialog.show();

        AddressDeleteRequest stringRequest = new AddressDeleteRequest(this, Request.Method.POST, "https://api.example/v3/address/new", response -> onDeleteResponse(position, response), this::onDeleteError, position);
        stringRequest.setShouldCache(false);
        // The timeout is 20 * 1500 = 30000 ms with 0 retries, so a slow delete is sent once and
        // reported as an error after 30 seconds instead of being sent again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                20 * 1500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addRequest(stringRequest, "user_address_delete");

    }

    private static void dismissDialog(Dialog dialog,View view) {
        if (dialog.isShowing()) dialog.dismiss();
    }
    /**
     * Builds a new confirmation dialog from warning_popup on each call. Delete goes to
     * deleteAddress for the same position, and Cancel only closes the dialog. Because the dialog
     * is cancelable, the back key also closes it without deleting.
     */
    private void showDeleteDialog(int position,View view) {
        final Dialog dialog = new Dialog(activity);
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_popup);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView txtTitle=dialog.findViewById(R.id.txtTitle);
        TextView txtHeader =dialog.findViewById(R.id.txtHeader);
        Button btnConfirm=dialog.findViewById(R.id.btnConfirm);
        Button btnCancel=dialog.findViewById(R.id.btnCancel);

        Typeface typfaceMedium = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Medium.ttf");
        Typeface typefaceRegular = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
        txtTitle.setTypeface(typefaceRegular);
        btnConfirm.setTypeface(typfaceMedium);
        btnCancel.setTypeface(typfaceMedium);
        txtHeader.setTypeface(typfaceMedium);
        btnConfirm.setText(context.getString(R.string.Delete));
        btnCancel.setText(context.getString(R.string.Cancel));
        txtHeader.setText(context.getString(R.string.DeleteAddress));
        txtTitle.setText(context.getString(R.string.DeleteAddressWarning));
        btnConfirm.setOnClickListener(v -> deleteAddress(dialog,position,v));
        btnCancel.setOnClickListener(v -> dismissDialog(dialog,v));

        dialog.show();

    }
    /**
     * The address to edit is handed over through AppConstants.editedAddress, not the intent. It must be
     * set before the screen starts.
     */
    private void editAddress(int position,View view) {
        AppConstants.editedAddress=addresses.get(position);
        AddAddress.start(activity,true);

    }

    /**
     * A negative price blocks selection. Otherwise the address is stored in AppConstants.selectedAddress
     * and this screen closes. When openFinalStep is set, the final-step screen is started first so
     * it opens from here.
     */
    private void selectAddressForCheckout(int position,View view) {
        if (addresses.get(position).getDeliveryPrice()>=0 ){
            AppConstants.selectedAddress=addresses.get(position);
            if (openFinalStep) {
                Intent intent = new Intent(activity, OrderFinalStep.class);
                activity.startActivity(intent);
            }
            activity.finish();
        }
        else
            AndroidUtils.showToast(context, AppConstants.currentBranch.getPricePlan().equals(NotificationCard.labelA) ?AppConstants.pricePlanAToast:AppConstants.pricePlanBToast);

    }

    /**
     * Follows the same flow as selectAddressForCheckout, but a negative price shows a fixed
     * out-of-service toast instead of the price-plan text. In select mode this handler is bound to
     * the whole card, while selectAddressForCheckout is bound to the button.
     */
    private void selectAddress(int position,View view) {
        if (addresses.get(position).getDeliveryPrice()>=0 ) {
            AppConstants.selectedAddress = addresses.get(position);
            if (openFinalStep) {
                Intent intent = new Intent(activity, OrderFinalStep.class);
                activity.startActivity(intent);
            }
            activity.finish();
        } else
            AndroidUtils.showToast(context, context.getString(R.string.OutOfLocationService));

    }


    /**
     * Sets the margins, texts and listeners for one row. Each listener captures the position
     * passed to this bind.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final AddressHolder holder, @SuppressLint("RecyclerView") final int position) {

        LinearLayout.LayoutParams lp;
        // The last card gets a 90dp bottom margin instead of 5dp, which leaves space below the
        // final item. Values are converted from dp to pixels, so at density 2.0 the 8dp sides
        // become 16 px and the 90dp bottom becomes 180 px.
        if (position == addresses.size()-1) {
            lp = (LinearLayout.LayoutParams) holder.cardView.getLayoutParams();
            int marginSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, context.getResources().getDisplayMetrics());
            int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, context.getResources().getDisplayMetrics());
            int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90f, context.getResources().getDisplayMetrics());
            lp.setMargins(marginSide, marginTop, marginSide, marginBottom);
        }else {
            lp = (LinearLayout.LayoutParams) holder.cardView.getLayoutParams();
            int marginSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, context.getResources().getDisplayMetrics());
            int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, context.getResources().getDisplayMetrics());
            lp.setMargins(marginSide, marginBottom, marginSide, marginBottom);
        }
        // Both branches set all four margins, so a holder recycled from the last row loses its
        // 90dp bottom. Calling setLayoutParams makes the new margins take effect.
        holder.cardView.setLayoutParams(lp);

        holder.addressText.setText(addresses.get(position).getLocation());
        holder.locationIcon.setText(context.getString(R.string.LocationIcon));
        holder.locationText.setText(addresses.get(position).getName());

        // In manage mode the delete and edit buttons get their listeners. In select mode delete is
        // hidden and the edit button becomes the select button.
        if (!selectMode) {
            holder.deleteButton.setOnClickListener(v -> showDeleteDialog(position,v));
            holder.editButton.setOnClickListener(v -> editAddress(position,v));
        } else {
            holder.locationIcon.setText(context.getString(R.string.LocationIcon));
            holder.locationText.setText(addresses.get(position).getName());
            //Set Delivery Price for selected address
            holder.deliveryPriceText.setVisibility(View.VISIBLE);
            int deliveryPrice=getDeliveryPrice(position);
            // A value of -1 shows the current branch's price-plan tag instead of a price, 0 shows
            // the free label, and any other value goes through AndroidUtils.formatNumber with the
            // DeliveryPrice label before it and the currency after it.
            if(deliveryPrice==-1) {
                holder.deliveryPriceText.setText(AppConstants.currentBranch.getPricePlan().equals(NotificationCard.labelA) ?AppConstants.pricePlanATag:AppConstants.pricePlanBTag);
            }
            else if(deliveryPrice==0) {
                holder.deliveryPriceText.setText(context.getString(R.string.DeliveryPrice) + " " + context.getString(R.string.Free));
            }
            else {
                String strCost = AndroidUtils.formatNumber(deliveryPrice);
                holder.deliveryPriceText.setText(context.getString(R.string.DeliveryPrice) + " " + strCost + context.getString(R.string.Currency));
            }

            // INVISIBLE rather than GONE keeps the button's space, so the rest of the card does
            // not shift.
            holder.deleteButton.setVisibility(View.INVISIBLE);
            holder.editButton.setText(context.getString(R.string.SelectAddress));
            holder.editButton.setOnClickListener(v -> selectAddressForCheckout(position,v));
            holder.cardView.setOnClickListener(v -> selectAddress(position,v));
        }

    }

    @Override
    public AddressHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated with attachToRoot false because RecyclerView attaches item views itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.address_cardview, parent, false);
        // The holder gets the adapter's context, not the parent's, and uses it for assets and
        // strings.
        return new AddressHolder(itemView,context);
    }



    @Override
    public int getItemCount() {
        return addresses.size();
    }




    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }


    /**
     * Finds the card's views and sets their typefaces once, when the holder is created. Binding
     * then only changes texts, visibility and listeners.
     */
    static class AddressHolder extends RecyclerView.ViewHolder{
        CardView cardView;
        TextView locationIcon;
        TextView locationText;
        TextView addressText;
        TextView addressIcon;
        TextView deliveryPriceText;
        Button deleteButton;
        Button editButton;
        Context context;



        AddressHolder(View itemView, Context context) {
            super(itemView);
            this.context=context;
            // findViews must run before applyFonts, which uses the views it assigns.
            findViews();
            applyFonts();
        }



        private void findViews(){
            cardView = itemView.findViewById(R.id.addressCardView);
            locationIcon = itemView.findViewById(R.id.txtLocationIcon);
            locationText = itemView.findViewById(R.id.txtLocation);
            addressText = itemView.findViewById(R.id.txtAddress);
            addressIcon = itemView.findViewById(R.id.txtAddressIcon);
            deliveryPriceText = itemView.findViewById(R.id.txtDeliveryPrice);


            editButton = itemView.findViewById(R.id.btnEditAddress);
            deleteButton = itemView.findViewById(R.id.btnDeleteAddress);
        }
        private void applyFonts(){
            Typeface textfontRegular= Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
            Typeface iconFont=Typeface.createFromAsset(context.getAssets(), "razeghiapp.ttf");
            addressText.setTypeface(textfontRegular);
            addressIcon.setTypeface(iconFont);
            editButton.setTypeface(textfontRegular);
            deleteButton.setTypeface(textfontRegular);
            locationText.setTypeface(textfontRegular);
            locationIcon.setTypeface(iconFont);
            deliveryPriceText.setTypeface(textfontRegular);
            // The address icon text is the same on every row, so it is set once here instead of on
            // each bind.
            addressIcon.setText(context.getString(R.string.AddressIcon));
        }
    }


}
