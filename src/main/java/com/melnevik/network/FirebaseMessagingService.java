/*
 * Handles Firebase Cloud Messaging data messages and token refreshes. onMessageReceived parses the
 * JSON in the "message" entry and branches on notify_key. Depending on the foreground flag in
 * AppController and the message's notify and popup booleans, it posts a system notification, shows
 * an in-app dialog through NotificationDialogs, stores a popup in DatabaseHelper for later, or
 * sends a local broadcast. The hasImage and notificationImage fields carry an optional downloaded
 * picture from onMessageReceived into the show* builders, and most builders clear them after use.
 * onNewToken saves the token and POSTs it to the server.
 */
package com.melnevik.network;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.melnevik.application.AppController;
import com.melnevik.onlineorder.Branches;
import com.melnevik.onlineorder.Discounts;
import com.melnevik.onlineorder.FoodsMenu;
import com.melnevik.onlineorder.R;
import com.melnevik.onlineorder.RateOrder;
import com.melnevik.onlineorder.TrackingOrder;
import com.melnevik.onlineorder.WebBrowser;

import app.storage.AppConstants;
import app.storage.DatabaseHelper;
import app.storage.PreferenceStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Assigned at the start of each onMessageReceived, so broadcastOrderNotify may only run after
     * that point.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Set from image_show for every message. The show* methods that read it reset it to false
     * after attaching the picture.
     */
    boolean hasImage = false;
    /**
     * Null when the download or decoding failed. In that case the image block is skipped and the
     * big-text style stays.
     */
    Bitmap notificationImage;

    /**
     * Opens TrackingOrder with order_id, title and msg extras. The request code and the
     * notification id are both fixed at 111, so a newer tracking notification replaces the older
     * one.
     */
    private void showTrackingNotification(String title, String msg, int orderId) {
        Intent trackingOrder;
        Bundle trackingOrderData;
        PendingIntent pendingIntent;
        trackingOrder = new Intent(this, TrackingOrder.class);
        trackingOrderData = new Bundle();
        trackingOrderData.putInt("order_id", orderId);
        trackingOrderData.putString("title", title);
        trackingOrderData.putString("msg", msg);
        trackingOrder.putExtras(trackingOrderData);
        // Same request code and same intent resolve to the same PendingIntent. FLAG_UPDATE_CURRENT
        // then overwrites its extras with this order's values.
        pendingIntent = PendingIntent.getActivity(this, 111,
                trackingOrder, PendingIntent.FLAG_UPDATE_CURRENT);
        // The "Acme" channel id must match the channel created in createNotificationChannel. On
        // Android O and later a notification posted to a channel that does not exist is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder
                (getApplicationContext(), "Acme");
        // Passing the builder to the style constructor attaches the style to it. The setStyle call
        // below attaches the same style again.
        NotificationCompat.BigTextStyle builderStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
        builderStyle.bigText(msg);
        notificationBuilder.setStyle(builderStyle);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(msg);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(Uri.parse("android.resource://" +
                this.getPackageName() + "/" + R.raw.notification_tone));
        // The pattern starts with a delay: wait 300 ms, vibrate 300, pause 300, vibrate 300, pause
        // 300.
        notificationBuilder.setVibrate(new long[]{300L, 300L, 300L, 300L, 300L});
        notificationBuilder.setSmallIcon(getSmallIcon());
        Bitmap logoBitmap = BitmapFactory.decodeResource(
                this.getResources(), R.mipmap.notify_time);
        notificationBuilder.setLargeIcon(logoBitmap);
        // Red light, 3000 ms on and 3000 ms off.
        notificationBuilder.setLights(Color.RED, 3000, 3000);

        // When a picture was downloaded, it replaces the big-text style. Both fields are then
        // cleared so the next notification does not reuse the picture.
        if (notificationImage != null && hasImage) {
            NotificationCompat.BigPictureStyle builderPic = new NotificationCompat.BigPictureStyle();
            builderPic.bigPicture(notificationImage);
            builderPic.setSummaryText(msg);
            builderPic.setBigContentTitle(title);
            notificationBuilder.setStyle(builderPic);
            hasImage = false;
            notificationImage = null;
        }

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(111,
                notificationBuilder.build());

    }

    /**
     * Creates the channel whose id the builders use, at maximum importance, and records in
     * PreferenceStore that it exists. NotificationChannel exists only from Android O, and
     * onMessageReceived calls this only on those versions.
     */
    @SuppressLint("WrongConstant")
    private void createNotificationChannel() {
        NotificationChannel notificationChannel;
        notificationChannel = new NotificationChannel(
                "Acme", "Foodly", NotificationManager.IMPORTANCE_MAX);
        notificationChannel.setDescription("Foodly Notifications");
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        PreferenceStore preferenceStore = new PreferenceStore(getBaseContext());
        preferenceStore.setChannelCreated(true);
    }

    /**
     * One small-icon resource shared by every notification built here.
     */
    private int getSmallIcon() {
        return R.mipmap.small_notify;
    }

    /**
     * Builds an application/x-www-form-urlencoded body: each key and value is UTF-8 URL-encoded
     * and the pairs are joined with &, for example {a_token="x y"} gives a_token=x+y. Pair order
     * follows HashMap iteration, which is unspecified. A null value makes URLEncoder.encode throw.
     */
    private String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The flag puts the & before every pair except the first.
            if (first)
                first = false;
            else
                encodedParams.append("&");
            encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            encodedParams.append("=");
            encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return encodedParams.toString();
    }

    /**
     * Touches adapters held in static fields, so it must run on the UI thread. A null adapter
     * means that screen is not open, and it is skipped. The menu count changes only when the
     * current branch's id equals branchId.
     */
    private static void updateBranchOrderCount(int allBranchActiveOrder,
                                               int branchId, int branchOrderCount) {
        if (Branches.drawerAdapter != null) {
            Branches.drawerAdapter.setOrderCount(allBranchActiveOrder);
        }
        // With no current branch, the menu adapter is left unchanged.
        if (AppConstants.currentBranch != null
                && AppConstants.currentBranch.getId() == branchId) {
            if (FoodsMenu.drawerAdapter != null) {
                FoodsMenu.drawerAdapter.setOrderCount(branchOrderCount);
            }
        }
    }

    /**
     * POSTs the token as a form body to the refresh endpoint, after serverUrl has rewritten it.
     * Logged-in users also send their stored imei and user id. Every exception is printed and
     * swallowed, so a failed send is not retried here.
     */
    private void sendTokenToServer(String token) {
        URL url;
        HttpURLConnection connection = null;
        String link = "https://www.admin.example/v2/token/refresh";
        try {
            url = new URL(AppController.serverUrl(link));
            connection = (HttpURLConnection) url.openConnection();
            // Both the connect and the read limit are 15 seconds. A timeout throws and ends in the
            // catch below.
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            // setDoOutput(true) is needed before getOutputStream can supply a request body.
            connection.setDoOutput(true);
            HashMap<String, String> params = new HashMap<>();
            PreferenceStore preferenceStore = new PreferenceStore(getBaseContext());
            if (preferenceStore.isLoggedIn()) {
                params.put("a_token", token);
                params.put("imei_code", preferenceStore.getImei());
                params.put("users_ID", String.valueOf(preferenceStore.getUserId()));
            } else {
                params.put("a_token", token);
            }
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new
                    OutputStreamWriter(os, StandardCharsets.UTF_8));
            // The body is written and the writer closed before getResponseCode, which completes
            // the request and reads the status line.
            writer.write(encodeParams(params));
            writer.flush();
            writer.close();
            os.close();
            // Only a 200 response is read. Any other status ends the method without further
            // action.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuilder result = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                bufferedReader.close();
                // The response body is only printed. Nothing is parsed or stored.
                System.out.print(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the connection's streams and socket, also when writing or reading failed.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Packs the order fields into a Bundle and sends them under the ORDER_NOTIFY action, so only
     * receivers registered with LocalBroadcastManager for that action in this process get them.
     * localBroadcastManager must already be set.
     */
    private void broadcastOrderNotify(int orderId, int orderStep, String branchName, String date,
                                      String time, int branchId, int allBranchActiveOrder,
                                      int branchActiveOrder, String sentTime) {
        Intent msgIntent = new Intent("com.melnevik.network.NotificationService."
                + "ORDER_NOTIFY");
        Bundle data = new Bundle();
        data.putInt("order_id", orderId);
        data.putInt("order_step", orderStep);
        data.putString("branch_name", branchName);
        data.putString("date", date);
        data.putString("time", time);
        data.putInt("branch_id", branchId);
        data.putInt("all_branch_active_order", allBranchActiveOrder);
        data.putInt("branch_active_order", branchActiveOrder);
        data.putString("sent_time", sentTime);
        msgIntent.putExtras(data);
        localBroadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Opens Discounts, with request code and notification id 103, so each new discount
     * notification replaces the previous one.
     */
    private void showDiscountNotification(String title, String msg) {
        Intent discount = new Intent(this, Discounts.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 103, discount, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder
                (getApplicationContext(), "Acme");
        NotificationCompat.BigTextStyle builderStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
        builderStyle.bigText(msg);
        // The expanded view shows msg as its title, while the collapsed view shows title.
        builderStyle.setBigContentTitle(msg);
        notificationBuilder.setStyle(builderStyle);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(msg);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(Uri.parse("android.resource://" +
                this.getPackageName() + "/" + R.raw.notification_tone));
        notificationBuilder.setVibrate(new long[]{300L, 300L, 300L, 300L, 300L});
        notificationBuilder.setSmallIcon(getSmallIcon());
        Bitmap logoBitmap = BitmapFactory.decodeResource(
                this.getResources(), R.mipmap.larg_notify);
        notificationBuilder.setLargeIcon(logoBitmap);
        notificationBuilder.setLights(Color.RED, 3000, 3000);

        if (notificationImage != null && hasImage) {
            NotificationCompat.BigPictureStyle builderPic = new NotificationCompat.BigPictureStyle();
            builderPic.bigPicture(notificationImage);
            builderPic.setSummaryText(msg);
            builderPic.setBigContentTitle(title);
            notificationBuilder.setStyle(builderPic);
            hasImage = false;
            notificationImage = null;
        }

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(103, notificationBuilder.build());
    }

    /**
     * Opens WebBrowser with the given url. Its title extra comes from the ActivityEvents string
     * resource, not from the pushed title. Request code and notification id are 302.
     */
    private void showWebNotification(String title, String msg, String url) {
        Intent activityEvents = new Intent(this, WebBrowser.class);
        Bundle activityEventsData = new Bundle();
        activityEventsData.putString("url", url);
        // The string is resolved in the current locale of the base context.
        activityEventsData.putString("title", getBaseContext().getString(R.string.ActivityEvents));
        activityEvents.putExtras(activityEventsData);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 302,
                activityEvents, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder
                (getApplicationContext(), "Acme");
        NotificationCompat.BigTextStyle builderStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
        builderStyle.bigText(msg);
        notificationBuilder.setStyle(builderStyle);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(msg);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(Uri.parse("android.resource://" +
                this.getPackageName() + "/" + R.raw.notification_tone));
        notificationBuilder.setVibrate(new long[]{300L, 300L, 300L, 300L, 300L});
        notificationBuilder.setSmallIcon(getSmallIcon());
        Bitmap logoBitmap = BitmapFactory.decodeResource(
                this.getResources(), R.mipmap.larg_notify);
        notificationBuilder.setLargeIcon(logoBitmap);
        notificationBuilder.setLights(Color.RED, 3000, 3000);

        if (notificationImage != null && hasImage) {
            NotificationCompat.BigPictureStyle builderPic = new NotificationCompat.BigPictureStyle();
            builderPic.bigPicture(notificationImage);
            builderPic.setSummaryText(msg);
            builderPic.setBigContentTitle(title);
            notificationBuilder.setStyle(builderPic);
            hasImage = false;
            notificationImage = null;
        }

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(302, notificationBuilder.build());
    }

    /**
     * Opens Branches. The caller's id serves as both request code and notification id, so calls
     * with the same id replace each other. onMessageReceived always passes 204.
     */
    private void showBranchNotification(String title, String msg, int id) {
        PendingIntent pendingIntent;
        Intent branches = new Intent(this, Branches.class);
        pendingIntent = PendingIntent.getActivity(this, id, branches,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder
                (getApplicationContext(), "Acme");
        NotificationCompat.BigTextStyle builderStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
        builderStyle.bigText(msg);
        notificationBuilder.setStyle(builderStyle);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(msg);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(Uri.parse("android.resource://" +
                this.getPackageName() + "/" + R.raw.notification_tone));
        notificationBuilder.setVibrate(new long[]{300L, 300L, 300L, 300L, 300L});
        notificationBuilder.setSmallIcon(getSmallIcon());
        Bitmap logoBitmap = BitmapFactory.decodeResource(
                this.getResources(), R.mipmap.larg_notify);
        notificationBuilder.setLargeIcon(logoBitmap);
        notificationBuilder.setLights(Color.RED, 3000, 3000);

        if (notificationImage != null && hasImage) {
            NotificationCompat.BigPictureStyle builderPic = new NotificationCompat.BigPictureStyle();
            builderPic.bigPicture(notificationImage);
            builderPic.setSummaryText(msg);
            builderPic.setBigContentTitle(title);
            notificationBuilder.setStyle(builderPic);
            hasImage = false;
            notificationImage = null;
        }

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Opens TrackingOrder with only order_id. The order id serves as request code and notification
     * id, so each order keeps its own notification and a later step of the same order replaces it.
     * The large icon is chosen from orderStep.
     */
    private void showOrderStatusNotification(String title, String msg, int orderId, int orderStep) {

        Intent trackingOrder;
        Bundle trackingOrderData;
        PendingIntent pendingIntent;
        trackingOrder = new Intent(this, TrackingOrder.class);
        trackingOrderData = new Bundle();
        trackingOrderData.putInt("order_id", orderId);
        trackingOrder.putExtras(trackingOrderData);
        pendingIntent = PendingIntent.getActivity(this, orderId,
                trackingOrder, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder
                (getApplicationContext(), "Acme");
        NotificationCompat.BigTextStyle builderStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
        builderStyle.bigText(msg);
        notificationBuilder.setStyle(builderStyle);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(msg);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(Uri.parse("android.resource://" +
                this.getPackageName() + "/" + R.raw.notification_tone));
        notificationBuilder.setVibrate(new long[]{300L, 300L, 300L, 300L, 300L});
        notificationBuilder.setSmallIcon(getSmallIcon());
        notificationBuilder.setLights(Color.RED, 3000, 3000);

        if (notificationImage != null && hasImage) {
            NotificationCompat.BigPictureStyle builderPic = new NotificationCompat.BigPictureStyle();
            builderPic.bigPicture(notificationImage);
            builderPic.setSummaryText(msg);
            builderPic.setBigContentTitle(title);
            notificationBuilder.setStyle(builderPic);
            hasImage = false;
            notificationImage = null;
        }
        Bitmap logoBitmap;
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // For example, step 104 gets the sent icon. Steps 301 and 103 get the cancel icon. Steps
        // not listed get no large icon. Step 105 never reaches here, because onMessageReceived
        // handles it separately.
        switch (orderStep) {
            case 301: //Canceled
                logoBitmap = BitmapFactory.decodeResource(
                        this.getResources(), R.mipmap.cancel_order_notify);
                notificationBuilder.setLargeIcon(logoBitmap);
                break;
            case 102: //Cooking
                logoBitmap = BitmapFactory.decodeResource(
                        this.getResources(), R.mipmap.order_cooking_notify);
                notificationBuilder.setLargeIcon(logoBitmap);
                break;
            case 103:
                logoBitmap = BitmapFactory.decodeResource(
                        this.getResources(), R.mipmap.cancel_order_notify);
                notificationBuilder.setLargeIcon(logoBitmap);
                break;
            case 104: //Sent
                logoBitmap = BitmapFactory.decodeResource(
                        this.getResources(), R.mipmap.order_sent_notify);
                notificationBuilder.setLargeIcon(logoBitmap);
                break;
        }
        notificationManager.notify(orderId, notificationBuilder.build());
    }

    /**
     * Opens RateOrder with order_id, using the order id as request code. The notification itself
     * is posted under id 103, the id showDiscountNotification also uses, so whichever is posted
     * later replaces the other. This method does not read the image fields.
     */
    private void showRateOrderNotification(int orderId, String title, String msg) {
        Intent rateOrder = new Intent(this, RateOrder.class);
        Bundle data = new Bundle();
        data.putInt("order_id", orderId);
        rateOrder.putExtras(data);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, orderId,
                rateOrder, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder
                (getApplicationContext(), "Acme");
        NotificationCompat.BigTextStyle builderStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
        builderStyle.bigText(msg);
        builderStyle.setBigContentTitle(msg);
        notificationBuilder.setStyle(builderStyle);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(msg);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(Uri.parse("android.resource://" +
                this.getPackageName() + "/" + R.raw.notification_tone));
        notificationBuilder.setVibrate(new long[]{300L, 300L, 300L, 300L, 300L});
        notificationBuilder.setSmallIcon(getSmallIcon());
        Bitmap logoBitmap = BitmapFactory.decodeResource(
                this.getResources(), R.mipmap.larg_notify);
        notificationBuilder.setLargeIcon(logoBitmap);
        notificationBuilder.setLights(Color.RED, 3000, 3000);

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(103, notificationBuilder.build());
    }

    /**
     * Opens Branches, with the caller's id as request code and notification id. onMessageReceived
     * passes the current time, so alerts get distinct ids and stack instead of replacing each
     * other.
     */
    private void showBranchAlert(String title, String msg, int id) {
        PendingIntent pendingIntent;
        Intent branches = new Intent(this, Branches.class);
        pendingIntent = PendingIntent.getActivity(this, id, branches,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder
                (getApplicationContext(), "Acme");
        NotificationCompat.BigTextStyle builderStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
        builderStyle.bigText(msg);
        notificationBuilder.setStyle(builderStyle);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(msg);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(Uri.parse("android.resource://" +
                this.getPackageName() + "/" + R.raw.notification_tone));
        notificationBuilder.setVibrate(new long[]{300L, 300L, 300L, 300L, 300L});
        notificationBuilder.setSmallIcon(getSmallIcon());
        Bitmap logoBitmap = BitmapFactory.decodeResource(
                this.getResources(), R.mipmap.larg_notify);
        notificationBuilder.setLargeIcon(logoBitmap);
        notificationBuilder.setLights(Color.RED, 3000, 3000);

        if (notificationImage != null && hasImage) {
            NotificationCompat.BigPictureStyle builderPic = new NotificationCompat.BigPictureStyle();
            builderPic.bigPicture(notificationImage);
            builderPic.setSummaryText(msg);
            builderPic.setBigContentTitle(title);
            notificationBuilder.setStyle(builderPic);
            hasImage = false;
            notificationImage = null;
        }

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Fetches the URL on the calling thread and decodes the body. It returns null on any
     * exception, and decodeStream also returns null for data that is not an image.
     */
    public Bitmap downloadBitmap(String url) {
        try {
            URL urlConnection = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlConnection
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream is = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            connection.disconnect();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs once per data message. A missing "message" entry, malformed JSON or a missing field
     * throws, and the final catch swallows it. The message is then dropped, possibly after part of
     * its handling has already run.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Assigned before any branch can call broadcastOrderNotify.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        String message = remoteMessage.getData().get("message");
        PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
        // On versions before O nothing is created and the flag stays false, so this check repeats
        // on every message without effect.
        if (!preferenceStore.isChannelCreated()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
            }
        }
        try {
            JSONObject jsonObject = new JSONObject(message);
            // getInt and getBoolean throw when a key is absent, so every payload must carry
            // notify_key, notify, popup and image_show.
            int notifyKey = jsonObject.getInt("notify_key");
            NotificationDialogs notificationDialogs;
            boolean notify = jsonObject.getBoolean("notify");
            boolean popup = jsonObject.getBoolean("popup");
            hasImage = jsonObject.getBoolean("image_show");
            // The picture is downloaded synchronously, before any notification is built, so the
            // builders can attach it.
            if (hasImage) {
                notificationImage = null;
                notificationImage = downloadBitmap(jsonObject.getString("image_url"));
            }
            DatabaseHelper databaseHelper;
            switch (notifyKey) {
                case 111://Order status Tracking
                    // In the background, key 111 posts the tracking notification. In the
                    // foreground, it shows a waiting popup when no TrackingOrder screen is open.
                    // Otherwise it sends a CANCEL_ORDER local broadcast for the open screen.
                    if (!AppController.getInForeground()) {
                        showTrackingNotification(jsonObject.getString("title_fa"),
                                jsonObject.getString("text_fa"),
                                jsonObject.getInt("ID")
                        );
                    } else {
                        if (TrackingOrder.getCurrentActivity() == null) {
                            notificationDialogs = new NotificationDialogs();
                            notificationDialogs.showWaitingPopupOnUiThread(
                                    jsonObject.getString("title_fa"),
                                    jsonObject.getString("text_fa"),
                                    jsonObject.getInt("ID"));
                        } else {
                            Intent intent = new Intent("com.melnevik.network.NotificationService."
                                    + "CANCEL_ORDER");
                            Bundle data = new Bundle();
                            data.putBoolean("cancel_order", true);
                            data.putInt("order_id", jsonObject.getInt("ID"));
                            data.putString("title", jsonObject.getString("title_fa"));
                            data.putString("msg", jsonObject.getString("text_fa"));
                            intent.putExtras(data);
                            // LocalBroadcastManager.getInstance works from the application
                            // context, so this is the same manager as localBroadcastManager.
                            LocalBroadcastManager.getInstance(AppController.getCurrentActivity()).sendBroadcast(intent);
                        }
                    }
                    break;
                case 101://Order Status Update
                    int orderId;
                    int orderStep;
                    String branchName;
                    String date;
                    String time;
                    int branchId;
                    int allBranchActiveOrder;
                    int branchActiveOrder;
                    String sentTime;
                    // Step 105 only updates open screens. In the background nothing happens. In
                    // the foreground the drawer counts are updated and the order data broadcast,
                    // with no system notification.
                    if (jsonObject.getInt("step") == 105) {
                        if (!AppController.getInForeground()) {
                            return;
                        }
                        final int branchsId = jsonObject.getInt("branchs_ID");
                        final int ordersActiveInBranchsCount = jsonObject.getInt("orders_active_in_branchs_count");
                        final int ordersActiveCount = jsonObject.getInt("orders_active_count");
                        // Posted to the UI thread, because updateBranchOrderCount touches
                        // adapters.
                        AppController.getCurrentActivity().runOnUiThread(
                                () -> updateBranchOrderCount(ordersActiveCount, branchsId,
                                        ordersActiveInBranchsCount));
                        orderId = jsonObject.getInt("ID");
                        orderStep = jsonObject.getInt("step");
                        branchName = jsonObject.getString("branchs_title_fa");
                        date = jsonObject.getString("date");
                        time = jsonObject.getString("time");
                        branchId = jsonObject.getInt("branchs_ID");
                        allBranchActiveOrder = jsonObject.getInt("orders_active_count");
                        branchActiveOrder = jsonObject.getInt("orders_active_in_branchs_count");
                        sentTime = jsonObject.getString("sent_time");
                        broadcastOrderNotify(orderId, orderStep, branchName, date,
                                time, branchId, allBranchActiveOrder, branchActiveOrder,
                                sentTime);
                    } else {
                        // For every other step the notification is posted first. If a later field
                        // such as sent_time is missing, the broadcast is skipped but the
                        // notification stays.
                        showOrderStatusNotification(
                                jsonObject.getString("title_fa"),
                                jsonObject.getString("text_fa"),
                                jsonObject.getInt("ID"),
                                jsonObject.getInt("step")
                        );
                        orderId = jsonObject.getInt("ID");
                        orderStep = jsonObject.getInt("step");
                        branchName = jsonObject.getString("branchs_title_fa");
                        date = jsonObject.getString("date");
                        time = jsonObject.getString("time");
                        branchId = jsonObject.getInt("branchs_ID");
                        allBranchActiveOrder = jsonObject.getInt("orders_active_count");
                        branchActiveOrder = jsonObject.getInt("orders_active_in_branchs_count");
                        sentTime = jsonObject.getString("sent_time");
                        broadcastOrderNotify(orderId, orderStep, branchName, date,
                                time, branchId, allBranchActiveOrder, branchActiveOrder,
                                sentTime);
                    }
                    break;

                // With notify set: in the background, post the branch notification and also store
                // the popup if popup is set; in the foreground, show the discount popup if popup
                // is set, else the notification. Without notify, only popup counts: show it in the
                // foreground, store it in the background, and do nothing when popup is false.
                case 401:
                    if (notify) {
                        if (!AppController.getInForeground()) {
                            showBranchNotification(
                                    jsonObject.getString("title_fa"),
                                    jsonObject.getString("text_fa"),
                                    204);
                            if (popup) {
                                databaseHelper = new DatabaseHelper(getBaseContext());
                                // The url argument is empty for this key. The expiration date
                                // loses its spaces, colons and hyphens, so a value shaped
                                // YYYY-MM-DD hh:mm:ss is stored as the fourteen digits
                                // YYYYMMDDhhmmss.
                                databaseHelper.insertPopup(notifyKey, jsonObject.getString("title_fa"),
                                        jsonObject.getString("text_fa"), "",
                                        jsonObject.getString("expiration_date")
                                                .replace(" ", "").replace(":", "").replace("-", ""));
                            }
                        } else {
                            if (!popup) {
                                showBranchNotification(
                                        jsonObject.getString("title_fa"),
                                        jsonObject.getString("text_fa"),
                                        204);
                            } else {
                                notificationDialogs = new NotificationDialogs();
                                notificationDialogs.showDiscountPopupOnUiThread(
                                        jsonObject.getString("title_fa"),
                                        jsonObject.getString("text_fa"));
                            }
                        }
                    } else {
                        if (!popup) {
                            break;
                        }
                        if (AppController.getInForeground()) {
                            notificationDialogs = new NotificationDialogs();
                            notificationDialogs.showDiscountPopupOnUiThread(jsonObject.getString("title_fa"),
                                    jsonObject.getString("text_fa"));

                        } else {
                            databaseHelper = new DatabaseHelper(getBaseContext());
                            databaseHelper.insertPopup(notifyKey, jsonObject.getString("title_fa"),
                                    jsonObject.getString("text_fa"), "",
                                    jsonObject.getString("expiration_date").replace(" ",
                                            "").replace(":", "").replace("-", ""));
                        }
                    }
                    break;

                // Follows the same decision table as 401, using showBranchAlert and the message
                // popup.
                case 201:
                    if (notify) {
                        if (!AppController.getInForeground()) {
                            showBranchAlert(
                                    jsonObject.getString("title_fa"),
                                    jsonObject.getString("text_fa"),
                                    (int) System.currentTimeMillis()
                            );
                            if (popup) {
                                databaseHelper = new DatabaseHelper(getBaseContext());
                                databaseHelper.insertPopup(notifyKey, jsonObject.getString("title_fa"),
                                        jsonObject.getString("text_fa"), "",
                                        jsonObject.getString("expiration_date").replace(" ", "").replace(":", "")
                                                .replace("-", ""));
                            }
                        } else {
                            if (!popup) {
                                showBranchAlert(
                                        jsonObject.getString("title_fa"),
                                        jsonObject.getString("text_fa"),
                                        (int) System.currentTimeMillis()
                                );
                            } else {
                                notificationDialogs = new NotificationDialogs();
                                notificationDialogs.showMessagePopupOnUiThread(
                                        jsonObject.getString("title_fa"),
                                        jsonObject.getString("text_fa"));
                            }
                        }
                    } else {
                        if (!popup) {
                            break;
                        }
                        if (!AppController.getInForeground()) {
                            databaseHelper = new DatabaseHelper(getBaseContext());
                            databaseHelper.insertPopup(notifyKey, jsonObject.getString("title_fa"),
                                    jsonObject.getString("text_fa"), "",
                                    jsonObject.getString("expiration_date").replace(" ", "").replace(":", "")
                                            .replace("-", ""));
                        } else {
                            notificationDialogs = new NotificationDialogs();
                            notificationDialogs.showMessagePopupOnUiThread(
                                    jsonObject.getString("title_fa"),
                                    jsonObject.getString("text_fa"));
                        }
                    }
                    break;

                // Keys 203 and 202 share one path. On the notify path this key stores no popup,
                // even in the background.
                case 203:
                case 202:
                    if (notify) {
                        if (!AppController.getInForeground()) {
                            showDiscountNotification(
                                    jsonObject.getString("title_fa"),
                                    jsonObject.getString("text_fa")
                            );

                        } else {
                            if (!popup) {
                                showDiscountNotification(
                                        jsonObject.getString("title_fa"),
                                        jsonObject.getString("text_fa")
                                );
                            } else {
                                notificationDialogs = new NotificationDialogs();
                                notificationDialogs.showDiscountNoticeOnUiThread(
                                        jsonObject.getString("title_fa"),
                                        jsonObject.getString("text_fa"));
                            }
                        }
                    } else {
                        if (!popup) {
                            break;
                        }
                        if (!AppController.getInForeground()) {
                            databaseHelper = new DatabaseHelper(getBaseContext());
                            databaseHelper.insertPopup(notifyKey, jsonObject.getString("title_fa"),
                                    jsonObject.getString("text_fa"), "",
                                    jsonObject.getString("expiration_date").replace(" ", "").replace(":", "")
                                            .replace("-", ""));
                        } else {
                            notificationDialogs = new NotificationDialogs();
                            notificationDialogs.showDiscountNoticeOnUiThread(
                                    jsonObject.getString("title_fa"),
                                    jsonObject.getString("text_fa"));
                        }
                    }
                    break;

                // Same table as 401, with a web notification and an event popup. The url is also
                // saved with a stored popup.
                case 301://Web View
                    if (notify) {
                        if (!AppController.getInForeground()) {
                            showWebNotification(
                                    jsonObject.getString("title_fa"),
                                    jsonObject.getString("text_fa"),
                                    jsonObject.getString("url")
                            );
                            if (popup) {
                                databaseHelper = new DatabaseHelper(getBaseContext());
                                databaseHelper.insertPopup(notifyKey, jsonObject.getString("title_fa"),
                                        jsonObject.getString("text_fa"), jsonObject.getString("url"),
                                        jsonObject.getString("expiration_date").replace(" ", "").replace(":", "")
                                                .replace("-", ""));
                            }
                        } else {
                            if (!popup) {
                                showWebNotification(
                                        jsonObject.getString("title_fa"),
                                        jsonObject.getString("text_fa"),
                                        jsonObject.getString("url")
                                );
                            } else {
                                notificationDialogs = new NotificationDialogs();
                                notificationDialogs.showEventPopupOnUiThread(
                                        jsonObject.getString("title_fa"),
                                        jsonObject.getString("text_fa"),
                                        jsonObject.getString("url"));
                            }
                        }
                    } else {
                        if (!popup) {
                            break;
                        }
                        if (AppController.getInForeground()) {
                            notificationDialogs = new NotificationDialogs();
                            notificationDialogs.showEventPopupOnUiThread(jsonObject.getString("title_fa"),
                                    jsonObject.getString("text_fa"), jsonObject.getString("url"));

                        } else {
                            databaseHelper = new DatabaseHelper(getBaseContext());
                            databaseHelper.insertPopup(notifyKey, jsonObject.getString("title_fa"),
                                    jsonObject.getString("text_fa"), jsonObject.getString("url"),
                                    jsonObject.getString("expiration_date").replace(" ", "").replace(":",
                                            "").replace("-", ""));
                        }
                    }
                    break;

                // Ignores notify, popup and the foreground flag, and always posts the rating
                // notification. The order id comes from order_id, not ID.
                case 357:
                    showRateOrderNotification(
                            jsonObject.getInt("order_id"),
                            jsonObject.getString("title_fa"),
                            jsonObject.getString("text_fa")
                    );
                    break;
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * The token is saved locally before the network call, so it is kept even if sendTokenToServer
     * fails.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PreferenceStore preferenceStore = new PreferenceStore(this);
        preferenceStore.setFcmToken(token);
        sendTokenToServer(token);
    }
}
