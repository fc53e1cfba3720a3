/*
 * Stateless static helpers over Android services and plain arithmetic: device and package facts,
 * connectivity, toasts and the keyboard, resetting and restarting the app, distance, and integer
 * percents. Each call looks up what it needs from the Context it is given, and nothing is kept
 * between calls. The three percent helpers all go through applyPercent, so its truncation applies
 * to each of them.
 */
package app.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Locale;

import app.storage.PreferenceStore;

/**
 * Static helpers for device facts, network state, toasts, number formatting and percent sums.
 */
public class AndroidUtils {

    /** Settings.Secure.ANDROID_ID, or "" when the device has none. */
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null; the device then counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A short toast; a null message (such as a VolleyError without one) shows nothing. */
    public static void showToast(Context context, String message) {
        if (message != null) Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The app's versionCode, or 0 if the package cannot be read. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void hideKeyboard(View view, Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the view, so the keyboard closes only if the view is
        // attached to a window.
        if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** True if some activity can handle the intent. */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Clears the stored preferences and the local database, so the app starts logged out. The
     * FCM token belongs to the device and is kept.
     */
    public static void resetAppData(Context context) {
        // The token is read before the clear so it can be written back after it.
        String fcmToken = new PreferenceStore(context).getFcmToken();
        // commit, unlike apply, writes before returning, so the clear has finished before the
        // token is stored again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        new PreferenceStore(context).setFcmToken(fcmToken);
        context.deleteDatabase("RAZEGHI.DB");
    }

    /** Starts the launcher activity as the only task. */
    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With no launch intent the call does nothing.
        if (intent == null) return;
        // NEW_TASK lets a non-activity Context start the activity, and CLEAR_TASK removes the
        // activities of the existing task first.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** Great-circle distance in metres between two points given in degrees. */
    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // a is the haversine of the central angle, and 6371000 is the Earth's mean radius in
        // metres. For example, one degree of latitude at a fixed longitude gives about 111195 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static boolean isTablet(Context context) {
        // The LARGE and XLARGE screen-size buckets both count as a tablet.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Latin digits for formats and dates that follow the default locale. */
    public static void forceEnglishLocale() {
        // This changes the default for the whole process, including every later String.format and
        // DecimalFormat that uses the default locale.
        Locale.setDefault(Locale.ENGLISH);
    }

    /** Groups thousands with commas, e.g. 12500 gives "12,500". */
    public static String formatNumber(int number) {
        // The format uses the default locale's separators, which forceEnglishLocale makes commas;
        // negative numbers keep their sign, e.g. -1500 gives "-1,500".
        return new DecimalFormat("#,###").format(number);
    }

    /** The percent part of an amount, e.g. 9 % of 200000 gives 18000. */
    public static int applyPercent(int amount, int percent) {
        // The product is taken as a long so amount * percent cannot overflow an int before the
        // division, and the division truncates toward zero: 15 % of 999 is 14985 / 100 = 149.
        return (int) ((long) amount * percent / 100);
    }

    /** The discount of one unit at the given percent. */
    public static int multiplyPercent(int price, int percent) {
        return applyPercent(price, percent);
    }

    /** The price after the percent discount. */
    public static int subtractPercent(int price, int percent) {
        // E.g. 10 % off 12345: applyPercent gives 1234, so the result is 11111.
        return price - applyPercent(price, percent);
    }
}
