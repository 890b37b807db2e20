/*
 * Holds one BinderDeathLink per "pkgname/name" key in a map guarded by its own lock.
 * registerBinder replaces any earlier entry, carries over its intent and watches the new binder
 * for death. onBinderDied drops an entry only if it still holds the binder that died, then starts
 * its intent as a service. sendIntent may create an entry with a null binder just to hold an
 * intent, and a later registerBinder takes that intent over. removeBinder drops an entry without
 * starting anything.
 */
package com.dralerio.droidservices;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;

/**
 * Registry of binders by (package, name), shared across processes through CoreContentProvider.
 * A registration ends when its binder dies or is removed. sendIntent attaches an intent to a
 * registration; it is started as a service when that binder dies, so its owner can come back.
 */
class ServiceManagerImpl extends IServiceManager.ServiceManagerStub {

    private static final String TAG = "ServiceManagerImpl";

    private final Context context;
    private final HashMap<String, BinderDeathLink> links = new HashMap<>();

    ServiceManagerImpl(Context context) {
        this.context = context;
    }

    /**
     * For "com.a" and "svc" this gives "com.a/svc".
     */
    private static String key(String pkgname, String name) {
        return pkgname + "/" + name;
    }

    @Override
    public void registerBinder(final String pkgname, final String name, IBinder binder) throws RemoteException {
        // Registering a null binder acts as removal.
        if (binder == null) {
            removeBinder(pkgname, name);
            return;
        }
        Intent intent = null;
        synchronized (links) {
            // The old entry is unlinked, so its binder's death no longer starts the intent.
            BinderDeathLink old = links.remove(key(pkgname, name));
            if (old != null) {
                old.unlinkDeath();
                intent = old.intent;
            }
        }
        // Captured so onBinderDied can tell this binder from a later one under the same key.
        final IBinder target = binder;
        IBinder.DeathRecipient recipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                onBinderDied(pkgname, name, target);
            }
        };
        BinderDeathLink link = new BinderDeathLink(name, binder, intent, recipient, pkgname,
                Binder.getCallingUid(), Binder.getCallingPid());
        // Linking runs outside the lock, so the map is read again below in case sendIntent ran in
        // between.
        link.linkDeath();
        synchronized (links) {
            BinderDeathLink pending = links.get(key(pkgname, name));
            // A null binder marks an entry made by sendIntent alone. Its intent replaces the one
            // carried over from the old registration.
            if (pending != null && pending.binder == null) {
                link = new BinderDeathLink(name, binder, pending.intent, recipient, pkgname,
                        link.uid, link.pid);
            }
            links.put(key(pkgname, name), link);
        }
    }

    @Override
    public IBinder getBinder(String pkgname, String name) {
        synchronized (links) {
            BinderDeathLink link = links.get(key(pkgname, name));
            return link != null ? link.binder : null;
        }
    }

    @Override
    public void sendIntent(String pkgname, String name, Intent intent) {
        synchronized (links) {
            BinderDeathLink old = links.get(key(pkgname, name));
            IBinder binder = old != null ? old.binder : null;
            IBinder.DeathRecipient recipient = old != null ? old.recipient : null;
            // An existing entry keeps its uid and pid; a new one takes the caller's.
            int uid = old != null ? old.uid : Binder.getCallingUid();
            int pid = old != null ? old.pid : Binder.getCallingPid();
            // Binder and recipient are kept and only the intent changes; a null intent clears the
            // one stored.
            links.put(key(pkgname, name), new BinderDeathLink(name, binder, intent, recipient, pkgname, uid, pid));
        }
    }

    @Override
    public void removeBinder(String pkgname, String name) {
        BinderDeathLink link;
        synchronized (links) {
            link = links.remove(key(pkgname, name));
        }
        // Unlinking is done after the lock is released.
        if (link != null) {
            link.unlinkDeath();
        }
    }

    private void onBinderDied(String pkgname, String name, IBinder binder) {
        BinderDeathLink link;
        synchronized (links) {
            link = links.get(key(pkgname, name));
            // A death of a binder that was already replaced or removed is ignored, so it cannot
            // drop its successor's entry.
            if (link == null || link.binder != binder) {
                return;
            }
            links.remove(key(pkgname, name));
        }
        if (link.intent != null) {
            // On failure the service start is only logged. The entry is already gone, so there is
            // no retry.
            try {
                context.startService(link.intent);
            } catch (Exception e) {
                Log.w(TAG, "restart " + pkgname + "/" + name + " failed", e);
            }
        }
    }
}
