/*
 * Handles callbacks from the push SDK. Tapping a notification opens the loading screen. Command
 * results are logged; a successful registration also sets the device serial as the push alias,
 * then pauses or resumes push according to the user's setting. Pass-through messages and
 * notification arrivals do nothing, and the register-result callback only writes a log line.
 */
package com.bratalia.receiver;

import android.content.Context;
import android.content.Intent;

import com.bratalia.activity.LoadingActivity;
import com.bratalia.control.ConfigManager;
import com.bratalia.control.UserManager;
import com.utils.DebugUtils.Logger;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.List;

public class MPushReceiver extends PushMessageReceiver {
    private static final String logTag = MPushReceiver.class.getSimpleName();

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage arg) {

    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        // Opens LoadingActivity; the message itself is not read. The receiver's context is not an
        // activity, so the screen needs a task of its own.
        Intent launchItent = new Intent(context, LoadingActivity.class);
        launchItent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchItent);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {

    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        Logger.debug(logTag, "onCommandResult is called. " + miPushCommandMessage.toString());
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        // Missing or short argument lists give null for these values, so the accept-time log may
        // print null in place of either time.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Unknown commands are ignored, and each branch acts only when getResultCode() returns 0.
        if ("register".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0) {
                // The alias is the device serial taken from UserManager; the set-alias branch
                // below only logs success when that command's result arrives.
                MiPushClient.setAlias(context, UserManager.getDeviceSn(), null);

                // The "enable-push" setting defaults to true, which selects resumePush; otherwise
                // pausePush is called.
                if (ConfigManager.getBoolean2("enable-push", true)) {
                    MiPushClient.resumePush(context, null);
                } else {
                    MiPushClient.pausePush(context, (String) null);
                }
                Logger.debug(logTag, "regiter succ");
            }
        } else if ("set-alias".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0) {
                Logger.debug(logTag, "set alias succ");
            }
        } else if ("accept-time".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0) {
                // Logs the first two command arguments as the accepted time range.
                Logger.debug(logTag, "set time succ:" + cmdArg1 + " - " + cmdArg2);
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        // Only logs; the follow-up to registration happens in the register branch of
        // onCommandResult.
        Logger.debug(logTag, "onReceiveRegisterResult is called. " + miPushCommandMessage.toString());
    }

}
