// Stand-in for MobTech's com.mob.MobSDK (SDK not served by any registry): init keeps the
// application context for the other MobTech stand-ins (SMSSDK).
package com.mob;

import android.content.Context;

public class MobSDK {
    private static Context context;

    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static synchronized Context getContext() {
        return context;
    }
}
