// Stand-in for Xiaomi MiPush's com.xiaomi.mipush.sdk.MiPushClient (push SDK not served by any
// registry). There is no push server here: registering always succeeds, and the client keeps the
// alias and the accepted push hours in this app's preferences and reports each command to the
// app's PushMessageReceiver as the push service would. Pausing sets the accepted hours to none (00:00-00:00), resuming to the
// whole day (00:00-23:59).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;

public class MiPushClient {
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_SET_ACCEPT_TIME = "accept-time";

    private static final String PREFS = "mipush_client";

    public static final String COMMAND_REGISTER = "register";

    public static void registerPush(Context context, String appId, String appKey) {
        prefs(context).edit().putString("app_id", appId).commit();
        sendCommandResult(context, PushMessageReceiver.TYPE_REGISTER_RESULT, COMMAND_REGISTER, appId);
    }

    public static void setAlias(Context context, String alias, String category) {
        prefs(context).edit().putString("alias", alias).commit();
        sendCommandResult(context, COMMAND_SET_ALIAS, alias);
    }

    public static void pausePush(Context context, String category) {
        setAcceptTime(context, "00:00", "00:00");
    }

    public static void resumePush(Context context, String category) {
        setAcceptTime(context, "00:00", "23:59");
    }

    private static void setAcceptTime(Context context, String start, String end) {
        prefs(context).edit().putString("accept_time", start + "-" + end).commit();
        sendCommandResult(context, COMMAND_SET_ACCEPT_TIME, start, end);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void sendCommandResult(Context context, String command, String... args) {
        sendCommandResult(context, PushMessageReceiver.TYPE_COMMAND_RESULT, command, args);
    }

    private static void sendCommandResult(Context context, int type, String command, String... args) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_TYPE, type);
        intent.putExtra(PushMessageReceiver.EXTRA_MESSAGE,
                new MiPushCommandMessage(command, Arrays.asList(args), 0));
        context.sendBroadcast(intent);
    }
}
