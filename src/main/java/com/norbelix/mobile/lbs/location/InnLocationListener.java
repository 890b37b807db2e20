/*
 * Carries location results and events from the service back to a client over binder: the Proxy
 * sends them and the Stub receives them. The Proxy writes the interface token and each argument
 * into a pooled Parcel, calls transact with codes 1 to 6 in declaration order, and rethrows any
 * exception the receiver reported. onTransact checks the token, reads the same fields in the same
 * order and calls the matching method. Codes and field order must match on both sides, since a
 * parcel carries only raw values.
 */
package com.norbelix.mobile.lbs.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InnLocationListener extends IInterface {
    void onLocation(QHLocation location) throws RemoteException;

    void onDistance(float distance) throws RemoteException;

    void onExtraBoolean(String what, boolean ret) throws RemoteException;

    void onExtraInt(String what, int value) throws RemoteException;

    void onError(int code) throws RemoteException;

    void onStatus(int status) throws RemoteException;

    public static abstract class Stub extends Binder implements InnLocationListener {

        /**
         * Gives null for a null binder and the local object when queryLocalInterface yields an
         * InnLocationListener. Otherwise it returns a new Proxy that forwards each call through
         * the binder.
         */
        public static InnLocationListener asInterface(IBinder binder) {
            InnLocationListener iInterface = null;
            if (binder != null) {
                IInterface localInterface = binder.queryLocalInterface("com.norbelix.mobile.lbs.location.InnLocationListener");
                if (localInterface != null && localInterface instanceof InnLocationListener) {
                    iInterface = (InnLocationListener) localInterface;
                } else {
                    return new Stub.Proxy(binder);
                }
            }
            return iInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // ret starts false and each handled case sets it true; any other code takes Binder's
            // default result.
            boolean ret = false;
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION: {
                    // Answers a descriptor query with the interface name, so the caller can check
                    // which interface this binder serves.
                    reply.writeString("com.norbelix.mobile.lbs.location.InnLocationListener");
                    ret = true;
                    break;
                }
                case 1: {
                    data.enforceInterface("com.norbelix.mobile.lbs.location.InnLocationListener");
                    // A leading 0 means the sender passed null; otherwise QHLocation.CREATOR reads
                    // the body and itself yields null if parsing throws.
                    QHLocation location = data.readInt() == 0 ? null : QHLocation.CREATOR.createFromParcel(data);
                    this.onLocation(location);
                    reply.writeNoException();
                    ret = true;
                    break;
                }
                case 2: {
                    data.enforceInterface("com.norbelix.mobile.lbs.location.InnLocationListener");
                    this.onDistance(data.readFloat());
                    reply.writeNoException();
                    ret = true;
                    break;
                }
                case 3: {
                    data.enforceInterface("com.norbelix.mobile.lbs.location.InnLocationListener");
                    // The string comes before the flag, matching the Proxy's write order, and any
                    // nonzero int reads as true.
                    this.onExtraBoolean(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    ret = true;
                    break;
                }
                case 4: {
                    data.enforceInterface("com.norbelix.mobile.lbs.location.InnLocationListener");
                    this.onExtraInt(data.readString(), data.readInt());
                    reply.writeNoException();
                    ret = true;
                    break;
                }
                case 5: {
                    data.enforceInterface("com.norbelix.mobile.lbs.location.InnLocationListener");
                    this.onError(data.readInt());
                    reply.writeNoException();
                    ret = true;
                    break;
                }
                case 6: {
                    data.enforceInterface("com.norbelix.mobile.lbs.location.InnLocationListener");
                    this.onStatus(data.readInt());
                    reply.writeNoException();
                    ret = true;
                    break;
                }
                default: {
                    ret = super.onTransact(code, data, reply, flags);
                    break;
                }
            }

            return ret;
        }

        /**
         * Sending side: holds the remote binder and sends every call with flags 0, so each call
         * blocks until the receiver's method has run and its reply is back.
         */
        private static class Proxy implements InnLocationListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                super();
                this.remote = remote;
            }

            public IBinder asBinder() {
                // Returning the remote binder lets this listener be written into another parcel as
                // the binder it wraps.
                return this.remote;
            }

            public void onLocation(QHLocation location) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token is what enforceInterface checks on the receiving Stub before it
                    // reads any argument.
                    data.writeInterfaceToken("com.norbelix.mobile.lbs.location.InnLocationListener");
                    // The 1 or 0 flag mirrors the null check in the Stub's case 1.
                    if (location != null) {
                        data.writeInt(1);
                        location.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows an exception the receiver wrote into the reply; after
                    // writeNoException it reads only the marker.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onDistance(float distance) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.norbelix.mobile.lbs.location.InnLocationListener");
                    data.writeFloat(distance);
                    // Code 2 selects the Stub branch that reads a single float.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onExtraBoolean(String what, boolean value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.norbelix.mobile.lbs.location.InnLocationListener");
                    data.writeString(what);
                    // Booleans travel as 1 or 0 ints; the Stub treats any nonzero as true.
                    data.writeInt(value ? 1 : 0);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onExtraInt(String what, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.norbelix.mobile.lbs.location.InnLocationListener");
                    data.writeString(what);
                    data.writeInt(value);
                    // Code 4 expects the string, then the int.
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onError(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.norbelix.mobile.lbs.location.InnLocationListener");
                    data.writeInt(code);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onStatus(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.norbelix.mobile.lbs.location.InnLocationListener");
                    data.writeInt(status);
                    // Code 6 carries only the status int, read back by the Stub's last case.
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
