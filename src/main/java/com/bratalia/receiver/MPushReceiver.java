package com.bratalia.receiver;

import android.content.Context;
import android.content.Intent;

import com.bratalia.activity.LoadingActivity;
import com.bratalia.control.ConfigManager;
import com.bratalia.control.UserManager;
import com.utils.DebugUtils.Logger;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.mipush.sdk.b_2;
import com.xiaomi.mipush.sdk.c_2;

import java.util.List;

/**
 * Each override below is dispatched by PushMessageReceiver; only the ones with bodies do anything.
 */
public class MPushReceiver extends PushMessageReceiver {
    private static final String logTag = MPushReceiver.class.getSimpleName();

    @Override
    public void a(Context context, c_2 arg) {

    }

    @Override
    public void b(Context context, c_2 miPushMessage) {
        // Opens LoadingActivity; the message itself is not read.
        Intent launchItent = new Intent(context, LoadingActivity.class);
        context.startActivity(launchItent);
    }

    @Override
    public void c(Context context, c_2 miPushMessage) {

    }

    @Override
    public void a(Context context, b_2 miPushCommandMessage) {
        Logger.debug(logTag, "onCommandResult is called. " + miPushCommandMessage.toString());
        String command = miPushCommandMessage.a();
        List<String> arguments = miPushCommandMessage.b();
        // Missing or short argument lists give null, which is what the log then prints.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Unknown commands are ignored, and each branch acts only when c() returns 0.
        if ("register".equals(command)) {
            if (miPushCommandMessage.c() == 0) {
                com.xiaomi.mipush.sdk.a_2.a(context, UserManager.getDeviceSn(), null);

                // The "enable-push" setting defaults to true, which selects a_2.b; otherwise a_2.a
                // is called.
                if (ConfigManager.getBoolean2("enable-push", true)) {
                    com.xiaomi.mipush.sdk.a_2.b(context, null);
                } else {
                    com.xiaomi.mipush.sdk.a_2.a(context, (String) null);
                }
                Logger.debug(logTag, "regiter succ");
            }
        } else if ("set-alias".equals(command)) {
            if (miPushCommandMessage.c() == 0) {
                Logger.debug(logTag, "set alias succ");
            }
        } else if ("accept-time".equals(command)) {
            if (miPushCommandMessage.c() == 0) {
                Logger.debug(logTag, "set time succ:" + cmdArg1 + " - " + cmdArg2);
            }
        }
    }

    @Override
    public void b(Context context, b_2 miPushCommandMessage) {
        Logger.debug(logTag, "onReceiveRegisterResult is called. " + miPushCommandMessage.toString());
    }

}
