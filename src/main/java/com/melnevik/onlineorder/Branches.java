/*
 * Shows the list of order branches and picks one of two layouts when the screen is created: the
 * branch layout when the network is connected, or an offline layout otherwise. On the branch
 * layout it sends one branch request. Logged-in users send their user ID and device ID; guests
 * send only the app version and token. A successful response fills the shared price-plan strings,
 * stored popups, credit, the update prompt and the branch list, then starts the distance lookup,
 * the discount load and, for logged-in users, the favorite sync. Failures show a retry layout and
 * lock the drawer. State is shared through static fields and AppConstants.
 */
package com.melnevik.onlineorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melnevik.application.AppController;
import com.melnevik.network.NotificationDialogs;
import com.sinarostami.toolbar.Toolbar;

import app.menu.BranchAdapter;
import app.menu.DrawerAdapter;
import app.menu.UpdateNoteAdapter;
import app.model.DeviceInfo;
import app.model.FavoriteItem;
import app.model.AndroidUtils;
import app.model.LocationFinder;
import app.model.NotificationCard;
import app.model.ProductInfo;
import app.model.TextHolder;
import app.storage.AppConstants;
import app.storage.DatabaseHelper;
import app.storage.PreferenceStore;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Main navigation screen (Branches) responsible for:
 * - loading branches list
 * - showing drawer menu (profile, discounts...)
 * - handling connection states (offline/online)
 */

public class Branches extends AppCompatActivity implements Toolbar.OnMenuItemClickListener
{
    // Drawer menu
    public static DrawerLayout drawerLayout;
    /**
     * Static so that other screens and the order receiver can update the drawer counts. Each
     * onCreate on the branch layout replaces it. The offline layout leaves any earlier value in
     * place, so the receiver and parsers check it for null before use.
     */
    @SuppressLint("StaticFieldLeak") public static DrawerAdapter drawerAdapter;

    // UI components
    private RecyclerView branchRecyclerView , drawerRecyclerView;
    /**
     * Cards shown by branchAdapter. It is created empty in onCreate and appended to by each
     * successful branch response. updateBranchDistances writes distance text into these same card
     * objects.
     */
    private List<NotificationCard> branches ;
    /**
     * Created only after a successful branch response. The location callback calls
     * notifyDataSetChanged on it after it rewrites the distances.
     */
    private BranchAdapter branchAdapter;

    // Loading dialog and connectivity handling
    private ProgressDialog progressDialog;
    /**
     * online records which layout onCreate chose and decides what the home button does. exit is
     * the pending-leave flag for the double back press and is cleared 2 s after it is set.
     */
    private boolean online=false , exit=false;
    /**
     * Views of the offline layout, bound only when onCreate chooses that layout.
     */
    TextView networkSettingText, wifiIcon, detailsText;
    Button retryButton;

    // Receive new order
    private BroadcastReceiver orderReceiver;

    // Credit text shown in the drawer
    public static String credit = "";
    /**
     * Container of the retry controls on the branch layout. Failed branch requests make it
     * visible, and any response that parses hides it. It stays null if the retry button is missing
     * from the layout.
     */
    private RelativeLayout errorLayout;
    /**
     * These views belong to the connection error block inside the branch layout. They are separate
     * from the views of the offline screen.
     */
    private TextView cctsWifiIcon,cctsDetailsText,cctsDescriptionText;
    private Button cctsRetryButton;

    /**
     * Static handle to the live screen. It is set at the start of onCreate and cleared in
     * onDestroy.
     */
    @SuppressLint("StaticFieldLeak")
    private static Branches instance;

    /**
     * Returns null before any screen is created and after onDestroy, so callers must check the
     * result.
     */
    public static Branches getInstance() {
        return instance;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set first so that getInstance already returns this screen while the rest of onCreate
        // runs.
        instance = this;
        // Subscribes the device to the order topic each time the screen is created. The analytics
        // instance fetched on the next line is not kept.
        FirebaseMessaging.getInstance().subscribeToTopic("ShopOrders");
        FirebaseAnalytics.getInstance(this);
        /*
        * Receive new order message
        * */
        orderReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context,Intent intent)
            {
                Bundle bundle = intent.getExtras();
                if (bundle != null )
                {
                    // The broadcast carries the active order count for all branches. Bundle.getInt
                    // returns 0 when the key is absent, which clears the badge. The receiver only
                    // hears broadcasts between onStart and onStop.
                    if (drawerAdapter != null) drawerAdapter.setOrderCount(bundle.getInt("all_branch_active_order"));
                }
            }
        };
        // Check network connectivity
        if (AndroidUtils.isNetworkConnected(getBaseContext()))
        {
            // The layout must be set and initViews must run before the requests below. The
            // requests show progressDialog, and their callbacks use drawerLayout, errorLayout and
            // branchRecyclerView.
            setContentView(R.layout.select_branch);
            setupToolbar();
            initViews();
            applyCctsFonts();
            online = true;
            // Logged-in users get the member menu with their stored name; guests get the guest
            // menu with no name. Both adapters receive the static credit, which holds the last
            // value received in this process or its empty starting value.
            if (new PreferenceStore(getBaseContext()).isLoggedIn()) drawerAdapter = new DrawerAdapter(AppConstants.menuTitles, AppConstants.menuIcons, getBaseContext(), this, new PreferenceStore(getBaseContext()).getUsername(), 1, credit, 0);
            else drawerAdapter = new DrawerAdapter(AppConstants.drawerTitles, AppConstants.drawerIcons, getBaseContext(), this, null, 1, credit, 0);
            // AppConstants.discounts may still hold entries from an earlier discount load. The
            // badge shows that count until parseDiscountResponse sets the server's count.
            if (AppConstants.discounts != null) drawerAdapter.setDiscountCount(AppConstants.discounts.size());
            // Guards against a layout without the drawer list. The adapter is still created
            // because the receiver and the response handlers update it.
            if (drawerRecyclerView  != null)
            {
                drawerRecyclerView.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(Branches.this);
                drawerRecyclerView.setLayoutManager(layoutManager);
                drawerRecyclerView.setAdapter(drawerAdapter);
            }
            /*
             * Branch list starts empty and is filled by the branch request
             * */
            branches = new ArrayList<>();
            // The connectivity check is repeated here. The logged-in request includes user and
            // device identifiers; the guest request has neither.
            if (AndroidUtils.isNetworkConnected(getBaseContext()))
            {
                if (new PreferenceStore(getBaseContext()).isLoggedIn())
                {
                    requestBranchesWithLogin();
                }
                else
                {
                    requestBranchesWithoutLogin();
                }
            }
            else
            {
                // Locking the drawer and showing the retry block leaves onConnectedRetry as the
                // way to load the branches.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                errorLayout.setVisibility(View.VISIBLE);
            }
            // The retry button stays wired for the life of the screen. Each press sends a new
            // branch request through onConnectedRetry.
            cctsRetryButton.setOnClickListener(this :: onConnectedRetry);
        }
        else
        {
            // Offline path: no drawer adapter, progress dialog or branch list is created here. The
            // home button therefore finishes the screen instead of opening a drawer.
            setContentView(R.layout.unavailable_network);
            setupToolbar();
            online = false;
            bindUnavailableViews();
            applyUnavailableFonts();
            networkSettingText.setOnClickListener(this :: openWifiSettings);
            retryButton.setOnClickListener(this :: retryConnection);
        }
    }
    /*
    *  Confirm permission
    *  Update distance
    *  Close popup
    * */
    private void onPermissionDialogConfirmed(Dialog dialog, View view)
    {
        // Calls updateBranchDistances again. While permission is still missing, that asks for it
        // again, and a new denial reopens this dialog through onRequestPermissionsResult.
        updateBranchDistances();
        if(dialog.isShowing()) dialog.dismiss();
    }
    /*
    * Stops reminding about this version
    * */
    private void onUpdateNotInterested(int newVersion, Dialog dialog, View v)
    {
        // Clears the shown flag and stores the offered version. The branch parsers then skip the
        // prompt until the server offers a higher version. Example: after this the stored version
        // is 12; a later response offering 12 shows nothing, and one offering 13 shows the dialog
        // again.
        new PreferenceStore(getBaseContext()).setUpdateShown(false);
        new PreferenceStore(getBaseContext()).setUpdateVersionCode(newVersion);
        if (dialog.isShowing()) dialog.dismiss();
    }

    private static void dismissIfShowing(Dialog dialog, View view)
    {
        // Used by the not-now button. Preferences are left untouched, and the shown flag is
        // already true, so the prompt opens again on the next branch response.
        if (dialog.isShowing()) dialog.dismiss();
    }
    /*
    * Opens the update page in Bazaar
    * Or its web link when Bazaar is not installed
    * */
    private void openBazaarUpdate(View view)
    {
        Intent bazaar = new Intent(Intent.ACTION_VIEW);
        bazaar.setData(Uri.parse(getString(R.string.refToBazzarUri)));
        // Binding the intent to the store's package means it resolves only when that app is
        // installed.
        bazaar.setPackage(getString(R.string.bazzarPackageName));

        // When AndroidUtils.isIntentResolvable reports false, the web page for the update is
        // opened instead of the store app.
        if (!AndroidUtils.isIntentResolvable(getBaseContext(), bazaar))
        {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.UpdateLinkFromBazzar)));
            startActivity(webIntent);
        }
        else
        {
            startActivity(bazaar);
        }
    }
    /*
    * Open website update application
    * */
    private void openWebsiteUpdate(View view)
    {
        Uri updateUri = Uri.parse(getString(R.string.UpdateLinkFromWebsite));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, updateUri);
        startActivity(webIntent);
    }

    /*
    * Go to network settings
    * */
    private void openWifiSettings(View view)
    {
        // Opens the system Wi-Fi settings. The user returns to this screen and presses retry to
        // rebuild it.
        Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(wifiIntent);
    }

    /*
    * Restart the screen when the network is back
    * */
    private void retryConnection(View view)
    {
        // Does nothing while the device is still offline. Once connected, finishing and restarting
        // with the same intent runs onCreate again, which then picks the branch layout.
        if (AndroidUtils.isNetworkConnected(getBaseContext()))
        {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }
    /*
    * Views of the unavailable network screen
    * */
    private void bindUnavailableViews()
    {
        wifiIcon = findViewById(R.id.txtWifiIcon);
        networkSettingText = findViewById(R.id.txtNetworkSetting);
        detailsText = findViewById(R.id.txtDetails);
        retryButton = findViewById(R.id.btnRetry);
    }

    private void resetExitPending()
    {
        // Posted 2000 ms after the first back press, so only a second press inside that window
        // leaves the app.
        exit = false;
    }
    /*
    * Fonts of the unavailable network screen
    * */
    private void applyUnavailableFonts()
    {
        Typeface iconTypeface = Typeface.createFromAsset(getAssets(), "shopicons.ttf");
        Typeface lightTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface mediumTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");
        Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");

        // Each font is loaded from assets on every call. The icon view's text is set after its
        // typeface so that it draws in the icon font.
        wifiIcon.setTypeface(iconTypeface);
        networkSettingText.setTypeface(lightTypeface);
        detailsText.setTypeface(mediumTypeface);
        retryButton.setTypeface(regularTypeface);
        wifiIcon.setText("j");
    }

    /*
    * Home button opens the drawer, or closes the screen when offline
    * */
    @SuppressLint("RtlHardcoded")
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Only the home item is handled. The method returns true for every item, so no click is
        // passed on.
        switch (item.getItemId())
        {
            case android.R.id.home:
                // On the branch layout, the drawer opens from the right only while the retry block
                // is GONE, so it stays shut after a failed request. On the offline layout the home
                // button closes the screen.
                if (online && errorLayout.getVisibility() == View.GONE)drawerLayout.openDrawer(Gravity.RIGHT);
                if ( ! online)this.finish();
                break;
        }
        return true;
    }
    /*
    * Finds the views of the branch screen and builds the progress dialog
    * */
    private void initViews()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.PleaseWait));
        // Not cancellable, so the dialog stays up until a branch request's success or error
        // listener dismisses it.
        progressDialog.setCancelable(false);
        branchRecyclerView = findViewById(R.id.branchRecyclerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerRecyclerView = findViewById(R.id.drawerRecyclerView);
        cctsRetryButton = findViewById(R.id.ccts_btnRetry);
        cctsWifiIcon = findViewById(R.id.ccts_txtWifiIcon);
        cctsDetailsText = findViewById(R.id.ccts_txtDetails);
        cctsDescriptionText = findViewById(R.id.ccts_txtDescription);
        // errorLayout is found as the retry button's parent rather than by ID. The button must
        // therefore sit directly inside a RelativeLayout, or this cast throws ClassCastException.
        if (cctsRetryButton != null) errorLayout = (RelativeLayout) cctsRetryButton.getParent();
    }

    /*
    * Closes the drawer if it is open
    * A logged in user presses back twice to leave the application
    * Otherwise the page returns again
    * */
    @SuppressLint("RtlHardcoded")
    @Override
    public void onBackPressed()
    {
        // An open drawer is closed first. Only after that does the double-press exit apply, and
        // only to logged-in users. Guests get the default back behaviour, which finishes the
        // screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT))
        {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
        else if (new PreferenceStore(getBaseContext()).isLoggedIn())
        {
            if (exit)
            {
                // A second press within 2 s sends the user to the home screen and then kills the
                // process. This ends every screen and background task running in it.
                Intent homeIntent= new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(homeIntent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            // A press that does not exit arms the flag, shows the hint and posts its own reset
            // 2000 ms later.
            exit = true;
            Toast.makeText(this,getString(R.string.OnBackPress),Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(this :: resetExitPending,2000);
        }
        else super.onBackPressed();
    }

    /*
    * Toolbar title is written and its font is set
    * */
    private void setupToolbar()
    {
        // Runs after setContentView on either layout. If no toolbar is found, the title and font
        // steps are skipped.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.SelectBranch));
        }
        // The title view is found by matching its text against the title set above, so setTitle
        // must come first. The loop stops at the first match.
        for (int index = 0; toolbar != null && index < toolbar.getChildCount(); index ++)
        {
            View view = toolbar.getChildAt(index);
            if (view instanceof TextView)
            {
                TextView titleTextView = (TextView) view;
                Typeface typeface = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                if (titleTextView.getText().equals(toolbar.getTitle()))
                {
                    titleTextView.setTypeface(typeface);
                    titleTextView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                    break;
                }
            }
        }
    }
    /*
    * Geographic location
    * Distance of each branch from the user
    * */
    private void updateBranchDistances()
    {
        // With the permission, one location request is made. Without it, the system prompt is
        // shown with request code 501, which onRequestPermissionsResult checks for.
        if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            LocationFinder.LocationCallback callback = new LocationFinder.LocationCallback()
            {
                @Override
                public void onLocationResult(Location location)
                {
                    // A null location leaves every card at its starting distance text of "0".
                    if (location != null)
                    {
                        double userLatitude = location.getLatitude();
                        double userLongitude = location.getLongitude();
                        for (int index = 0; index < branches.size(); index ++)
                        {
                            // Branch coordinates arrive as strings and are parsed here. The
                            // haversine result is cut to a whole number by the int cast and
                            // labelled as metres.
                            int distance = (int) AndroidUtils.haversineDistance(userLatitude, userLongitude, Double.parseDouble(branches.get(index).getLatitude()), Double.parseDouble(branches.get(index).getLongitude()));
                            String displayDistance;
                            // Example: 850 is shown as "850 m". 1234 becomes 1.234, which the
                            // two-decimal format shows as "1.23 km".
                            if (distance < 1000)
                            {
                                displayDistance = distance + " m";
                            }
                            else
                            {
                                displayDistance = new DecimalFormat("0.00").format((double) distance * 0.001) + " km";
                            }
                            branches.get(index).setDistanceText(displayDistance);
                        }
                        // A single refresh after all the cards are rewritten redraws the whole
                        // list.
                        branchAdapter.notifyDataSetChanged();
                    }
                }
            };
            new LocationFinder().requestLocation(this, callback);
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 501);
        }
    }
    /*
    * User not allowed to use application when blocking
    * A popup tells the user about it
    * */
    private void showBlockedDialog()
    {
        Dialog dialog = new Dialog(Branches.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_popup);
        // Not cancellable, so confirming is the only way out, and confirming wipes the app data.
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView headerText = dialog.findViewById(R.id.txtHeader);
        TextView titleText = dialog.findViewById(R.id.txtTitle);
        Button confirmButton = dialog.findViewById(R.id.btnConfirm);
        Button cancelButton = dialog.findViewById(R.id.btnCancel);
        // INVISIBLE hides the cancel button but still keeps its space in the shared popup layout,
        // unlike GONE.
        cancelButton.setVisibility(View.INVISIBLE);

        Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface mediumTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        titleText.setTypeface(regularTypeface);
        confirmButton.setTypeface(mediumTypeface);
        headerText.setTypeface(mediumTypeface);

        confirmButton.setText(getString(R.string.Ok));
        headerText.setText(R.string.Error);
        titleText.setText(getString(R.string.UserBlock));

        confirmButton.setOnClickListener(v -> onBlockedConfirm(dialog, v));
        dialog.show();
    }
    /*
    * Clears the application data and restarts it
    * */
    private void onBlockedConfirm(Dialog dialog, View view)
    {
        // App data is reset before the restart, so the restarted app starts from the cleared data.
        if(dialog != null && dialog.isShowing()) dialog.dismiss();
        AndroidUtils.resetAppData(getBaseContext());
        AndroidUtils.restartApp(getBaseContext());
    }
    /*
    * If the user is not in the system
    * Errors are displayed and restarted
    * */
    private void showUserNotExistDialog()
    {
        // Uses the same warning layout and setup as the blocked dialog; only the message text
        // differs.
        Dialog dialog = new Dialog(Branches.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_popup);
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView headerText = dialog.findViewById(R.id.txtHeader);
        TextView titleText = dialog.findViewById(R.id.txtTitle);
        Button confirmButton = dialog.findViewById(R.id.btnConfirm);
        Button cancelButton = dialog.findViewById(R.id.btnCancel);
        cancelButton.setVisibility(View.INVISIBLE);

        Typeface mediumTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");
        Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");


        titleText.setTypeface(regularTypeface);
        confirmButton.setTypeface(mediumTypeface);
        headerText.setTypeface(mediumTypeface);

        confirmButton.setText(getString(R.string.Ok));
        headerText.setText(getString(R.string.Error));
        titleText.setText(getString(R.string.UserNotExist));

        confirmButton.setOnClickListener(v -> onUserNotExistConfirm(dialog, v));
        dialog.show();
    }
    /*
    * Clears the application data and restarts it
    * */
    private void onUserNotExistConfirm(Dialog dialog, View view)
    {
        // Confirming has the same effect as in the blocked dialog: the data is cleared, then the
        // app restarts.
        if (dialog.isShowing()) dialog.dismiss();
        AndroidUtils.resetAppData(getBaseContext());
        AndroidUtils.restartApp(getBaseContext());
    }
    /*
    * Errors are not displayed
    * */
    private static void ignoreError(VolleyError error)
    {

    }
    /*
    * Favorites are sent to the server
    * When the server accepts them, they are marked as synced
    * */
    private void syncFavoritesToServer(List<FavoriteItem> favorites)
    {
        // Posts the unsynced favorites to the same endpoint that syncFavorites uses. It differs
        // only by the favorite_add field. The success listener captures this list so that exactly
        // these items are marked synced. Errors are dropped, so the items stay unsynced and are
        // collected again on the next sync.
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.shopserver.example/v2/favorite", response -> onFavoriteSyncResponse(favorites, response), Branches :: ignoreError)
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                // getParams runs when Volley builds the body, so it reads the stored user ID and
                // device code at that moment.
                params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                params.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                params.put("favorite_add", buildFavoriteJson(favorites));
                return params;
            }
        };
        request.setShouldCache(false);
        // A 30 s timeout with zero retries. A failed upload is not repeated until the next
        // favorite sync.
        request.setRetryPolicy(new DefaultRetryPolicy(30*1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(request, "fav_req");
    }
    /*
    * Favorite food IDs are written in JSON format
    * */
    private String buildFavoriteJson(List<FavoriteItem> favorites)
    {
        try
        {
            // Builds an object whose "foods" array holds one {"ID": id} entry per favorite. An
            // empty list gives an empty array. Any exception makes the method return null.
            JSONArray array = new JSONArray();
            for (int index = 0; index < favorites.size(); index++)
            {
                JSONObject item = new JSONObject();
                item.put("ID", favorites.get(index).getId());
                array.put(item);
            }
            return new JSONObject().put("foods", array).toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }
    /*
    * This response is checked
    * If everything is true, it will be saved
    * */
    private void onFavoriteSyncResponse(List<FavoriteItem> favorites, String response)
    {
        try
        {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray resultArray = jsonResponse.getJSONArray("result");
            // Only a first result entry with error "0" marks the items synced. Parse failures are
            // swallowed, and the items remain unsynced.
            if (resultArray.getJSONObject(0).getString("error").equals("0"))
            {
                new DatabaseHelper(getBaseContext()).markFavoritesSynced(favorites);
            }
        }
        catch (Exception e)
        {
        }
    }

    /*
    * Any problem is ignored
    * */
    private static void ignoreFavoriteError(VolleyError error) {

    }
    /*
    * Favorite menu is obtained from server
    * */
    private void syncFavorites()
    {
        // Downloads the favorites stored on the server for this user and device.
        // parseFavoriteResponse merges them and uploads the local ones not yet synced.
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.shopserver.example/v2/favorite", this :: parseFavoriteResponse, Branches :: ignoreFavoriteError)
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                params.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                return params;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(request, "fav_sync");
    }

    /*
    * Server favorites are stored locally
    * Local favorites not yet synced are sent to the server
    * */
    private void parseFavoriteResponse(String response)
    {
        try
        {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray resultArray = jsonResponse.getJSONArray("result");
            if (resultArray.getJSONObject(0).getString("error").equals("0"))
            {
                JSONArray favoritesArray = resultArray.getJSONObject(0).getJSONArray("favorite");
                for (int index = 0; index < favoritesArray.length(); index++)
                {
                    // Each server food ID that is not yet stored locally is inserted with 1 as the
                    // second argument; IDs already stored are left alone. A duplicate ID in the
                    // response is skipped the second time, because the first occurrence inserted
                    // it.
                    if ( ! new DatabaseHelper(getBaseContext()).isFavorite(favoritesArray.getJSONObject(index).getInt("foods_ID")))
                    {
                        new DatabaseHelper(getBaseContext()).insertFavorite(favoritesArray.getJSONObject(index).getInt("foods_ID"), 1);
                    }
                }
                // After the merge, every local favorite whose synced value is 0 is collected, and
                // only a non-empty list triggers an upload. Example: the server sends 4 and 7,
                // while 7 (synced) and 9 (unsynced) are stored locally; 4 is inserted and 9 is
                // among the items uploaded.
                List<FavoriteItem> allFavorites = new DatabaseHelper(getBaseContext()).getFavorites();
                List<FavoriteItem> toSync = new ArrayList<>();
                for (int i = 0; i < allFavorites.size(); i++)
                {
                    if (allFavorites.get(i).getSynced() == 0) toSync.add(allFavorites.get(i));
                }
                if (toSync.size() > 0) syncFavoritesToServer(toSync);
            }
        }
        catch (Exception e)
        {
        }
    }
    /*
    * Percent and gift discounts sent by the server are stored
    * */
    private void parseDiscountResponse(String response)
    {
        try
        {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray resultArray = jsonResponse.getJSONArray("result");
            if (resultArray.getJSONObject(0).getString("error").equals("0"))
            {
                // The badge uses the server's discounts_count, not the size of the list built
                // below, so the two numbers can differ.
                if (drawerAdapter != null)drawerAdapter.setDiscountCount(resultArray.getJSONObject(0).getInt("discounts_count"));
                // The list is cleared only after the error check passes, so a failed response
                // keeps the previous discounts. An exception partway through leaves only the
                // entries added before it.
                AppConstants.discounts.clear();
                JSONArray discountArray = resultArray.getJSONObject(0).getJSONArray("branchs_percents_discounts");
                for (int index = 0; index < discountArray.length(); index++)
                {
                    DeviceInfo discount = new DeviceInfo();
                    // Type 0 marks percent discounts; gift discounts below use type 1.
                    discount.setType(0);
                    discount.setTitle(discountArray.getJSONObject(index).getString("title_fa"));
                    discount.setBranchId(Integer.parseInt(discountArray.getJSONObject(index).getString("branchs_ID")));
                    discount.setDescription(discountArray.getJSONObject(index).getString("text_fa"));
                    discount.setUsableIn(discountArray.getJSONObject(index).getString("usable_in"));
                    discount.setExpirationDate(discountArray.getJSONObject(index).getString("expiration_date"));
                    // Percent and branch ID arrive as strings and are parsed. The minimum order
                    // amount is read directly as an int.
                    discount.setPercent(Integer.parseInt(discountArray.getJSONObject(index).getString("percent")));
                    discount.setAllowedFrom(discountArray.getJSONObject(index).getInt("discount_allow_from_toman"));
                    AppConstants.discounts.add(discount);
                }
                // Gift entries are appended after all the percent entries, so percent discounts
                // come first in AppConstants.discounts.
                discountArray = resultArray.getJSONObject(0).getJSONArray("branchs_gifts_discounts");
                for (int index = 0; index < discountArray.length(); index++)
                    {
                        DeviceInfo discount = new DeviceInfo();
                        discount.setType(1);
                        discount.setTitle(discountArray.getJSONObject(index).getString("title_fa"));
                        discount.setBranchId(Integer.parseInt(discountArray.getJSONObject(index).getString("branchs_ID")));
                        discount.setDescription(discountArray.getJSONObject(index).getString("text_fa"));
                        discount.setUsableIn(discountArray.getJSONObject(index).getString("usable_in"));
                        discount.setExpirationDate(discountArray.getJSONObject(index).getString("expiration_date"));
                        discount.setGiftAmount(Integer.parseInt(discountArray.getJSONObject(index).getString("toman")));
                        discount.setAllowedFrom(discountArray.getJSONObject(index).getInt("discount_allow_from_toman"));
                        AppConstants.discounts.add(discount);
                    }
            }
        }
        catch (Exception e)
        {

        }
    }
    /*
    * Discount request errors are ignored
    * */
    private static void ignoreDiscountError(VolleyError error)
    {

    }
    /*
    * Discounts are requested via Volley from the server
    * */
    private void fetchDiscounts()
    {
        // Guests send an empty parameter map. Logged-in users add their user ID and device code
        // when the body is built.
        StringRequest request = new StringRequest(Request.Method.POST,"https://www.shopserver.example/v2/discount", response -> parseDiscountResponse(response), Branches :: ignoreDiscountError)
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                if (new PreferenceStore(getBaseContext()).isLoggedIn())
                {
                    params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                    params.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                }
                return params;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(request, "get_discounts");
    }

    /*
    * Requests the branches from the server using Volley
    * */
    private void requestBranchesWithLogin()
    {
        // Shows the non-cancellable dialog before queueing the request. Both listener paths
        // dismiss it.
        progressDialog.show();
        Request<String> request = new StringRequest(Request.Method.POST,"https://www.shopserver.example/v2/branchs", this :: parseBranchesResponse, this :: onBranchesError)
        {
            @Override
            @SuppressLint({"HardwareIds", "MissingPermission"})
            protected Map<String, String> getParams()
            {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // The device identifier is read only when none is stored yet. It is then saved, so
                // later requests reuse it without reading it again.
                if (new PreferenceStore(getBaseContext()).getImei().length() <= 0)
                {
                    String deviceId;
                    // Below API 26 the code uses getDeviceId and falls back to Build.SERIAL. From
                    // API 26 on it uses getImei and falls back to Build.getSerial. Both fallbacks
                    // apply when the ID is null or empty.
                    if (Build.VERSION.SDK_INT < 26)
                     {
                        deviceId = telephonyManager.getDeviceId();
                         if (deviceId == null || deviceId.length() == 0) deviceId = Build.SERIAL;
                     }
                    else
                    {
                        deviceId = telephonyManager.getImei();
                        if (deviceId == null || deviceId.length() == 0) deviceId = Build.getSerial();
                    }
                    new PreferenceStore(getBaseContext()).setImei(deviceId);
                }
                Map<String, String> params = new HashMap<>();
                params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                params.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                params.put("user_app_version", String.valueOf(AndroidUtils.getVersionCode(getBaseContext())));
                params.put("a_token", new PreferenceStore(Branches.this).getFcmToken());
                return params;
            }
        };
        request.setShouldCache(false);
        // A 30 s timeout and no retry, as the other requests here: the non-cancellable progress
        // dialog stays up until the success or error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(request, "branch_request");
    }
    /*
    * Branches are received from the server and written to the list
    * */
    private void parseBranchesResponse(String response)
    {
        // The dialog is dismissed before parsing, so it closes even when parsing throws.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        try
        {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray resultArray = jsonResponse.getJSONArray("result");
            if (resultArray.getJSONObject(0).getString("error").equals("0"))
            {
                // The price-plan texts are stored in shared static fields for use outside this
                // screen.
                AppConstants.pricePlanATag = resultArray.getJSONObject(0).getString("price_plane_a_tag");
                AppConstants.pricePlanAToast = resultArray.getJSONObject(0).getString("price_plane_a_tost");
                AppConstants.pricePlanBTag = resultArray.getJSONObject(0).getString("price_plane_b_tag");
                AppConstants.pricePlanBToast = resultArray.getJSONObject(0).getString("price_plane_b_tost");
                AppConstants.pricePlanBDescription = resultArray.getJSONObject(0).getString("price_plane_b_description");

                // Spaces, colons and dashes are stripped so the server time becomes a single run
                // of digits. For example, "YYYY-MM-DD hh:mm:ss" becomes "YYYYMMDDhhmmss".
                // handleStoredPopups compares this number with each popup's expiry.
                String currentTime = resultArray.getJSONObject(0).getString("datetime").replace(" ", "").replace(":", "").replace("-", "");
                handleStoredPopups(currentTime);

                // The numeric credit is stored for calculations, and the display string feeds the
                // drawer. Keeping the display string static lets a later drawer adapter start with
                // it.
                AppConstants.userCredit = resultArray.getJSONObject(0).getInt("users_credit");
                credit = resultArray.getJSONObject(0).getString("users_credit_show");
                if (drawerAdapter != null)
                {
                    drawerAdapter.setOrderCount(resultArray.getJSONObject(0).getInt("orders_active_count"));
                    drawerAdapter.setCredit(credit);
                }
                boolean updateAvailable = resultArray.getJSONObject(0).getBoolean("update_available");
                boolean forceUpdate = resultArray.getJSONObject(0).getBoolean("update_force");
                int newVersion = resultArray.getJSONObject(0).getInt("app_version");
                JSONArray updateNotes = resultArray.getJSONObject(0).getJSONArray("update_note");

                if (updateAvailable)
                {
                    List<TextHolder> updateNoteList = new ArrayList<>();
                    for (int index = 0; index < updateNotes.length(); index++)
                    {
                        TextHolder updateEntry = new TextHolder();
                        updateEntry.setText(updateNotes.getJSONObject(index).getString("note"));
                        updateNoteList.add(updateEntry);
                    }
                    // If the shown flag is false, the dialog opens only when the stored version is
                    // below the offered one, and the flag is then set. Once the flag is true,
                    // every response that offers an update shows it. Example: stored 10, flag
                    // false, offer 12 gives a dialog and sets the flag; the next response shows it
                    // again.
                    if ( ! new PreferenceStore(getBaseContext()).isUpdateShown())
                        {
                            if (new PreferenceStore(getBaseContext()).getUpdateVersionCode() < newVersion)
                            {
                                new PreferenceStore(getBaseContext()).setUpdateShown(true);
                                showUpdateDialog(forceUpdate,updateNoteList, newVersion);
                            }
                    }
                    else showUpdateDialog(forceUpdate,updateNoteList, newVersion);
                }
                else
                {
                    // With no update offered, the current version is stored and the flag is set to
                    // true. The next offered update then shows immediately, whatever the stored
                    // version.
                    new PreferenceStore(getBaseContext()).setUpdateVersionCode(newVersion);
                    new PreferenceStore(getBaseContext()).setUpdateShown(true);
                }
                JSONArray branchArray = resultArray.getJSONObject(0).getJSONArray("branchs");
                // AppConstants.branches is rebuilt from this response. Each card object is shared
                // with the screen list, so distance text written later is visible through both.
                AppConstants.branches.clear();
                for (int index = 0; index < branchArray.length(); index++)
                {
                    NotificationCard branchCard = new NotificationCard();
                    // Numeric fields arrive as strings and are parsed. "active" goes through
                    // Boolean.parseBoolean, so any value other than "true" (ignoring case)
                    // disables the branch.
                    branchCard.setId(Integer.parseInt(branchArray.getJSONObject(index).getString("ID")));
                    branchCard.setName(branchArray.getJSONObject(index).getString("title_fa"));
                    branchCard.setEnabled(Boolean.parseBoolean(branchArray.getJSONObject(index).getString("active")));
                    branchCard.setLatitude(branchArray.getJSONObject(index).getString("latitude"));
                    branchCard.setLongitude(branchArray.getJSONObject(index).getString("longitude"));
                    branchCard.setMealTitle(branchArray.getJSONObject(index).getString("time_X_title_fa"));
                    branchCard.setMealIcon(branchArray.getJSONObject(index).getString("time_X_icon"));
                    branchCard.setMealTime(branchArray.getJSONObject(index).getString("time_X"));
                    branchCard.setDeliveryHeader(branchArray.getJSONObject(index).getString("delivery_header"));
                    branchCard.setDeliveryDescription(branchArray.getJSONObject(index).getString("delivery_description"));
                    branchCard.setIconUrl(branchArray.getJSONObject(index).getString("imgurl"));
                    branchCard.setTaxPercent(branchArray.getJSONObject(index).getInt("tax"));
                    branchCard.setMinimumPurchase(branchArray.getJSONObject(index).getInt("price_min"));
                    branchCard.setPricePlan(branchArray.getJSONObject(index).getString("price_plane"));
                    // Every card starts with distance text "0" until the location callback
                    // replaces it.
                    branchCard.setDistanceText("0");
                    branches.add(branchCard);
                    AppConstants.branches.add(branchCard);

                }
                // A new adapter is built for each response. Then distances, discounts and
                // favorites start in that order, each finishing on its own callback.
                branchAdapter = new BranchAdapter(branches, getBaseContext());
                branchRecyclerView.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
                branchRecyclerView.setLayoutManager(layoutManager);
                branchRecyclerView.setAdapter(branchAdapter);
                updateBranchDistances();
                fetchDiscounts();
                syncFavorites();
            }
            else
            {
                // On a server error, the block flag takes priority over user_exist; otherwise the
                // server's error_body text is toasted. If either flag is missing, the read throws
                // and the catch shows the retry block.
                boolean blocked = resultArray.getJSONObject(0).getBoolean("block");
                boolean userExist = resultArray.getJSONObject(0).getBoolean("user_exist");

                if (blocked)
                {
                    showBlockedDialog();
                }
                else if ( ! userExist)
                {
                    showUserNotExistDialog();
                }
                else
                {
                    AndroidUtils.showToast(getBaseContext(), resultArray.getJSONObject(0).getString("error_body"));
                }
            }
        }
        catch (Exception e)
        {
            // A response that fails to parse shows the retry layout, as a failed request does.
            onBranchesError(null);
            // Returning here skips the unlock below, so the drawer stays locked while the retry
            // block is shown.
            return;
        }

        // This runs after every server response that succeeded or reported an error. It lets the
        // drawer open again and hides the retry layout.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        errorLayout.setVisibility(View.GONE);
    }
    /*
    * Exposure to network errors
    * */
    private void onBranchesError(VolleyError error)
        {
            // The error argument is never read, which lets the parser call this with null. Making
            // the retry block visible also stops the home button from opening the drawer.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            errorLayout.setVisibility(View.VISIBLE);
        }

    /*
    * Shows the stored notifications that are still valid and removes them
    * */
    private void handleStoredPopups(String currentDateTime)
    {
        // Each entry with a handled key is deleted after its turn, whether it was shown or had
        // expired, so it appears at most once. Entries with any other key stay stored. Key 0 shows
        // the crash dialog without an expiry check.
        List<ProductInfo> notifyEntries = new DatabaseHelper(getBaseContext()).getPopups();
        if (notifyEntries != null && notifyEntries.size() > 0)
        {
            for(int index = 0; index < notifyEntries.size(); index++)
            {
                switch(notifyEntries.get(index).getNotifyKey())
                {
                    case 0:
                        showCrashedDialog();
                        new DatabaseHelper(getBaseContext()).deletePopup(notifyEntries.get(index).getId());
                        break;
                    case 201:
                        // Both values are parsed as doubles, and the popup shows only while the
                        // current digits are below the stored expiry. A popup whose expiry equals
                        // the current time is already treated as expired.
                        if(Double.parseDouble(currentDateTime) < Double.parseDouble(notifyEntries.get(index).getExpire())) new NotificationDialogs().showMessagePopupOnUiThread(notifyEntries.get(index).getTitle(),notifyEntries.get(index).getMessage());
                        new DatabaseHelper(getBaseContext()).deletePopup(notifyEntries.get(index).getId());
                        break;
                    case 202:
                    // Keys 202 and 203 fall through to the same discount notice.
                    case 203:
                        if(Double.parseDouble(currentDateTime) < Double.parseDouble(notifyEntries.get(index).getExpire())) new NotificationDialogs().showDiscountNoticeOnUiThread(notifyEntries.get(index).getTitle(),notifyEntries.get(index).getMessage());
                        new DatabaseHelper(getBaseContext()).deletePopup(notifyEntries.get(index).getId());
                        break;
                    case 301:
                        if(Double.parseDouble(currentDateTime) < Double.parseDouble(notifyEntries.get(index).getExpire())) new NotificationDialogs().showEventPopupOnUiThread(notifyEntries.get(index).getTitle(),notifyEntries.get(index).getMessage(),notifyEntries.get(index).getUrl());
                        new DatabaseHelper(getBaseContext()).deletePopup(notifyEntries.get(index).getId());
                        break;
                    case 401:
                        if(Double.parseDouble(currentDateTime) < Double.parseDouble(notifyEntries.get(index).getExpire())) new NotificationDialogs().showDiscountPopupOnUiThread(notifyEntries.get(index).getTitle(),notifyEntries.get(index).getMessage());
                        new DatabaseHelper(getBaseContext()).deletePopup(notifyEntries.get(index).getId());
                        break;
                }
            }
        }
    }
    /*
    * Shows the crash popup
    * */
    private void showCrashedDialog()
    {
        Dialog dialog = new Dialog(Branches.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.crashed_popup);
        // Unlike the warning popups, this one can be cancelled with back or an outside touch, and
        // its button only dismisses it.
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Typeface textTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        TextView titleText = dialog.findViewById(R.id.txtTitle);
        TextView messageText =  dialog.findViewById(R.id.txtMessage);
        Button okButton = dialog.findViewById(R.id.btnOk);

        titleText.setTypeface(textTypeface);
        messageText.setTypeface(textTypeface);
        okButton.setTypeface(textTypeface);

        okButton.setOnClickListener(v -> dismissDialog(dialog, v));
        dialog.show();
    }

    private static void dismissDialog(Dialog dialog, View view)
    {
        dialog.dismiss();
    }

    /*
    * Requests the branches for a user who is not logged in
    * */
    private void requestBranchesWithoutLogin()
    {
        // The guest request sends only the app version and messaging token. It has its own success
        // and error listeners.
        progressDialog.show();
        Request<String> request = new StringRequest(Request.Method.POST, "https://www.shopserver.example/v2/branchs", this :: parseBranchesWithoutLogin, this :: onBranchesWithoutLoginError)
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("user_app_version", String.valueOf(AndroidUtils.getVersionCode(getBaseContext())));
                params.put("a_token", new PreferenceStore(Branches.this).getFcmToken());
                return params;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(request, "branch_request_without_login");
    }
    /*
    * Branch list for a user who is not logged in
    * */
    private void parseBranchesWithoutLogin(String response)
    {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        try
        {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray resultArray = jsonResponse.getJSONArray("result");
            if (resultArray.getJSONObject(0).getString("error").equals("0"))
            {
                AppConstants.pricePlanATag = resultArray.getJSONObject(0).getString("price_plane_a_tag");
                AppConstants.pricePlanAToast = resultArray.getJSONObject(0).getString("price_plane_a_tost");
                AppConstants.pricePlanBTag = resultArray.getJSONObject(0).getString("price_plane_b_tag");
                AppConstants.pricePlanBToast = resultArray.getJSONObject(0).getString("price_plane_b_tost");
                AppConstants.pricePlanBDescription = resultArray.getJSONObject(0).getString("price_plane_b_description");

                String currentTime = resultArray.getJSONObject(0).getString("datetime").replace(" ", "").replace(":", "").replace("-", "");
                handleStoredPopups(currentTime);

                // The same update rules as the logged-in parser apply. The stored version and
                // shown flag are shared between the two modes, so a choice made as a guest carries
                // over after login.
                boolean updateAvailable = resultArray.getJSONObject(0).getBoolean("update_available");
                boolean forceUpdate = resultArray.getJSONObject(0).getBoolean("update_force");
                int newVersion = resultArray.getJSONObject(0).getInt("app_version");
                JSONArray updateNotes = resultArray.getJSONObject(0).getJSONArray("update_note");

                if (updateAvailable)
                {
                    List<TextHolder> updateNoteList = new ArrayList<>();
                    for (int index = 0; index < updateNotes.length(); index++)
                    {
                        TextHolder updateEntry = new TextHolder();
                        updateEntry.setText(updateNotes.getJSONObject(index).getString("note"));
                        updateNoteList.add(updateEntry);
                    }
                    if ( ! new PreferenceStore(getBaseContext()).isUpdateShown())
                    {
                        if (new PreferenceStore(getBaseContext()).getUpdateVersionCode() < newVersion)
                        {
                            new PreferenceStore(getBaseContext()).setUpdateShown(true);
                            showUpdateDialog(forceUpdate,updateNoteList, newVersion);
                        }
                    }
                    else showUpdateDialog(forceUpdate,updateNoteList, newVersion);
                }
                else
                {
                    new PreferenceStore(getBaseContext()).setUpdateVersionCode(newVersion);
                    new PreferenceStore(getBaseContext()).setUpdateShown(true);
                }
                JSONArray branchArray = resultArray.getJSONObject(0).getJSONArray("branchs");
                AppConstants.branches.clear();
                for (int index = 0; index < branchArray.length(); index++)
                {
                    NotificationCard branchCard = new NotificationCard();
                    branchCard.setId(Integer.parseInt(branchArray.getJSONObject(index).getString("ID")));
                    branchCard.setName(branchArray.getJSONObject(index).getString("title_fa"));
                    branchCard.setEnabled(Boolean.parseBoolean(branchArray.getJSONObject(index).getString("active")));
                    branchCard.setLatitude(branchArray.getJSONObject(index).getString("latitude"));
                    branchCard.setLongitude(branchArray.getJSONObject(index).getString("longitude"));
                    branchCard.setMealTitle(branchArray.getJSONObject(index).getString("time_X_title_fa"));
                    branchCard.setMealIcon(branchArray.getJSONObject(index).getString("time_X_icon"));
                    branchCard.setMealTime(branchArray.getJSONObject(index).getString("time_X"));
                    branchCard.setDeliveryHeader(branchArray.getJSONObject(index).getString("delivery_header"));
                    branchCard.setDeliveryDescription(branchArray.getJSONObject(index).getString("delivery_description"));
                    branchCard.setIconUrl(branchArray.getJSONObject(index).getString("imgurl"));
                    branchCard.setTaxPercent(branchArray.getJSONObject(index).getInt("tax"));
                    branchCard.setMinimumPurchase(branchArray.getJSONObject(index).getInt("price_min"));
                    branchCard.setDistanceText("0");
                    branches.add(branchCard);
                    AppConstants.branches.add(branchCard);
                }
                // The guest path builds the list the same way but sets no price plan and skips
                // syncFavorites.
                branchAdapter = new BranchAdapter(branches, getBaseContext());
                branchRecyclerView.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
                branchRecyclerView.setLayoutManager(layoutManager);
                branchRecyclerView.setAdapter(branchAdapter);
                updateBranchDistances();
                fetchDiscounts();
            }
            else
            {
                // The guest path has no block or missing-user checks. Any server error shows only
                // the error_body text.
                AndroidUtils.showToast(getBaseContext(), resultArray.getJSONObject(0).getString("error_body"));
            }
        }
        catch (Exception e)
        {
            // A response that fails to parse shows the retry block and returns before the unlock
            // below.
            onBranchesWithoutLoginError(null);
            return;
        }
        // As in the logged-in path, this runs after any response that parsed.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        errorLayout.setVisibility(View.GONE);
    }
    /*
    * Shows the retry layout when the request without login fails
    * */
    private void onBranchesWithoutLoginError(VolleyError error)
    {
        // Mirrors onBranchesError for the guest request: the error is ignored, the drawer is
        // locked and the retry block is shown.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        errorLayout.setVisibility(View.VISIBLE);
    }
    /*
    * Retry button of the connection error layout
    * Sends the branch request again
    * */
    private void onConnectedRetry(View view)
    {
        // The drawer is locked at once, and a parsed response unlocks it. A logged-in user with a
        // null stored device code sends nothing, so the drawer stays locked.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (new PreferenceStore(getBaseContext()).isLoggedIn())
        {
            if (new PreferenceStore(getBaseContext()).getImei() != null)
            {
                requestBranchesWithLogin();
            }
        }
        else
        {
            requestBranchesWithoutLogin();
        }
    }
    /*
    * Fonts of the connection error layout
    * */
    private void applyCctsFonts()
    {
        // Fonts for the connection error block, applied once after initViews has bound its views.
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "shopicons.ttf");

        cctsWifiIcon.setTypeface(iconFont);
        cctsRetryButton.setTypeface(regularFont);
        cctsDetailsText.setTypeface(regularFont);
        cctsDescriptionText.setTypeface(lightFont);
    }

    /*
    * Shows the update dialog with its notes
    * A forced update hides the buttons that skip it
    * */
    public void showUpdateDialog(boolean forceUpdate,List<TextHolder> updateMessages, int newVersion)
    {
        Dialog dialog = new Dialog(Branches.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.update_popup);
        // A forced update cannot be cancelled with back or an outside touch. Its skip buttons and
        // their divider lines are hidden below.
        dialog.setCancelable( ! forceUpdate);


        TextView updateTitle = dialog.findViewById(R.id.txtUpdateTitle);
        TextView updateText = dialog.findViewById(R.id.txtUpdateText);
        TextView updateNote = dialog.findViewById(R.id.txtUpdateNote);

        Button btnNotNow = dialog.findViewById(R.id.btnNotNow);
        Button btnNotInterested = dialog.findViewById(R.id.btnNotInterested);
        Button btnUpdateGooglePlay = dialog.findViewById(R.id.btnUpdateGooglePlay);
        Button btnUpdateBazzar = dialog.findViewById(R.id.btnUpdateBazzar);

        RecyclerView updateNoteRecyclerView = dialog.findViewById(R.id.updateNoteRecyclerview);


        ImageView lineImage2 = dialog.findViewById(R.id.imgLine2);
        View line1 = dialog.findViewById(R.id.line1);

        Typeface textTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface mediumTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        updateTitle.setTypeface(mediumTypeface);
        updateText.setTypeface(textTypeface);
        updateNote.setTypeface(textTypeface);
        btnNotNow.setTypeface(textTypeface);
        btnNotInterested.setTypeface(textTypeface);
        btnUpdateBazzar.setTypeface(textTypeface);
        btnUpdateGooglePlay.setTypeface(textTypeface);

        if (forceUpdate)
        {
            line1.setVisibility(View.GONE);
            lineImage2.setVisibility(View.GONE);
            btnNotInterested.setVisibility(View.GONE);
            btnNotNow.setVisibility(View.GONE);
        }

        // The notes are listed through UpdateNoteAdapter. An empty notes array leaves the list
        // empty.
        UpdateNoteAdapter updateNoteAdapter = new UpdateNoteAdapter(updateMessages, getBaseContext());
        updateNoteRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        updateNoteRecyclerView.setLayoutManager(layoutManager);
        updateNoteRecyclerView.setAdapter(updateNoteAdapter);

        btnNotInterested.setOnClickListener(v -> onUpdateNotInterested(newVersion, dialog, v));
        btnNotNow.setOnClickListener(v -> dismissIfShowing(dialog, v));
        // The two update buttons open the store app or web link and the website. They do not
        // dismiss the dialog.
        btnUpdateBazzar.setOnClickListener(v -> openBazaarUpdate(v));
        btnUpdateGooglePlay.setOnClickListener(v -> openWebsiteUpdate(v));
        dialog.show();
    }
    /*
    * Refreshes the user name in the drawer when requested
    * */
    @Override
    protected void onResume()
    {
        super.onResume();
        // The foreground flag and current activity are set on each resume and cleared in onPause.
        // Other code therefore sees this screen as current only while it is in front.
        AppController.setForeground();
        AppController.setCurrentActivity(this);
        // branchesNameChanged is consumed once, so the user name is refreshed only on the first resume
        // after it is set.
        if (drawerAdapter != null && AppConstants.branchesNameChanged)
        {
            // The name is updated only if a stored name exists. The flag is cleared either way.
            if (new PreferenceStore(getBaseContext()).getUsername() != null) drawerAdapter.setUserName(new PreferenceStore(getBaseContext()).getUsername());
            AppConstants.branchesNameChanged = false;
        }
    }
    /*
    * The app controller is told that the screen is paused
    * */
    @Override
    protected void onPause()
    {
        super.onPause();
        AppController.setBackground();
        AppController.setCurrentActivity(null);
    }
    /*
    * Receiver is registered
    * */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The action string must match the one used by the sender. Order count updates arrive only
        // while the screen is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(orderReceiver, new IntentFilter("com.melnevik.network.NotificationService.ORDER_NOTIFY"));
    }

    /*
    * Receiver is unregistered
    * */
    @Override
    protected void onStop()
    {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(orderReceiver);
    }
    /*
    * Progress dialog is closed and the instance is cleared
    * */
    @Override
    protected void onDestroy()
    {
        // Dismissing here stops the dialog's window from leaking when the screen is destroyed
        // during a request.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        instance = null;
        super.onDestroy();
    }
    /*
    * Distances are updated if location permission is granted
    * */
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 501 matches the code used in updateBranchDistances. An empty result array, as after an
        // interrupted prompt, is ignored.
        if (requestCode == 501)
        {
            if (grantResults.length > 0)
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) updateBranchDistances();
                else showPermissionErrorDialog();
            }
        }
    }
    /*
    * If no location is permitted
    * A dialogue is shown with a warning
    * */
    private void showPermissionErrorDialog()
    {
        Dialog dialog = new Dialog(Branches.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.error_permission_popup);
        // Not cancellable. Confirming starts the distance lookup again, which asks for the
        // permission again if it is still missing.
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView titleText = dialog.findViewById(R.id.txtTitle);
        TextView errorText = dialog.findViewById(R.id.txtValue);
        Button confirmButton = dialog.findViewById(R.id.btnConfirm);

        Typeface textTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Bold.ttf");

        titleText.setTypeface(boldTypeface);
        errorText.setTypeface(textTypeface);
        confirmButton.setTypeface(textTypeface);

        confirmButton.setOnClickListener(v -> onPermissionDialogConfirmed(dialog, v));
        dialog.show();
    }


}
