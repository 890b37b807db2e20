/*
 * Hands one ServiceManagerImpl binder to other processes through ContentProvider.call: a client
 * calls the method "GetServiceManager" and gets the binder back inside the returned Bundle. Every
 * table operation throws UnsupportedOperationException.
 */
package com.dralerio.droidservices;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

public class CoreContentProvider extends ContentProvider {

    private IBinder binder = null;


    @Override
    public int delete(Uri uri, String s, String[] strings) {
        throw new UnsupportedOperationException("Not yet implemented");

    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onCreate() {
        // The binder is built once when the provider is created, so every call hands out the same
        // instance.
        binder = new ServiceManagerImpl(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // A null extras is replaced with an empty Bundle so the binder can still be returned; for
        // any other method name the extras come back unchanged.
        if (extras == null) {
            extras = new Bundle();
        }
        if ("GetServiceManager".equals(method)) {
            extras.setClassLoader(getContext().getClassLoader());
            BundleCompat.BundleBinderHelper.putBinder(extras, "com.dralerio.droidservice.EXTRA_BINDER", binder);
        }
        return extras;
    }
}
