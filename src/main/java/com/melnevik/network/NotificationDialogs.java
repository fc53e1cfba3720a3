/*
 * Builds and shows notification popups (discount offer, event, discount notice, plain message and
 * long-wait order) over whatever activity AppController.getCurrentActivity() returns. The
 * OnUiThread entry points hop onto that activity's UI thread, where a private show method inflates
 * the shared notification_popup layout, fills in the title, description, icon glyph, colours and
 * fonts, and wires the buttons. Button handlers either dismiss the dialog, or start Discounts,
 * WebBrowser or TrackingOrder with FLAG_ACTIVITY_NEW_TASK and then dismiss it. The order-cancel
 * handler sends a local broadcast instead when a TrackingOrder is already open. The class has no
 * fields, so nothing is shared between popups; each dialog is captured only by its own listeners.
 */
package com.melnevik.network;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melnevik.application.AppController;
import com.melnevik.onlineorder.Discounts;
import com.melnevik.onlineorder.R;
import com.melnevik.onlineorder.TrackingOrder;
import com.melnevik.onlineorder.WebBrowser;

/**
 * Holds no state; the entry points are instance methods, so callers need an instance even though
 * every method they call is static.
 */
public class NotificationDialogs {

    /**
     * Launches the Discounts screen from the current activity and then closes the popup, so the
     * dialog does not stay on top of the old activity.
     */
    private static void openDiscounts(Dialog dialog, View v) {
        Intent discounts = new Intent(AppController.getCurrentActivity(), Discounts.class);
        discounts.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppController.getCurrentActivity().startActivity(discounts);
        dialog.dismiss();
    }

    /**
     * Handler for the OK button of the discount popup; it only closes the dialog.
     */
    private static void dismissDiscountPopup(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Must run on the UI thread, which showDiscountPopupOnUiThread ensures. btn01 opens Discounts
     * and btn02 closes the dialog. Because the dialog is cancelable, the back key also closes it
     * without opening anything.
     */
    private static void showDiscountPopup(String title, String desc) {
        final Dialog dialog = new Dialog(AppController.getCurrentActivity());
        // requestWindowFeature has to come before setContentView, because Android throws an
        // AndroidRuntimeException when a window feature is requested after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.notification_popup);
        dialog.setCancelable(true);

        // These lookups only work after setContentView; all five popups use the same layout and
        // the same ids, and each one differs only in what it fills in or hides.
        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtIcon = dialog.findViewById(R.id.txtIcon);
        TextView txtDesc = dialog.findViewById(R.id.txtDescription);
        Button btn01 = dialog.findViewById(R.id.btn01);
        Button btn02 = dialog.findViewById(R.id.btn02);
        txtTitle.setText(title);
        txtDesc.setText(desc);
        // The icon is a text glyph taken from a string resource; it renders as an icon only
        // because the icon font is applied to txtIcon further down.
        txtIcon.setText(AppController.getCurrentActivity().getBaseContext().getString(R.string.DiscountIcon));
        txtIcon.setTextColor(ContextCompat.getColor(AppController.getCurrentActivity().getBaseContext(), R.color.discountIconColor));
        btn01.setText(AppController.getCurrentActivity().getBaseContext().getString(R.string.myDiscounts));
        btn02.setText(AppController.getCurrentActivity().getBaseContext().getString(R.string.Ok));
        btn01.setTextColor(ContextCompat.getColor(AppController.getCurrentActivity().getBaseContext(), R.color.discountIconColor));
        btn02.setTextColor(ContextCompat.getColor(AppController.getCurrentActivity().getBaseContext(), R.color.discountIconColor));
        // The faces are loaded from assets again on every popup: medium for the title, light for
        // the description, regular for the buttons, and the icon font for the glyph.
        Typeface IRANSans = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "IRANSansMobile.ttf");
        Typeface iconFont = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "razeghiapp.ttf");
        Typeface IRANSans_Light = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "IRANSansMobile_Light.ttf");
        Typeface IRANSans_Medium = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "IRANSansMobile_Medium.ttf");
        txtTitle.setTypeface(IRANSans_Medium);
        txtIcon.setTypeface(iconFont);
        txtDesc.setTypeface(IRANSans_Light);
        btn01.setTypeface(IRANSans);
        btn02.setTypeface(IRANSans);

        // Each lambda captures this call's final dialog, so a button only ever dismisses the popup
        // it belongs to.
        btn01.setOnClickListener(v -> openDiscounts(dialog, v));
        btn02.setOnClickListener(v -> dismissDiscountPopup(dialog, v));
        dialog.show();
    }


    /**
     * Hands WebBrowser the url and the ActivityEvents string under the Bundle keys "url" and
     * "title", then closes the popup.
     */
    private static void openWebPage(String url, final Dialog dialog, View v) {
        Intent pageIntent = new Intent(AppController.getCurrentActivity(), WebBrowser.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", AppController.getCurrentActivity().getString(R.string.ActivityEvents));
        pageIntent.putExtras(bundle);
        pageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppController.getCurrentActivity().startActivity(pageIntent);
        dialog.dismiss();
    }

    /**
     * Handler for the OK button of the event popup; it only closes the dialog.
     */
    private static void dismissEventPopup(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * url is only used when btn01 is pressed. The popup passes it to WebBrowser as given.
     */
    private static void showEventPopup(String title, String desc, final String url) {
        // Same construction as the discount popup, with three differences: the title uses the
        // regular face instead of the medium one, the icon uses the event glyph and the event
        // colour, and btn01 reads MoreInfo.
        final Dialog dialog = new Dialog(AppController.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.notification_popup);
        dialog.setCancelable(true);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtIcon = dialog.findViewById(R.id.txtIcon);
        TextView txtDesc = dialog.findViewById(R.id.txtDescription);
        Button btn01 = dialog.findViewById(R.id.btn01);
        Button btn02 = dialog.findViewById(R.id.btn02);
        txtTitle.setText(title);
        txtDesc.setText(desc);
        txtIcon.setText(AppController.getCurrentActivity().getString(R.string.EventIcon));
        txtIcon.setTextColor(ContextCompat.getColor(AppController.getCurrentActivity().getBaseContext(), R.color.eventIconColor));
        btn01.setText(AppController.getCurrentActivity().getString(R.string.MoreInfo));
        btn02.setText(AppController.getCurrentActivity().getString(R.string.Ok));
        // The buttons keep discountIconColor even in the event popup; only the icon takes
        // eventIconColor.
        btn01.setTextColor(ContextCompat.getColor(AppController.getCurrentActivity().getBaseContext(), R.color.discountIconColor));
        btn02.setTextColor(ContextCompat.getColor(AppController.getCurrentActivity().getBaseContext(), R.color.discountIconColor));
        Typeface IRANSans = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "IRANSansMobile.ttf");
        Typeface iconFont = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "razeghiapp.ttf");
        Typeface IRANSans_Light = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "IRANSansMobile_Light.ttf");
        txtTitle.setTypeface(IRANSans);
        txtIcon.setTypeface(iconFont);
        txtDesc.setTypeface(IRANSans_Light);
        btn01.setTypeface(IRANSans);
        btn02.setTypeface(IRANSans);

        // The url is captured when the popup is built, so later pressing More Info opens that
        // value even if the caller has moved on.
        btn01.setOnClickListener(v -> openWebPage(url, dialog, v));
        btn02.setOnClickListener(v -> dismissEventPopup(dialog, v));
        dialog.show();
    }


    /**
     * Handler for the single OK button of the discount notice; it only closes the dialog.
     */
    private static void dismissDiscountNotice(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Informational variant of the discount popup with no link to the Discounts screen. Only btn02
     * (OK) is shown and wired, and back also closes it.
     */
    private static void showDiscountNotice(String title, String desc) {
        final Dialog dialog = new Dialog(AppController.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.notification_popup);
        dialog.setCancelable(true);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtIcon = dialog.findViewById(R.id.txtIcon);
        TextView txtDesc = dialog.findViewById(R.id.txtDescription);
        Button btn01 = dialog.findViewById(R.id.btn01);
        Button btn02 = dialog.findViewById(R.id.btn02);
        txtTitle.setText(title);
        txtDesc.setText(desc);
        txtIcon.setText(AppController.getCurrentActivity().getBaseContext().getString(R.string.DiscountIcon));
        txtIcon.setTextColor(ContextCompat.getColor(AppController.getCurrentActivity().getBaseContext(), R.color.discountIconColor));
        btn02.setText(AppController.getCurrentActivity().getBaseContext().getString(R.string.Ok));
        btn02.setTextColor(ContextCompat.getColor(AppController.getCurrentActivity().getBaseContext(), R.color.discountIconColor));
        // GONE removes btn01 from the layout entirely, so the remaining OK button takes its space;
        // no listener is ever set on btn01 here.
        btn01.setVisibility(View.GONE);
        Typeface IRANSans = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "IRANSansMobile.ttf");
        Typeface iconFont = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "razeghiapp.ttf");
        Typeface IRANSans_Light = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "IRANSansMobile_Light.ttf");
        Typeface IRANSans_Medium = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "IRANSansMobile_Medium.ttf");
        txtTitle.setTypeface(IRANSans_Medium);
        txtIcon.setTypeface(iconFont);
        txtDesc.setTypeface(IRANSans_Light);
        btn02.setTypeface(IRANSans);

        btn02.setOnClickListener(v -> dismissDiscountNotice(dialog, v));
        dialog.show();
    }


    /**
     * Handler for the message popup's OK button, which is the only way to close that dialog.
     */
    private static void dismissMessagePopup(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Unlike the other popups, this dialog is not cancelable, so the back key does nothing and the
     * user must press OK. Note that OK is btn01 here and btn02 is hidden, the reverse of the
     * discount notice.
     */
    private static void showMessagePopup(String title, String desc) {
        final Dialog dialog = new Dialog(AppController.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.notification_popup);
        dialog.setCancelable(false);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtIcon = dialog.findViewById(R.id.txtIcon);
        TextView txtDesc = dialog.findViewById(R.id.txtDescription);
        Button btn01 = dialog.findViewById(R.id.btn01);
        Button btn02 = dialog.findViewById(R.id.btn02);
        txtTitle.setText(title);
        txtDesc.setText(desc);
        txtIcon.setText(AppController.getCurrentActivity().getString(R.string.MessageIcon));
        txtIcon.setTextColor(ContextCompat.getColor(AppController.getCurrentActivity().getBaseContext(), R.color.MessageIconColor));
        btn01.setText(AppController.getCurrentActivity().getString(R.string.Ok));
        // The OK button uses snackbarInfo for its colour rather than the discount colour used by
        // the other popups.
        btn01.setTextColor(ContextCompat.getColor(AppController.getCurrentActivity().getBaseContext(), R.color.snackbarInfo));
        btn02.setVisibility(View.GONE);
        Typeface IRANSans = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "IRANSansMobile.ttf");
        Typeface iconFont = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "razeghiapp.ttf");
        Typeface IRANSans_Light = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "IRANSansMobile_Light.ttf");
        Typeface IRANSans_Medium = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "IRANSansMobile_Medium.ttf");
        txtTitle.setTypeface(IRANSans_Medium);
        txtIcon.setTypeface(iconFont);
        txtDesc.setTypeface(IRANSans_Light);
        btn01.setTypeface(IRANSans);
        btn02.setTypeface(IRANSans);

        btn01.setOnClickListener(v -> dismissMessagePopup(dialog, v));
        dialog.show();
    }


    private static void dismissWaitingPopup(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Both paths carry the same extras. For example, with orderId 42 the receiver gets
     * cancel_order=true and order_id=42, either in the intent that starts TrackingOrder or in the
     * broadcast sent to the screen already open.
     */
    private static void cancelOrder(int orderId, Dialog dialog, View v) {
        Intent intent = new Intent(AppController.getCurrentActivity(), TrackingOrder.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("cancel_order", true);
        bundle.putInt("order_id", orderId);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Start the tracking screen if it is not open, otherwise tell the open one to cancel
        if (TrackingOrder.getCurrentActivity() == null)
            AppController.getCurrentActivity().startActivity(intent);
        else {
            // The broadcast gets its own Bundle with the same two keys. LocalBroadcastManager
            // delivers it only to receivers registered for this action string inside the app's own
            // process.
            Intent cancelOrder = new Intent("com.melnevik.network.NotificationService.CANCEL_ORDER");
            Bundle cancelBundle = new Bundle();
            cancelBundle.putBoolean("cancel_order", true);
            cancelBundle.putInt("order_id", orderId);
            cancelOrder.putExtras(cancelBundle);
            LocalBroadcastManager.getInstance(AppController.getCurrentActivity()).sendBroadcast(cancelOrder);
        }
        // Dismissal happens on both branches, after the start or the broadcast, so the popup
        // closes whichever path was taken.
        dialog.dismiss();
    }

    /**
     * btn01 (IWaiting) only closes the dialog, while btn02 (CancelOrder) cancels orderId. The
     * dialog is cancelable, so back closes it without cancelling, the same as btn01.
     */
    private static void showWaitingPopup(String title, String desc, int orderId) {
        final Dialog dialog = new Dialog(AppController.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.notification_popup);
        dialog.setCancelable(true);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtIcon = dialog.findViewById(R.id.txtIcon);
        TextView txtDesc = dialog.findViewById(R.id.txtDescription);
        Button btn01 = dialog.findViewById(R.id.btn01);
        Button btn02 = dialog.findViewById(R.id.btn02);
        txtTitle.setText(title);
        txtDesc.setText(desc);
        txtIcon.setText(AppController.getCurrentActivity().getString(R.string.WaitingIcon));
        txtIcon.setTextColor(ContextCompat.getColor(AppController.getCurrentActivity().getBaseContext(), R.color.tooLongProcessIconColor));
        btn01.setText(AppController.getCurrentActivity().getString(R.string.IWaiting));
        btn02.setText(AppController.getCurrentActivity().getString(R.string.CancelOrder));
        btn01.setTextColor(ContextCompat.getColor(AppController.getCurrentActivity().getBaseContext(), R.color.discountIconColor));
        // The cancel button gets its own colour, cancelOrderIconColor, so it stands apart from the
        // neutral wait button.
        btn02.setTextColor(ContextCompat.getColor(AppController.getCurrentActivity().getBaseContext(), R.color.cancelOrderIconColor));
        Typeface IRANSans = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "IRANSansMobile.ttf");
        Typeface iconFont = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "razeghiapp.ttf");
        Typeface IRANSans_Light = Typeface.createFromAsset(AppController.getCurrentActivity().getAssets(), "IRANSansMobile_Light.ttf");
        txtTitle.setTypeface(IRANSans);
        txtIcon.setTypeface(iconFont);
        txtDesc.setTypeface(IRANSans_Light);
        btn01.setTypeface(IRANSans);
        btn02.setTypeface(IRANSans);

        btn01.setOnClickListener(v -> dismissWaitingPopup(dialog, v));
        // orderId is captured in the lambda at build time, so the cancel request refers to the
        // order this popup was shown for.
        btn02.setOnClickListener(v -> cancelOrder(orderId, dialog, v));
        dialog.show();
    }

    /**
     * runOnUiThread runs the lambda at once when called on the UI thread and otherwise posts it.
     * The show method then calls getCurrentActivity() again when it runs, so the dialog attaches
     * to whichever activity is current at that moment.
     */
    public void showDiscountPopupOnUiThread(final String title, final String desc) {
        AppController.getCurrentActivity().runOnUiThread(() -> showDiscountPopup(title, desc));
    }

    /**
     * Same hop onto the UI thread for the event popup; the url is passed through unchanged.
     */
    public void showEventPopupOnUiThread(final String title, final String desc, final String url) {
        AppController.getCurrentActivity().runOnUiThread(() -> showEventPopup(title, desc, url));
    }

    /**
     * UI-thread entry point for the one-button discount notice.
     */
    public void showDiscountNoticeOnUiThread(final String title, final String desc) {
        AppController.getCurrentActivity().runOnUiThread(() -> showDiscountNotice(title, desc));
    }

    /**
     * UI-thread entry point for the non-cancelable message popup.
     */
    public void showMessagePopupOnUiThread(final String title, final String desc) {
        AppController.getCurrentActivity().runOnUiThread(() -> showMessagePopup(title, desc));
    }

    /**
     * Package-private, unlike the other entry points, so only classes in com.melnevik.network can
     * ask for the waiting-order popup.
     */
    void showWaitingPopupOnUiThread(final String title, final String desc, final int orderId) {
        AppController.getCurrentActivity().runOnUiThread(() -> showWaitingPopup(title, desc, orderId));
    }
}
