/*
 * Wraps the app's default SharedPreferences with typed getters and setters for login, user
 * identity, device id, push token, tour, update and notification-channel values. The constructor
 * creates one Editor, and every setter reuses it. Each setter puts one key and then calls apply,
 * which writes asynchronously, followed by commit, which writes synchronously on the calling
 * thread. Getters read directly from prefs and fall back to fixed defaults for missing keys.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {

    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;
    /**
     * The suppression silences the lint warning about an editor held without committing, since the
     * editor is kept for the setters.
     */
    @SuppressLint("CommitPrefEdits")
    public PreferenceStore(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = prefs.edit();
        editor.apply();
    }

    public void setAddressTourShown(boolean value) {
        editor.putBoolean("address_tour_shown", value);
        editor.apply();
        // commit blocks until the write reaches storage, so every setter does that work on
        // whichever thread calls it.
        editor.commit();
    }

    public void setChannelCreated(boolean value) {
        editor.putBoolean("channel_created", value);
        editor.apply();
        editor.commit();
    }

    public void setFcmToken(String value) {
        editor.putString("fcm_token", value);
        editor.apply();
        editor.commit();
    }

    public void setGiftTourShown(boolean value) {
        editor.putBoolean("gift_tour_shown", value);
        editor.apply();
        editor.commit();
    }

    public void setImei(String value) {
        editor.putString("imei", value);
        editor.apply();
        editor.commit();
    }

    public void setUpdateVersionCode(int value) {
        editor.putInt("update_v_code", value);
        editor.apply();
        editor.commit();
    }

    public void setLoggedIn(boolean value){
        editor.putBoolean("isLoggedIn", value);
        editor.apply();
        editor.commit();
    }

    public void setMainTourShown(boolean value) {
        editor.putBoolean("main_tour_shown", value);
        editor.apply();
        editor.commit();
    }

    public void setMobile(String mobile) {
        editor.putString("mobile", mobile);
        editor.apply();
        editor.commit();
    }

    public void setUpdateShown(boolean value) {
        editor.putBoolean("update_show", value);
        editor.apply();
        editor.commit();
    }

    public void setUserId(int value) {
        editor.putInt("user_id", value);
        editor.apply();
        editor.commit();
    }

    public void setUsername(String username) {
        editor.putString("username", username);
        editor.apply();
        editor.commit();
    }

    public boolean isChannelCreated(){
        return prefs.getBoolean("channel_created", false);
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("isLoggedIn", false);
    }

    public boolean isMainTourShown() {
        return prefs.getBoolean("main_tour_shown", false);
    }

    public boolean isAddressTourShown() {
        return prefs.getBoolean("address_tour_shown", false);
    }

    public boolean isGiftTourShown() {
        return prefs.getBoolean("gift_tour_shown", false);
    }

    public boolean isUpdateShown() {
        // This flag alone defaults to true, so it reads true until setUpdateShown stores false.
        return prefs.getBoolean("update_show", true);
    }

    public int getUserId() {
        // Returns -1 when no id has been saved, so a real id can be told apart from an unset one
        // only if real ids are never -1.
        return prefs.getInt("user_id", -1);
    }

    public int getUpdateVersionCode() {
        // Returns 4 until setUpdateVersionCode has stored a value.
        return prefs.getInt("update_v_code", 4);
    }

    public String getFcmToken() {
        return prefs.getString("fcm_token", "");
    }

    public String getMobile(){
        // Unlike the other string getters, this one returns null rather than an empty string when
        // nothing is saved, so callers must check for null.
        return prefs.getString("mobile", null);
    }

    public String getUsername(){
        return prefs.getString("username", "");
    }

    public String getImei(){
        return prefs.getString("imei", "");
    }
}
