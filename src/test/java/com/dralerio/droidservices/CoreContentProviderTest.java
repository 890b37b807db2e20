/*
 * Reaches the binder registry the way another app would: the provider's call method returns the
 * service manager's binder in a Bundle, and requests then go as raw transactions or through the
 * local interface. call writes the interface token, the package and the name, then a binder for
 * code 1 or a non-null flag and an Intent for code 2, checks the reply for an exception and
 * returns a binder only for code 3. As the first test uses them, 1 registers, 2 attaches an
 * intent, 3 looks up and 4 removes. The second test fires a death notice by hand through Mortal.
 */
package com.dralerio.droidservices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The binder registry as another app reaches it: the provider's call, then raw transactions. */
@RunWith(RobolectricTestRunner.class)
public class CoreContentProviderTest {
    static final String DESCRIPTOR = "com.dralerio.droidservices.IServiceManager";

    static IBinder serviceManager() {
        Bundle reply = RuntimeEnvironment.getApplication().getContentResolver()
                .call(Uri.parse("content://com.bratalia.droidservices"), "GetServiceManager", null, null);
        return reply.getBinder("com.dralerio.droidservice.EXTRA_BINDER");
    }

    static IBinder call(IBinder sm, int code, String pkg, String name, IBinder binder, Intent intent) throws Exception {
        // Both parcels are recycled in finally, even when the assertion or readException throws.
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(pkg);
            data.writeString(name);
            if (code == 1) data.writeStrongBinder(binder);
            if (code == 2) {
                // The 1 marks a non-null Intent before its fields, as AIDL-generated code writes
                // parcelable arguments.
                data.writeInt(1);
                intent.writeToParcel(data, 0);
            }
            assertTrue(sm.transact(code, data, reply, 0));
            // Rethrows any exception the registry wrote into the reply, so a failed request fails
            // the test.
            reply.readException();
            return code == 3 ? reply.readStrongBinder() : null;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** A registered binder whose owner can die. */
    static class Mortal extends Binder {
        /**
         * Holds the recipient the registry links, so a test can call binderDied itself and see
         * whether the link was removed.
         */
        DeathRecipient recipient;

        @Override
        public void linkToDeath(DeathRecipient r, int flags) {
            recipient = r;
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient r, int flags) {
            recipient = null;
            return true;
        }
    }

    @Test
    public void registerGetSendAndRemove() throws Exception {
        IBinder sm = serviceManager();
        assertNotNull(sm);
        Binder mine = new Binder();
        call(sm, 1, "com.other.app", "player", mine, null);
        assertSame(mine, call(sm, 3, "com.other.app", "player", null, null));
        // The lookup is by package and name, so an unregistered name returns null.
        assertNull(call(sm, 3, "com.other.app", "other", null, null));
        call(sm, 2, "com.other.app", "player", null, new Intent("com.other.app.START"));
        assertSame(mine, call(sm, 3, "com.other.app", "player", null, null));
        call(sm, 4, "com.other.app", "player", null, null);
        assertNull(call(sm, 3, "com.other.app", "player", null, null));
    }

    @Test
    public void deadBinderIsDroppedAndItsIntentStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // queryLocalInterface returns the registry object in this process, so these calls skip
        // parceling.
        IServiceManager sm = (IServiceManager) serviceManager().queryLocalInterface(DESCRIPTOR);
        Mortal owner = new Mortal();
        sm.registerBinder("com.other.app", "player", owner);
        Intent restart = new Intent().setComponent(new ComponentName("com.other.app", "com.other.app.PlayerService"));
        sm.sendIntent("com.other.app", "player", restart);
        // re-registering replaces the old link but keeps the intent
        Mortal again = new Mortal();
        sm.registerBinder("com.other.app", "player", again);
        // Registering again unlinks the first binder, which clears its recipient.
        assertNull(owner.recipient);
        // The death notice for the current binder removes the entry and starts the intent attached
        // before re-registering, as a service.
        again.recipient.binderDied();
        assertNull(sm.getBinder("com.other.app", "player"));
        assertEquals(restart.getComponent(), shadowOf(app).getNextStartedService().getComponent());
    }
}
