/*
 * Base for in-process binder services. The constructor attaches the object under its descriptor,
 * and onTransact validates user-range calls before it hands them to the subclass's
 * dispatchTransaction.
 */
package ads.binder.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AbstractBinderStub extends Binder implements IInterface {
    public AbstractBinderStub(String str) {
        attachInterface(this, str);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException;

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the user range are handed to the framework first.
        if (code <= 16777215) {
            // Code 1 is at most 16777215, so its interface token must match the descriptor, or the
            // call fails before any dispatch.
            data.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(code, data, reply, flags)) {
            return true;
        }
        return dispatchTransaction(code, data, reply, flags);
    }
}
