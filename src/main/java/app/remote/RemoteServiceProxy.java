/*
 * Base for Binder client proxies. Subclasses build a request with createRequest, which writes the
 * interface descriptor first, and send it through transact, which returns the reply.
 */
package app.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteServiceProxy  implements IInterface {

    private final String descriptor;
    private final IBinder remote;

    protected RemoteServiceProxy(IBinder remote,String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /**
     * Always recycles the request. On failure it also recycles the reply and rethrows, so on
     * success the caller owns the reply and must recycle it. readException rethrows any exception
     * the remote side wrote, and flag 0 makes the call wait for the reply.
     */
    protected final Parcel transact(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, request, reply, 0);
            reply.readException();
        } catch (RuntimeException | RemoteException error) {
            reply.recycle();
            throw error;
        } finally {
            request.recycle();
        }
        return reply;
    }

    protected final Parcel createRequest() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

}
