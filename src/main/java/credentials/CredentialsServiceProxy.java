/*
 * Passes the remote binder and the service's interface descriptor to RemoteProxy; only this
 * package can construct it.
 */
package credentials;

import android.os.IBinder;

/**
 * Client-side proxy of the Credentials service; it holds the remote binder under the service's
 * descriptor.
 */
public class CredentialsServiceProxy extends RemoteProxy
{
    CredentialsServiceProxy(IBinder remote)
    {
        super(remote, "com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
    }
}
