/*
 * Defines a binder interface for registering, looking up, sending intents to and removing named
 * binders keyed by package name, and the server-side stub that unpacks incoming transactions. Each
 * transaction checks the interface token, reads its arguments in a fixed order, calls the matching
 * abstract method and writes a no-exception reply. A calling proxy must use the same codes and
 * write arguments in the same order.
 */
package com.dralerio.droidservices;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceManager extends IInterface{
    void registerBinder(String pkgname, String name, IBinder binder) throws RemoteException;
    IBinder getBinder(String pkgname, String name);
    void sendIntent(String pkgname, String name, Intent intent);
    void removeBinder(String pkgname, String name);


    /**
     * Base for a service manager implementation; attachInterface makes queryLocalInterface with
     * this descriptor return this object to callers in the same process.
     */
    abstract class ServiceManagerStub extends Binder implements IServiceManager {
        private static final String DESCRIPTOR = "com.dralerio.droidservices.IServiceManager";
        /**
         * These codes must match the ones a calling proxy sends; renumbering one routes calls to
         * the wrong method.
         */
        private static final int TRANSACTION_registerBinder = 1;
        private static final int TRANSACTION_sendIntent = 2;
        private static final int TRANSACTION_getBinder = 3;
        private static final int TRANSACTION_removeBinder = 4;

        public ServiceManagerStub(){
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case TRANSACTION_registerBinder: {
                    data.enforceInterface(DESCRIPTOR);
                    // The two strings are passed on as the package name and the binder name, in
                    // that order.
                    String fileName = data.readString();
                    String dexPath = data.readString();
                    IBinder localBinder = data.readStrongBinder();
                    this.registerBinder(fileName, dexPath, localBinder);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getBinder: {
                    data.enforceInterface(DESCRIPTOR);
                    String fileName = data.readString();
                    String dexPath = data.readString();
                    IBinder returnBinder = this.getBinder(fileName, dexPath);
                    reply.writeNoException();
                    // The no-exception marker is written before the binder, so a proxy must read
                    // them in that order.
                    reply.writeStrongBinder(returnBinder);
                    return true;
                }
                case TRANSACTION_sendIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkgname = data.readString();
                    String name = data.readString();
                    // An int flag comes before the Intent: zero means a null intent, and any other
                    // value means a parcelled Intent follows.
                    int hasIntent = data.readInt();
                    Intent intent = null;
                    if (0 != hasIntent) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    }
                    this.sendIntent(pkgname, name, intent);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeBinder: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkgname = data.readString();
                    String name = data.readString();
                    this.removeBinder(pkgname, name);
                    reply.writeNoException();
                    return true;
                }
                // Answers a descriptor query with the interface token without reading any data.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
