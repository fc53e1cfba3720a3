/*
 * A Volley string request that sends the delete action for one address as POST form fields. Volley
 * calls getParams when it builds the body. At that moment the user id and IMEI are read from
 * PreferenceStore, and the address id is read from the adapter's list at the position given at
 * construction.
 */
package app.menu;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import app.storage.PreferenceStore;

class AddressDeleteRequest extends StringRequest {
    final AddressAdapter addressAdapter;
    final int pos;

    AddressDeleteRequest(AddressAdapter addressAdapter, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, int pos) {
        super(method, url, listener, errorListener);
        this.addressAdapter=addressAdapter;
        this.pos=pos;
    }

    @Override
    protected Map<String, String> getParams(){
        Map<String,String> params = new HashMap<>();

        params.put("add_edit_delete" ,"delete");
        params.put("users_ID" , String.valueOf(new PreferenceStore(addressAdapter.context).getUserId()));
        params.put("imei_code" ,new PreferenceStore(addressAdapter.context).getImei());
        params.put("users_address_ID" , String.valueOf(addressAdapter.addresses.get(pos).getId()));

        return params;
    }
}
