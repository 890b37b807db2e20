// Stand-in for the 360 account SDK's AIDL interface com.qihoo360.accounts.IAccountManagerService
// (SDK not served by any registry): the account service that AccountService hands to client apps
// (AccountBinder extends Stub). Written as the AIDL compiler would write it, with methods in the
// order AccountBinder implements them, so apps in other processes can bind and call it.
package com.qihoo360.accounts;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IAccountManagerService extends IInterface {

    void authorizeClient(String pkg, LocationCallback callback) throws RemoteException;

    QihooAccount[] getAccounts(String pkg, LocationCallback callback) throws RemoteException;

    void addAccount(Bundle options, String pkg, LocationCallback callback) throws RemoteException;

    void saveAccount(QihooAccount account, String pkg, LocationCallback callback) throws RemoteException;

    boolean removeAccount(QihooAccount account, String pkg, LocationCallback callback) throws RemoteException;

    boolean updateAccount(QihooAccount account, String pkg, LocationCallback callback) throws RemoteException;

    String getUserData(QihooAccount account, String key, String pkg, LocationCallback callback)
            throws RemoteException;

    void setUserData(QihooAccount account, String key, String value, String pkg, LocationCallback callback)
            throws RemoteException;

    abstract class Stub extends Binder implements IAccountManagerService {
        private static final String DESCRIPTOR = "com.qihoo360.accounts.IAccountManagerService";
        static final int TRANSACTION_authorizeClient = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getAccounts = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_addAccount = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_saveAccount = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_removeAccount = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_updateAccount = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getUserData = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setUserData = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAccountManagerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAccountManagerService) {
                return (IAccountManagerService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_authorizeClient || code > TRANSACTION_setUserData) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_authorizeClient: {
                    String pkg = data.readString();
                    LocationCallback callback = LocationCallback.Stub.asInterface(data.readStrongBinder());
                    authorizeClient(pkg, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAccounts: {
                    String pkg = data.readString();
                    LocationCallback callback = LocationCallback.Stub.asInterface(data.readStrongBinder());
                    QihooAccount[] result = getAccounts(pkg, callback);
                    reply.writeNoException();
                    reply.writeTypedArray(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_addAccount: {
                    Bundle options = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    String pkg = data.readString();
                    LocationCallback callback = LocationCallback.Stub.asInterface(data.readStrongBinder());
                    addAccount(options, pkg, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_saveAccount: {
                    QihooAccount account = readAccount(data);
                    String pkg = data.readString();
                    LocationCallback callback = LocationCallback.Stub.asInterface(data.readStrongBinder());
                    saveAccount(account, pkg, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeAccount: {
                    QihooAccount account = readAccount(data);
                    String pkg = data.readString();
                    LocationCallback callback = LocationCallback.Stub.asInterface(data.readStrongBinder());
                    boolean result = removeAccount(account, pkg, callback);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_updateAccount: {
                    QihooAccount account = readAccount(data);
                    String pkg = data.readString();
                    LocationCallback callback = LocationCallback.Stub.asInterface(data.readStrongBinder());
                    boolean result = updateAccount(account, pkg, callback);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getUserData: {
                    QihooAccount account = readAccount(data);
                    String key = data.readString();
                    String pkg = data.readString();
                    LocationCallback callback = LocationCallback.Stub.asInterface(data.readStrongBinder());
                    String result = getUserData(account, key, pkg, callback);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                default: {
                    QihooAccount account = readAccount(data);
                    String key = data.readString();
                    String value = data.readString();
                    String pkg = data.readString();
                    LocationCallback callback = LocationCallback.Stub.asInterface(data.readStrongBinder());
                    setUserData(account, key, value, pkg, callback);
                    reply.writeNoException();
                    return true;
                }
            }
        }

        static QihooAccount readAccount(Parcel data) {
            return data.readInt() != 0 ? QihooAccount.CREATOR.createFromParcel(data) : null;
        }

        static void writeAccount(Parcel data, QihooAccount account) {
            if (account != null) {
                data.writeInt(1);
                account.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
        }

        private static class Proxy implements IAccountManagerService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends one call and returns its reply (the caller recycles it). Remote exceptions,
             * including the SecurityException AccountBinder throws, are rethrown here.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private static Parcel begin() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private static IBinder binderOf(LocationCallback callback) {
                return callback != null ? callback.asBinder() : null;
            }

            @Override
            public void authorizeClient(String pkg, LocationCallback callback) throws RemoteException {
                Parcel data = begin();
                data.writeString(pkg);
                data.writeStrongBinder(binderOf(callback));
                call(TRANSACTION_authorizeClient, data).recycle();
            }

            @Override
            public QihooAccount[] getAccounts(String pkg, LocationCallback callback) throws RemoteException {
                Parcel data = begin();
                data.writeString(pkg);
                data.writeStrongBinder(binderOf(callback));
                Parcel reply = call(TRANSACTION_getAccounts, data);
                try {
                    return reply.createTypedArray(QihooAccount.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void addAccount(Bundle options, String pkg, LocationCallback callback) throws RemoteException {
                Parcel data = begin();
                if (options != null) {
                    data.writeInt(1);
                    options.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                data.writeString(pkg);
                data.writeStrongBinder(binderOf(callback));
                call(TRANSACTION_addAccount, data).recycle();
            }

            @Override
            public void saveAccount(QihooAccount account, String pkg, LocationCallback callback) throws RemoteException {
                Parcel data = begin();
                writeAccount(data, account);
                data.writeString(pkg);
                data.writeStrongBinder(binderOf(callback));
                call(TRANSACTION_saveAccount, data).recycle();
            }

            @Override
            public boolean removeAccount(QihooAccount account, String pkg, LocationCallback callback)
                    throws RemoteException {
                Parcel data = begin();
                writeAccount(data, account);
                data.writeString(pkg);
                data.writeStrongBinder(binderOf(callback));
                Parcel reply = call(TRANSACTION_removeAccount, data);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean updateAccount(QihooAccount account, String pkg, LocationCallback callback)
                    throws RemoteException {
                Parcel data = begin();
                writeAccount(data, account);
                data.writeString(pkg);
                data.writeStrongBinder(binderOf(callback));
                Parcel reply = call(TRANSACTION_updateAccount, data);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String getUserData(QihooAccount account, String key, String pkg, LocationCallback callback)
                    throws RemoteException {
                Parcel data = begin();
                writeAccount(data, account);
                data.writeString(key);
                data.writeString(pkg);
                data.writeStrongBinder(binderOf(callback));
                Parcel reply = call(TRANSACTION_getUserData, data);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void setUserData(QihooAccount account, String key, String value, String pkg,
                    LocationCallback callback) throws RemoteException {
                Parcel data = begin();
                writeAccount(data, account);
                data.writeString(key);
                data.writeString(value);
                data.writeString(pkg);
                data.writeStrongBinder(binderOf(callback));
                call(TRANSACTION_setUserData, data).recycle();
            }
        }
    }
}
