/*
 * Records one registered binder with its name, intent and caller uid and pid, plus an optional
 * death recipient that linkDeath and unlinkDeath attach and detach.
 */
package com.dralerio.droidservices;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

class BinderDeathLink {

    final String name;
    final IBinder binder;
    final Intent intent;
    final int uid;
    final int pid;
    IBinder.DeathRecipient recipient;


    BinderDeathLink(String name, IBinder binder, Intent intent, IBinder.DeathRecipient recipient, String pkgName, int uid, int pid) {
        this.name = name;
        this.uid = uid;
        this.pid = pid;
        this.binder = binder;
        this.intent = intent;
        this.recipient = recipient;
    }

    /**
     * Does nothing unless both binder and recipient are set; linkToDeath throws RemoteException if
     * the binder's process has already died.
     */
    void linkDeath() throws RemoteException {
        if (binder != null && recipient != null) {
            binder.linkToDeath(recipient, 0);
        }
    }

    void unlinkDeath() {
        if (binder != null && recipient != null) {
            binder.unlinkToDeath(recipient, 0);
        }
    }
}
