// Stand-in for MobTech SMSSDK's cn.smssdk.SMSSDK (SDK not served by any registry): phone number
// verification by SMS code. The code is sent and checked by the SMS service, not here: each
// request is handed to the SMS service's host (the stand-in server answers it in tests) and ends
// with RESULT_COMPLETE only when that service accepts it, otherwise with RESULT_ERROR; nothing is
// verified by this class itself. Results reach every registered handler on the main thread.
package cn.smssdk;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.mob.MobSDK;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class SMSSDK {
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    static final String SERVICE = "http://sms.service.example/sms/";

    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void registerEventHandler(EventHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public static void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    public static void unregisterAllEventHandler() {
        handlers.clear();
    }

    public static void getVerificationCode(String country, String phone) {
        request(EVENT_GET_VERIFICATION_CODE, "code", country, phone, null);
    }

    public static void submitVerificationCode(String country, String phone, String code) {
        request(EVENT_SUBMIT_VERIFICATION_CODE, "verify", country, phone, code);
    }

    private static void request(final int event, final String path, final String country, final String phone,
            final String code) {
        new Thread("SMSSDK") {
            @Override
            public void run() {
                Object data;
                int result = RESULT_ERROR;
                if (MobSDK.getContext() == null) {
                    data = new IllegalStateException("MobSDK.init has not been called");
                } else if (phone == null || !phone.matches("\\d{5,20}") || country == null || !country.matches("\\d{1,4}")) {
                    data = new IllegalArgumentException("invalid phone number");
                } else {
                    try {
                        String url = SERVICE + path + "?zone=" + country + "&phone=" + phone
                                + (code == null ? "" : "&code=" + Uri.encode(code));
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        String body;
                        try (InputStream in = conn.getInputStream()) {
                            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        } finally {
                            conn.disconnect();
                        }
                        JSONObject json = new JSONObject(body);
                        if (json.optInt("status") == 200) {
                            result = RESULT_COMPLETE;
                            data = json;
                        } else {
                            data = new Throwable(json.toString());
                        }
                    } catch (Exception e) {
                        data = e;
                    }
                }
                final int res = result;
                final Object out = data;
                // Results are posted to the main looper, so afterEvent runs on the UI thread in
                // this stub; the library calls afterEvent on a background thread, so its callers
                // usually post to the UI themselves.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (EventHandler handler : handlers) {
                            handler.afterEvent(event, res, out);
                        }
                    }
                });
            }
        }.start();
    }
}
