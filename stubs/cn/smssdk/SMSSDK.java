// Stand-in for MobTech SMSSDK's cn.smssdk.SMSSDK (SDK not served by any registry): phone number
// verification by SMS code. The code is sent and checked by MobTech's SMS service, which is not
// part of this build, so every request ends with RESULT_ERROR for its event; nothing is verified
// here. Results reach every registered handler on the main thread.
package cn.smssdk;

import android.os.Handler;
import android.os.Looper;

import com.mob.MobSDK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void registerEventHandler(EventHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public static void unregisterAllEventHandler() {
        handlers.clear();
    }

    public static void getVerificationCode(String country, String phone) {
        fail(EVENT_GET_VERIFICATION_CODE, country, phone);
    }

    public static void submitVerificationCode(String country, String phone, String code) {
        fail(EVENT_SUBMIT_VERIFICATION_CODE, country, phone);
    }

    private static void fail(final int event, String country, String phone) {
        final Throwable error;
        if (MobSDK.getContext() == null) {
            error = new IllegalStateException("MobSDK.init has not been called");
        } else if (phone == null || !phone.matches("\\d{5,20}") || country == null || !country.matches("\\d{1,4}")) {
            error = new IllegalArgumentException("invalid phone number");
        } else {
            error = new UnsupportedOperationException("no SMS verification service in this build");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventHandler handler : handlers) {
                    handler.afterEvent(event, RESULT_ERROR, error);
                }
            }
        });
    }
}
