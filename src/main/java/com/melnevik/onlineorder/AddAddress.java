/*
 * Lets the user pick a delivery point on a Google map, then type a street address and choose a
 * city, and posts them to the server. The post adds a new address, or edits
 * AppConstants.editedAddress when the editMode extra is true. One layout holds two stages: the map
 * layout, where the camera centre becomes selectedPosition, and the details layout, reached with
 * the continue button and left again with back or the toolbar home item. The map loads
 * asynchronously, so the first camera move happens in onMapReady, from the device location, the
 * edited address, or a fixed fallback when location permission is refused. A successful save sets
 * AppConstants.addressSaved and finishes, and Addresses.onResume reads that flag to reload its
 * list.
 */
package com.melnevik.onlineorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.melnevik.application.AppController;
import com.sinarostami.toolbar.Toolbar;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.model.AndroidUtils;
import app.model.LocationFinder;
import app.storage.AppConstants;
import app.storage.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddAddress extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, Toolbar.OnMenuItemClickListener, View.OnClickListener {
    private GoogleMap googleMapController;
    private Toolbar toolbar;

    private ProgressDialog progressDialog;

    private RelativeLayout mapLayout;
    private RelativeLayout addressDetailsLayout;

    private TextView selectCityText;
    private TextView cityIconText;
    private Spinner citySpinner;
    private TextView addressLabel;
    private TextView addressIconText;
    private TextView titleText;
    private EditText addressInput;
    private TextView locationIconText;

    /**
     * Last device fix received through LocationFinder; it is only written here and passed on to
     * moveCamera.
     */
    private LatLng currentLocation;
    /**
     * Point sent as lat and lon on submit. moveCamera and onCameraIdle set it, so it stays null
     * until one of them has run.
     */
    private LatLng selectedPosition;

    /**
     * Read from the intent in bindViews. It chooses "edit" or "add" in the request, pre-fills the
     * spinner and text, and decides where the camera starts.
     */
    private boolean editMode = false;

    /**
     * Stores the target before the animation starts, so a submit made mid-animation still has a
     * point; onCameraIdle later replaces it with the camera's final target.
     */
    private void moveCamera(LatLng position) {
        selectedPosition = position;

        // Fixed framing for every move: street-level zoom 16, the map turned so east faces up
        // (bearing 90 degrees), and a slight 17 degree tilt.
        CameraPosition cameraPosition = new CameraPosition.Builder().
                target(position).
                zoom(16).
                bearing(90).
                tilt(17).
                build();

        googleMapController.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Without fine-location permission this only asks for it with request code 100 and returns.
     * onRequestPermissionsResult calls back in here once the permission is granted.
     */
    private void requestCurrentLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            return;
        }
        LocationFinder.LocationCallback locationCallback = new LocationFinder.LocationCallback() {
            @Override
            public void onLocationResult(Location location) {
                // A null fix is ignored, so the camera stays where it was.
                if (location != null) {
                    currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    moveCamera(currentLocation);
                }
            }
        };
        LocationFinder locationFinder = new LocationFinder();
        locationFinder.requestLocation(this, locationCallback);
    }

    /**
     * Applies the bundled text font to both the closed spinner view and each drop-down row,
     * because the default adapter views use the system font.
     */
    private static class TypefaceArrayAdapter extends ArrayAdapter<String> {
        /**
         * Field initializers run after the super constructor, so getContext() already returns the
         * context passed in; the font is loaded once per adapter.
         */
        Typeface typeface = Typeface.createFromAsset(this.getContext().getAssets(), "IRANSansMobile.ttf");

        private TypefaceArrayAdapter(Context ctx, int txtViewResourceId, List<String> objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
            tv.setTypeface(typeface);
            return tv;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView) super.getView(position, convertView, parent);
            tv.setTypeface(typeface);
            return tv;
        }
    }

    private void setupCitySpinner() {
        // List order fixes the city mapping: index 0 pairs with city code "1" and index 1 with
        // "2".
        List<String> cities = Arrays.asList(getString(R.string.Rasht), getString(R.string.Lahijan));
        ArrayAdapter<String> dataAdapter = new TypefaceArrayAdapter(this, R.layout.spinner_item_selected, cities);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        citySpinner.setAdapter(dataAdapter);
        // In edit mode AppConstants.editedAddress must be set before this activity starts; onDestroy
        // clears it.
        if (editMode) {
            // Addresses stores the server's "city" field through setCityId. City code 1 maps to
            // spinner index 0 and anything else to index 1, mirroring the "1"/"2" sent in
            // submitAddress.
            citySpinner.setSelection(AppConstants.editedAddress.getCityId() == 1 ? 0 : 1);
            addressInput.setText(AppConstants.editedAddress.getName());
        } else {
            citySpinner.setSelection(0);
        }
    }

    private void setupToolbar() {
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.add_address));
        }
        if (toolbar != null) {
            // The custom toolbar does not expose its title view, so its children are scanned for
            // the TextView whose text equals the title set above; the loop stops at the first
            // match.
            for (int i = 0; i < toolbar.getChildCount(); ++i) {
                View view = toolbar.getChildAt(i);
                if (view instanceof TextView) {
                    TextView text = (TextView) view;
                    Typeface titleFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
                    if (text.getText().equals(toolbar.getTitle())) {
                        text.setTypeface(titleFont);
                        text.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.whiteTextColor));
                        break;
                    }
                }
            }
        }
    }

    private void bindViews() {
        // Must be read before setupCitySpinner and before the async onMapReady callback, since
        // both branch on it.
        editMode = getIntent().getBooleanExtra("editMode", false);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);

        toolbar = findViewById(R.id.toolbar);
        addressDetailsLayout = findViewById(R.id.addressDetailsLayout);
        mapLayout = findViewById(R.id.mapLayout);

        selectCityText = findViewById(R.id.txtSelectCity);
        cityIconText = findViewById(R.id.txtCityIcon);
        citySpinner = findViewById(R.id.spinner);
        addressLabel = findViewById(R.id.txtAddress);
        addressIconText = findViewById(R.id.txtAddressIcon);
        titleText = findViewById(R.id.txtTitle);
        addressInput = findViewById(R.id.edAddress);
        locationIconText = findViewById(R.id.txtLocationIcon);

        findViewById(R.id.btnContinue).setOnClickListener(this);
        findViewById(R.id.btnConfirm).setOnClickListener(this);
        findViewById(R.id.imgGps).setOnClickListener(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Throws if the layout has no map fragment. Otherwise onMapReady is called later, once the
        // map is ready.
        Objects.requireNonNull(mapFragment).getMapAsync(this);
    }

    /**
     * Volley success callback. Expects a body like {"result":[{"error":"0"}]}; any other error
     * code shows that entry's error_body as a toast.
     */
    private void onAddressSaved(String response) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray result = jsonObject.getJSONArray("result");
            if (result.getJSONObject(0).getString("error").equals("0")) {
                // Addresses.onResume reads and clears this flag to reload its list once this
                // screen closes.
                AppConstants.addressSaved = true;
                AndroidUtils.showToast(this, getString(R.string.address_added));
                finish();
            } else {
                AndroidUtils.showToast(getBaseContext(), result.getJSONObject(0).getString("error_body"));
            }
        } catch (Exception e) {
            // A malformed body is reported like a network failure, with the same toast.
            onSaveError(new VolleyError(e));
        }
    }

    private void onSaveError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AndroidUtils.showToast(getBaseContext(), getString(R.string.InternetAccessError));
    }

    private void submitAddress() {
        // Needs at least 10 characters. For example, a 9-character address shows a toast and sends
        // nothing.
        if (addressInput.getText().toString().length() < 10) {
            AndroidUtils.showToast(this, getString(R.string.please_enter_full_address));
            return;
        }
        // Not cancelable; only onAddressSaved or onSaveError dismisses it.
        progressDialog.show();
        StringRequest postReq = new StringRequest(StringRequest.Method.POST,
                "https://www.orders.example/v3/address/new",
                this::onAddressSaved,
                this::onSaveError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("add_edit_delete", editMode ? "edit" : "add");
                params.put("users_ID", String.valueOf(new PreferenceStore(getBaseContext()).getUserId()));
                params.put("imei_code", new PreferenceStore(getBaseContext()).getImei());
                params.put("lat", String.valueOf(selectedPosition.latitude));
                params.put("lon", String.valueOf(selectedPosition.longitude));
                params.put("address", addressInput.getText().toString());
                // Inverse of the setupCitySpinner mapping: spinner index 0 sends "1", and any
                // other index sends "2".
                params.put("city", citySpinner.getSelectedItemPosition() == 0 ? "1" : "2");
                if (editMode) {
                    params.put("users_address_ID", String.valueOf(AppConstants.editedAddress.getId()));
                }

                return params;
            }
        };
        postReq.setShouldCache(false);
        // 30-second timeout with zero retries, so the POST is attempted once and never resent
        // automatically.
        postReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Objects.requireNonNull(AppController.getInstance()).addRequest(postReq, "add_address");
    }

    private void applyFonts() {
        Typeface iranSansFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "razeghiapp.ttf");
        cityIconText.setTypeface(iconFont);
        addressIconText.setTypeface(iconFont);
        addressLabel.setTypeface(iranSansFont);
        selectCityText.setTypeface(iranSansFont);
        addressInput.setTypeface(iranSansFont);
        titleText.setTypeface(iranSansFont);
        locationIconText.setTypeface(iconFont);
        ((Button) findViewById(R.id.btnConfirm)).setTypeface(iranSansFont);
        ((Button) findViewById(R.id.btnContinue)).setTypeface(iranSansFont);
    }

    /**
     * Launcher. For edit mode, the caller must assign AppConstants.editedAddress before calling,
     * because setupCitySpinner and onMapReady read it without a null check.
     */
    public static void start(Context context, boolean editMode) {
        Intent starter = new Intent(context, AddAddress.class);
        starter.putExtra("editMode", editMode);
        context.startActivity(starter);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMapController = googleMap;
        // The idle listener keeps selectedPosition equal to the map centre after every pan or
        // animation.
        googleMapController.setOnCameraIdleListener(this);
        googleMapController.getUiSettings().setMapToolbarEnabled(false);
        googleMapController.getUiSettings().setCompassEnabled(false);

        if (!editMode) {
            requestCurrentLocation();
        } else {
            moveCamera(new LatLng(AppConstants.editedAddress.getLatitude(), AppConstants.editedAddress.getLongitude()));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first returns from the details stage to the map and only closes the screen from the
        // map stage.
        if (mapLayout.getVisibility() != View.VISIBLE) {
            mapLayout.setVisibility(View.VISIBLE);
            addressDetailsLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // btnContinue moves to the details stage, btnConfirm submits, and imgGps re-centres on the
        // device location, which may prompt for permission.
        switch (v.getId()) {
            case R.id.btnConfirm:
                submitAddress();
                break;
            case R.id.btnContinue:
                addressDetailsLayout.setVisibility(View.VISIBLE);
                mapLayout.setVisibility(View.GONE);
                break;
            case R.id.imgGps:
                requestCurrentLocation();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_address);

        // bindViews must run first, because the later setup steps use the views and the editMode
        // flag it assigns.
        bindViews();
        setupCitySpinner();
        setupToolbar();
        applyFonts();
    }

    @Override
    protected void onDestroy() {
        // The address is cleared when the screen finishes, so a later launch in edit mode cannot
        // reuse this one; callers must set it again first. A recreated screen (rotation) keeps it.
        if (isFinishing()) AppConstants.editedAddress = null;
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        // Home mirrors onBackPressed. The method returns true for every item, marking it handled.
        if (id == android.R.id.home) {
            if (mapLayout.getVisibility() != View.VISIBLE) {
                mapLayout.setVisibility(View.VISIBLE);
                addressDetailsLayout.setVisibility(View.GONE);
            } else {
                finish();
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Denial, an empty result array (a dismissed dialog) and any request code other than 100
        // all take the fallback branch.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestCurrentLocation();
        } else {
            // fall back to a fixed default position
            moveCamera(new LatLng(37.273061, 49.589107));
        }
    }

    @Override
    public void onCameraIdle() {
        // The camera centre, not a tapped point, becomes the chosen location.
        selectedPosition = googleMapController.getCameraPosition().target;
    }
}
