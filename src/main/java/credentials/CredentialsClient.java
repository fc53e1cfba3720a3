/*
 * Connects to the Google Play services credentials service as a GmsClient. The base class starts
 * the service using the action and descriptor returned here, sends the options bundle as extra
 * arguments, and hands the returned binder to createServiceInterface. The constructor builds new
 * options from the caller's options, or from the defaults when none are given. It also sets a
 * session id from SessionIds.generate on those options.
 */
package credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class CredentialsClient extends com.google.android.gms.common.internal.GmsClient {

    private final auth.AuthApi.CredentialsOptions requestOptions;

    public CredentialsClient(
            Context context,
            Looper looper,
            com.google.android.gms.common.internal.ClientSettings clientSettings,
            auth.AuthApi.CredentialsOptions requestOptions,
            com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectedListener,
            com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 68, clientSettings, connectedListener, connectionFailedListener);

        auth.AuthApi.CredentialsOptions.Builder builder;
        if (requestOptions == null) {
            builder = new auth.AuthApi.CredentialsOptions.Builder(auth.AuthApi.CredentialsOptions.DEFAULT);
        } else {
            builder = new auth.AuthApi.CredentialsOptions.Builder(requestOptions);
        }

        builder.setSessionId(SessionIds.generate());
        // The field keeps the rebuilt options rather than the caller's object, so the bundle sent
        // to the service carries the session id.
        this.requestOptions = new auth.AuthApi.CredentialsOptions(builder);
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return requestOptions.toBundle();
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    public final int getMinApkVersion() {
        return 12800000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        // A null binder yields a null interface instead of a proxy.
        if (binder == null) {
            return null;
        }

        IInterface iInterface =
                binder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
        // queryLocalInterface returns an object only when an implementation for this descriptor is
        // registered in this process. That object is reused only if it is a
        // CredentialsServiceProxy, and otherwise a new proxy wraps the binder.
        if (iInterface instanceof CredentialsServiceProxy) {
            return iInterface;
        }

        return new CredentialsServiceProxy(binder);
    }
}
