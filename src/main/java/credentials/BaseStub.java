/*
 * Service-side base for a Binder interface. It registers itself as the local implementation of a
 * descriptor and routes each incoming transaction to handleTransaction for subclasses to override.
 */
package credentials;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BaseStub extends Binder implements IInterface
{
    protected BaseStub(String descriptor)
    {
        // After attachInterface, queryLocalInterface on this binder returns this object to callers
        // in the same process.
        this.attachInterface(this, descriptor);
    }
    @Override
    public final IBinder asBinder()
    {
        return this;
    }
    protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags)
    {
        throw null;
    }
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        // Codes above the user range go to the system handler first
        if(code > LAST_CALL_TRANSACTION)
        {
            // System codes that Binder handles itself return true here, and unhandled codes fall
            // through to handleTransaction without an interface check.
            if(super.onTransact(code, data, reply, flags))
            {
                return true;
            }
        }
        else
        {
            // enforceInterface throws SecurityException when the caller's interface token does not
            // match this descriptor, before any arguments are read.
            data.enforceInterface(this.getInterfaceDescriptor());
        }
        return this.handleTransaction(code, data, reply, flags);
    }
}
