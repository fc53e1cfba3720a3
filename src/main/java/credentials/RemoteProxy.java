/*
 * Client-side base for calling a remote Binder interface. Subclasses get a request parcel already
 * stamped with the interface descriptor, write their arguments into it, and send it with
 * transactChecked.
 */
package credentials;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface
{
    private final IBinder remote;
    private final String descriptor;

    protected RemoteProxy(IBinder remote, String descriptor)
    {
        this.remote = remote;
        this.descriptor = descriptor;
    }
    @Override
    public final IBinder asBinder()
    {
        return this.remote;
    }
    protected final Parcel newRequestParcel()
    {
        Parcel request = Parcel.obtain();
        // The token is written before any argument because the receiving side's enforceInterface
        // reads and checks it first.
        request.writeInterfaceToken(this.descriptor);
        return request;
    }
    protected final void transactChecked(int code, Parcel data) throws RemoteException
    {
        Parcel reply = Parcel.obtain();
        try
        {
            this.remote.transact(code, data, reply, 0);
            // readException rethrows any exception the remote side wrote into the reply, so remote
            // failures surface to the caller.
            reply.readException();
        }
        finally
        {
            // Both parcels are recycled even when transact throws, so callers must not reuse data
            // afterwards. The reply is discarded, which limits this method to calls that return
            // nothing.
            data.recycle();
            reply.recycle();
        }
    }
}
