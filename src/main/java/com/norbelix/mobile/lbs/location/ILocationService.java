/*
 * Declares the binder calls a client uses to start, stop and flush location updates and to pass
 * configuration to the location service. Stub, which LocationService.LocationBinder extends,
 * registers itself under the descriptor string. It turns each incoming transaction code from 1 to
 * 4 into the matching method, reading arguments in the order the caller wrote them. Unknown codes
 * go to Binder's default handling.
 */
package com.norbelix.mobile.lbs.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocationService extends IInterface {
    void startLocation(QHLocationClientOption option, String clientId, InnLocationListener listener);

    void stopLocation(String id);

    int flush(String id);

    void configure(String key, String value, String extra, boolean logEnabled);

    public static abstract class Stub extends Binder implements ILocationService {

        public Stub() {
            super();
            // Attaching the descriptor lets queryLocalInterface hand this same object to callers
            // in the same process.
            this.attachInterface(this, "com.norbelix.mobile.lbs.location.ILocationService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean ret = true;
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("com.norbelix.mobile.lbs.location.ILocationService");
                    break;
                }
                case 1: {
                    data.enforceInterface("com.norbelix.mobile.lbs.location.ILocationService");
                    // A leading int of 0 means the caller sent a null option; any other value
                    // means the option fields follow.
                    QHLocationClientOption option = data.readInt() == 0 ? null : QHLocationClientOption.CREATOR.createFromParcel(data);
                    // Java evaluates arguments left to right, so clientId is read before the
                    // listener binder, which asInterface then wraps.
                    this.startLocation(option, data.readString(), InnLocationListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                }
                case 2: {
                    data.enforceInterface("com.norbelix.mobile.lbs.location.ILocationService");
                    this.stopLocation(data.readString());
                    reply.writeNoException();
                    break;
                }
                case 3: {
                    data.enforceInterface("com.norbelix.mobile.lbs.location.ILocationService");
                    int result = this.flush(data.readString());
                    reply.writeNoException();
                    // The no-exception marker precedes the result, so the caller's readException
                    // must run before it reads the int.
                    reply.writeInt(result);
                    break;
                }
                case 4: {
                    data.enforceInterface("com.norbelix.mobile.lbs.location.ILocationService");
                    // The flag arrives as an int, and any nonzero value reads as true.
                    this.configure(data.readString(), data.readString(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    break;
                }
                default: {
                    ret = super.onTransact(code, data, reply, flags);
                    break;
                }
            }

            return ret;
        }
    }
}
