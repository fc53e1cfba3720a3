/*
 * A Volley string request that posts a message as form fields. It reads the user id and device
 * code from PreferenceStore when Volley builds the body, not when the request is created.
 */
package com.melnevik.onlineorder;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import app.storage.PreferenceStore;

class SendMessageRequest extends StringRequest {
    final About about;
    final String message;

    SendMessageRequest(final About about, final int method, final String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener, final String message) {
        super(method, url, listener, errorListener);
        this.about = about;
        this.message = message;
    }

    // Form fields posted with the message
    @Override
    protected Map<String, String> getParams() {
        // Volley form-encodes this map into the POST body; the held About supplies only the
        // context for PreferenceStore.
        final Map<String, String> params = new HashMap<>();
        PreferenceStore preferenceStore = new PreferenceStore(about.getBaseContext());
        params.put("users_ID", String.valueOf(preferenceStore.getUserId()));
        params.put("imei_code", preferenceStore.getImei());
        params.put("text", message);
        return params;
    }
}
