/*
 * Drives FirebaseMessagingService with JSON payloads under the "message" data key and checks what
 * each notify_key leads to. Possible outcomes are a notification whose tap opens a given screen, a
 * local broadcast of order steps, a stored popup, or a dialog on the open screen.
 * AppController.setBackground selects the background path, and an activity started by start puts
 * the app in the foreground. Notifications and their intents are read back through Robolectric's
 * shadows of NotificationManager and PendingIntent. The token test checks onNewToken's upload
 * against the server's tokens table, first with no user and then with a logged-in one.
 */
package com.melnevik.onlineorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.melnevik.application.AppController;
import com.melnevik.network.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.model.ProductInfo;
import app.storage.DatabaseHelper;
import app.storage.PreferenceStore;

public class FirebaseMessagingServiceTest extends ServerTestBase {

    /**
     * The application context that the notification helpers and the popup store read from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands the JSON to the service as Firebase would, under the data key "message". */
    private static void push(String json) {
        // Each message goes to a freshly set-up service.
        Robolectric.setupService(FirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("to").addData("message", json).build());
        // Idling the main looper runs what the service posted there, such as broadcasts and
        // dialogs, before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when nothing was posted under that id, which the dropped-step check relies on.
     */
    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static Intent opens(Notification n) {
        // The intent saved in the notification's PendingIntent, that is, the screen a tap would
        // open.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void orderStatusInTheBackgroundNotifiesAndBroadcastsTheStep() {
        AppController.setBackground();
        List<Intent> got = new ArrayList<>();
        // Registered before the push so the order broadcast is caught; the action string must
        // match the one the service sends.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("com.melnevik.network.NotificationService.ORDER_NOTIFY"));
        // The fields every order message shares, in single-quoted JSON; only notify_key, ID and
        // step vary between the pushes.
        String order = "'notify':true,'popup':false,'image_show':false,'title_fa':'Order','text_fa':'Cooking',"
                + "'branchs_title_fa':'North','date':'2024-05-01','time':'12:00','branchs_ID':1,"
                + "'orders_active_count':1,'orders_active_in_branchs_count':1,'sent_time':'12:01'";
        push("{'notify_key':101,'ID':7,'step':102," + order + "}");

        // The notification is posted under the order's ID, 7, and a tap on it opens TrackingOrder
        // for that order.
        Notification n = posted(7);
        assertEquals("Order", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(TrackingOrder.class.getName(), opens(n).getComponent().getClassName());
        assertEquals(7, opens(n).getIntExtra("order_id", 0));
        // Exactly one broadcast arrives, carrying step 102 and order id 7.
        assertEquals(1, got.size());
        assertEquals(102, got.get(0).getIntExtra("order_step", 0));
        assertEquals(7, got.get(0).getIntExtra("order_id", 0));

        // Step 105 only updates the counts of an open screen: in the background it is dropped.
        push("{'notify_key':101,'ID':8,'step':105," + order + "}");
        // Neither a notification for order 8 nor a second broadcast appears.
        assertEquals(null, posted(8));
        assertEquals(1, got.size());
    }

    @Test
    public void discountPopupInTheBackgroundIsStoredForBranches() {
        AppController.setBackground();
        push("{'notify_key':401,'notify':true,'popup':true,'image_show':false,'title_fa':'Ten off',"
                + "'text_fa':'On every pizza','expiration_date':'2999-01-01 00:00:00'}");

        // A background discount popup is posted under id 204, and a tap on it opens Branches.
        assertEquals(Branches.class.getName(), opens(posted(204)).getComponent().getClassName());
        // Stored as Branches reads it back after its list loads (type, title, text, expiry as digits).
        List<ProductInfo> stored = new DatabaseHelper(app).getPopups();
        assertEquals(1, stored.size());
        assertEquals(401, stored.get(0).getNotifyKey());
        assertEquals("Ten off", stored.get(0).getTitle());
        assertEquals("On every pizza", stored.get(0).getMessage());
        assertEquals("29990101000000", stored.get(0).getExpire());
    }

    @Test
    public void popupsInTheForegroundShowOnTheOpenScreen() {
        // A started screen makes the app foreground, so popups become dialogs over AppHelp instead
        // of notifications.
        Activity screen = start(AppHelp.class, null);
        push("{'notify_key':301,'notify':true,'popup':true,'image_show':false,'title_fa':'Festival',"
                + "'text_fa':'Tonight','url':'https://www.shop.example/festival'}");

        Dialog event = ShadowDialog.getLatestDialog();
        assertEquals("Festival", ((TextView) event.findViewById(R.id.txtTitle)).getText().toString());
        // The event popup's first button opens WebBrowser with the payload's url and closes the
        // dialog.
        event.findViewById(R.id.btn01).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebBrowser.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.shop.example/festival", web.getStringExtra("url"));
        assertFalse(event.isShowing());

        // A branch message shows the message popup, which only its Ok button closes.
        push("{'notify_key':201,'notify':false,'popup':true,'image_show':false,'title_fa':'News','text_fa':'New branch'}");
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("News", ((TextView) message.findViewById(R.id.txtTitle)).getText().toString());
        // The message popup hides its second button, and a back press leaves it showing.
        assertEquals(View.GONE, message.findViewById(R.id.btn02).getVisibility());
        message.onBackPressed();
        assertTrue(message.isShowing());
        message.findViewById(R.id.btn01).performClick();
        assertFalse(message.isShowing());
    }

    @Test
    public void aNewTokenIsStoredAndReachesTheServer() {
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        // With no user logged in, the token's row gets an empty imei_code.
        service.onNewToken("guest-token");
        assertEquals("", token("guest-token").get("imei_code"));

        // After login the stored device id goes up with the new token, and the token is kept in
        // the preferences.
        PreferenceStore prefs = loggedIn(5, "09120000005", "Sara");
        prefs.setImei("device-5");
        service.onNewToken("user-token");
        assertEquals("device-5", token("user-token").get("imei_code"));
        assertEquals("user-token", prefs.getFcmToken());
    }

    private static Map<String, String> token(String token) {
        // Searches the rows in order and throws an AssertionError naming the token instead of
        // returning null.
        for (Map<String, String> row : server.rows("tokens")) if (token.equals(row.get("a_token"))) return row;
        throw new AssertionError("token not on the server: " + token);
    }
}
