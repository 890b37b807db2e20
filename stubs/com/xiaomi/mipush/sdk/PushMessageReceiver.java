// Stand-in for Xiaomi MiPush's com.xiaomi.mipush.sdk.PushMessageReceiver (push SDK not served by
// any registry). Receives the RECEIVE_MESSAGE broadcasts sent to this app (by MiPushClient here)
// and passes each message or command result to the matching method; subclasses override the
// ones they need.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String EXTRA_TYPE = "message_type";
    static final String EXTRA_MESSAGE = "key_message";

    static final int TYPE_PASS_THROUGH = 0;
    static final int TYPE_NOTIFICATION_CLICKED = 1;
    static final int TYPE_NOTIFICATION_ARRIVED = 2;
    static final int TYPE_COMMAND_RESULT = 3;
    static final int TYPE_REGISTER_RESULT = 4;

    /**
     * This stub runs each callback synchronously within onReceive, on the thread that delivers the
     * broadcast. In MiPush, PushMessageReceiver callbacks run off the UI thread.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            return;
        }
        Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
        int type = intent.getIntExtra(EXTRA_TYPE, -1);
        if (message instanceof MiPushCommandMessage) {
            if (type == TYPE_REGISTER_RESULT) {
                onReceiveRegisterResult(context, (MiPushCommandMessage) message);
            }
            onCommandResult(context, (MiPushCommandMessage) message);
        } else if (message instanceof MiPushMessage) {
            if (type == TYPE_NOTIFICATION_CLICKED) {
                onNotificationMessageClicked(context, (MiPushMessage) message);
            } else if (type == TYPE_NOTIFICATION_ARRIVED) {
                onNotificationMessageArrived(context, (MiPushMessage) message);
            } else {
                onReceivePassThroughMessage(context, (MiPushMessage) message);
            }
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
