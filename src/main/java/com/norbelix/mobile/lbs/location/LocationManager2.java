/*
 * Shared location front end that loads a native library once and then runs its work on a private
 * HandlerThread. A map on that thread links each LocationListener2 to a LocationEngine built
 * around one shared NetworkLocator. The public request methods check isReady and post their work
 * to the handler, so the map and client are used in the order the calls arrived. initClient is
 * posted first from the constructor, so it runs before any of that work. stop posts
 * releaseResources, which stops every engine and the client, quits the thread and drops the
 * singleton so the next getInstance builds a fresh manager. Callbacks can be moved onto a caller's
 * looper through ThreadPostingListener.
 */
package com.norbelix.mobile.lbs.location;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.norbelix.mobile.lbs.location.net.NetworkLocator;
import com.norbelix.mobile.lbs.tracking.StorageDirs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LocationManager2 {
    static {
        // Runs once when the class loads. A copy of the library in the cache directory is loaded
        // by full path when the file exists; otherwise the library is loaded by name from the
        // app's bundled libraries.
        String so = null;
        if (StorageDirs.getCachePath().length() > 0) {
            so = StorageDirs.getCachePath() + "/libqhapplocation.so";
        }
        if (so != null && new File(so).exists()) {
            System.load(so);
            System.out.println("LocationManager=======>" + so);
        } else {
            so = "qhapplocation";
            System.loadLibrary(so);
            System.out.println("LocationManager=======>" + so);
        }
    }

    private static Object lock = new Object();
    /**
     * This is true as shown, so the constructor always starts its own looper thread instead of
     * using the caller's.
     */
    private static boolean useLooper = true;

    private NetworkLocator client = null;
    private Handler handler;
    private HandlerThread looperThread;
    /**
     * Keyed by the caller's own listener, never by a ThreadPostingListener wrapper, so removal and
     * requestLocation find the entry with the object the caller holds. initClient creates it on
     * the looper thread.
     */
    private Map<LocationListener2, LocationEngine> requests;
    /**
     * Each new request overwrites it with its option's value; setNetworkEnabled only acts while it
     * is false.
     */
    private boolean enableGps = true;
    private static LocationManager2 instance = null;
    private final Context context;

    LocationManager2(Context context) {

        this.context = context;
        try {
            if (useLooper) {
                startLooperThread();
            } else {
                handler = new Handler();
            }

            Log.d("qhLocation", "new LocationManager");
            // The handler runs posts in order on one thread, so initClient completes before any
            // later request runnable reads requests or client.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initClient();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startLooperThread() {
        looperThread = new HandlerThread("innLooperThread");
        looperThread.start();
        handler = new Handler(looperThread.getLooper());
    }

    public static LocationManager2 getInstance(Context context) {
        synchronized (lock) {
            // Once an instance exists the context argument is ignored, and a null context returns
            // null only when none exists yet.
            if (instance != null) {
                return instance;
            } else {
                if (context == null)
                    return null;

                instance = new LocationManager2(context);
                return instance;
            }
        }
    }

    private static void clearInstance(LocationManager2 mgr) {
        // Only the current singleton clears itself, so an old manager that finishes late cannot
        // wipe out a newer instance.
        if (mgr != instance) {
            return;
        }

        synchronized (lock) {
            instance = null;
        }
    }

    private void initClient() {
        try {
            requests = new HashMap<LocationListener2, LocationEngine>();
            client = new NetworkLocator(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseResources() {
        try {
            Log.d("qhLocation", "will destoryed");
            // This runs on the looper thread via stop; each engine is stopped before the map is
            // cleared.
            for (Map.Entry<LocationListener2, LocationEngine> po : requests
                    .entrySet()) {
                LocationEngine locationEngine = po.getValue();
                if (locationEngine != null) {
                    locationEngine.stop();
                }
            }
            requests.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (client != null) {
                client.stop();
                client = null;
            }
            if (looperThread != null) {
                // quit lets this runnable finish but drops any messages still queued. Nulling the
                // field makes isReady false, so later public calls return early.
                looperThread.quit();
                looperThread = null;
            }
            Log.d("qhLocation", "did destoryed");
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearInstance(this);
    }

    private boolean isReady() {
        return looperThread != null && handler != null;
    }

    public void stop() {
        try {
            if (isReady()) {
                // If posting fails, the catch below releases on the calling thread instead.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        releaseResources();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            releaseResources();
        }
    }

    void setNetworkEnabled(final boolean enabled) {
        // Unlike the other posting methods this one skips isReady and posts straight to the
        // handler.
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    if (!enableGps) {
                        if (client != null) {
                            client.setRunning(enabled);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void requestLocationUpdates(QHLocationClientOption option,
                                       final LocationListener2 listener) {
        requestLocationUpdatesWithLooper(option, listener, null);
    }

    public void requestLocationUpdatesWithLooper(
            final QHLocationClientOption option, final LocationListener2 listener,
            final Looper looper) {
        try {
            if (!isReady())
                return;

            // The NullPointerException is caught by the outer catch, which calls stop, so a null
            // option or listener shuts the whole manager down.
            if (option == null || listener == null) {
                throw new NullPointerException("option=" + option + ",listener="
                        + listener);
            }

            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Registering the same listener again stops its previous engine and
                        // replaces it, so each listener has at most one engine.
                        if (requests.containsKey(listener)) {
                            Log.d("qhLocation",
                                    "Requested location updates with a listener that is already in use. Removing.");
                            LocationEngine old = requests.remove(listener);
                            if (old != null) {
                                old.stop();
                            }
                        }
                        LocationListener2 rl = listener;
                        if (looper != null) {
                            // With a looper, the engine gets a wrapper that delivers on that
                            // looper, but the map is still keyed by the bare listener.
                            rl = new ThreadPostingListener(listener, looper);
                        }

                        enableGps = option.enableGps;
                        LocationEngine lp = new LocationEngine(context, option,
                                rl, client, LocationManager2.this);
                        requests.put(listener, lp);

                        Log.d("qhLocation",
                                "registerLocationListener:" + requests.size());

                        // Remote wrappers get the engine as their failure handler;
                        // unregisterListener clears it again.
                        if (listener instanceof LocationService.RemoteListenerWrapper) {
                            ((LocationService.RemoteListenerWrapper) listener).failureHandler = lp;
                        }
                        // An option without an interval triggers a single request here; other
                        // options get no immediate request from this method.
                        if (!option.hasInterval()) {
                            lp.requestOnce();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    boolean unregisterListener(LocationListener2 listener) {
        try {
            // Meant to run on the looper thread as removeLocationUpdates does it. It returns false
            // when the listener has no engine or the removal throws.
            LocationEngine lp = requests.remove(listener);
            if (lp == null) {
                return false;
            }
            Log.d("qhLocation",
                    "unregisterLocationListener:" + requests.size());
            lp.stop();

            if (listener instanceof LocationService.RemoteListenerWrapper) {
                ((LocationService.RemoteListenerWrapper) listener).failureHandler = null;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void removeLocationUpdates(final LocationListener2 listener) {
        try {
            if (!isReady())
                return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (unregisterListener(listener) == false) {
                            Log.d("qhLocation",
                                    "Wasn't uregistered in this instance, at "
                                            + listener);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    /**
     * Returns -1 when not ready, 2 when posting threw and stop was called, and 0 once posted. A 0
     * does not mean an engine existed, since an unregistered listener is silently ignored on the
     * looper thread.
     */
    public int requestLocation(final LocationListener2 listener) {
        try {
            if (!isReady())
                return -1;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        LocationEngine lp = requests.get(listener);
                        if (lp != null) {
                            lp.requestOnce();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            stop();
            return 2;
        }
        return 0;
    }

    public void sendData(final String url, final String appId) {
        // Same as sendNetworkData with a null ak.
        sendNetworkData(url, appId, null);
    }

    public void sendNetworkData(final String url, final String appId,
                                final String ak) {
        try {
            if (!isReady())
                return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (client != null) {
                            // A call made before initClient or after release finds client null and
                            // is dropped.
                            client.configure(url, appId, ak);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Forwards every callback to the thread of the given looper.
    static class ThreadPostingListener implements LocationListener2 {
        /**
         * Bound to the caller's looper; callbacks go through this one handler, so they reach the
         * target in the order they were posted.
         */
        public Handler handler;
        public LocationListener2 target;

        public ThreadPostingListener(LocationListener2 target, Looper looper) {
            this.target = target;
            handler = new Handler(looper);
        }

        @Override
        public void onLocation(final QHLocation location) {
            // The location reference is captured as-is; the target sees that same object later on
            // its own thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onLocation(location);
                }
            });
        }

        @Override
        public void onDistance(final float distance) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onDistance(distance);
                }
            });
        }

        @Override
        public void onError(final int error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onError(error);
                }
            });
        }

        @Override
        public void onStatus(final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onStatus(status);
                }
            });
        }

        @Override
        public void onExtraInt(final String name, final int value) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onExtraInt(name, value);
                }
            });
        }

        @Override
        public void onExtraBoolean(final String name, final boolean value) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onExtraBoolean(name, value);
                }
            });
        }
    }
}
