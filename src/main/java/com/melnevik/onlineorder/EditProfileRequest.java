/*
 * Builds the POST body for a profile edit. It always sends the stored user id and imei value. It
 * compares the dialog's title with the name and telephone strings to decide which of the two comes
 * from the dialog's edit field. The other value is taken from the Profile screen's current text,
 * so the server always gets both name and telephone.
 */
package com.melnevik.onlineorder;

import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import app.storage.PreferenceStore;

class EditProfileRequest extends StringRequest {

    final Profile profile;
    final TextView titleView;
    final EditText valueEdit;

    EditProfileRequest(Profile profile, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, TextView titleView, EditText valueEdit) {
        super(method, url, listener, errorListener);
        this.profile = profile;
        this.titleView = titleView;
        this.valueEdit = valueEdit;
    }

    @Override
    protected Map<String, String> getParams() {
        // A new PreferenceStore is made for each read, using the Profile activity's base context.
        Map<String, String> params = new HashMap<>();
        params.put("users_ID", String.valueOf(new PreferenceStore(profile.getBaseContext()).getUserId()));
        params.put("imei_code", new PreferenceStore(profile.getBaseContext()).getImei());
        // If the title matches neither string, only the user id and imei value are sent.
        if (titleView.getText().toString().equals(profile.getString(R.string.NameAndFamily))) {
            params.put("name", valueEdit.getText().toString());
            params.put("telephone", profile.telValue.getText().toString());
        } else if (titleView.getText().toString().equals(profile.getString(R.string.Tell))) {
            params.put("name", profile.nameValue.getText().toString());
            params.put("telephone", valueEdit.getText().toString());
        }
        return params;
    }
}
