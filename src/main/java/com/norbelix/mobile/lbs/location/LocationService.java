/*
 * Hosts the location engine in an Android service and gives binding clients a LocationBinder to
 * start, stop and flush updates and to pass configuration. onCreate builds the binder and a
 * LocationManager2, then registers a receiver that turns the engine's network use on when the
 * screen comes on and off when it goes off. onDestroy stops the engine and unregisters that
 * receiver. Each client id maps to one RemoteListenerWrapper, through which the engine's results
 * reach that client's InnLocationListener.
 */
package com.norbelix.mobile.lbs.location;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.norbelix.mobile.lbs.tracking.LbsLog;

import java.util.HashMap;
import java.util.Map;

public class LocationService extends Service {
    private LocationBinder binder = null;
    private LocationManager2 locationEngine = null;
    private ActionScreenReceiver screenReceiver = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance, which is null only if creating it in onCreate
        // threw.
        Log.d("qhLocation", "onBind()" + binder);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // With START_NOT_STICKY the system does not recreate the service after killing its process
        // unless a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("qhLocation", "onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The application context is used both to register and to unregister the receiver, so the
        // two calls match.
        Context ctx = getApplicationContext();
        try {
            binder = new LocationBinder();
            // The binder is assigned first, so if this constructor throws, the binder still exists
            // with a null engine and its start, stop, flush and engine configure steps do nothing.
            locationEngine = new LocationManager2(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // create receiver
        try {
            screenReceiver = new ActionScreenReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            ctx.registerReceiver(screenReceiver, filter);
        } catch (Exception e) {
            if (LbsLog.enabled) Log.d("qhLocation", "registerReceiver error:" + e.getMessage());
        }
        Log.d("qhLocation", "onCreate():" + binder);
    }

    @Override
    public void onDestroy() {
        Log.d("qhLocation", "begin onDestroy()");
        super.onDestroy();
        try {
            // Errors here, including a missing engine, are caught so the receiver is still
            // unregistered.
            locationEngine.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            getApplicationContext().unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            if (LbsLog.enabled) Log.d("qhLocation", "unregisterReceiver error:" + e.getMessage());
        }

        Log.d("qhLocation", "onDestroy()");
    }

    static class RemoteListenerWrapper implements LocationListener2 {
        /**
         * volatile so that a replacement or null set by the binder methods is seen by the thread
         * that delivers results. Each callback copies it to a local, so the null check and the
         * call use the same object.
         */
        public volatile InnLocationListener remoteListener;
        /**
         * When set, asked to unregister after any RemoteException, such as one raised when the
         * client process has died.
         */
        public LocationEngine failureHandler;

        public RemoteListenerWrapper(InnLocationListener aidl) {
            remoteListener = aidl;
        }

        @Override
        public void onLocation(QHLocation location) {
            try {
                InnLocationListener listener = remoteListener;
                if (listener != null) listener.onLocation(location);
            } catch (RemoteException e) {
                e.printStackTrace();
                if (failureHandler != null) failureHandler.unregisterListener();
            }
        }

        @Override
        public void onDistance(float distance) {
            try {
                InnLocationListener listener = remoteListener;
                if (listener != null) listener.onDistance(distance);
            } catch (RemoteException e) {
                e.printStackTrace();
                if (failureHandler != null) failureHandler.unregisterListener();
            }
        }

        @Override
        public void onExtraInt(String key, int value) {
            try {
                InnLocationListener listener = remoteListener;
                if (listener != null) listener.onExtraInt(key, value);
            } catch (RemoteException e) {
                e.printStackTrace();
                if (failureHandler != null) failureHandler.unregisterListener();
            }
        }

        @Override
        public void onExtraBoolean(String key, boolean value) {
            try {
                InnLocationListener listener = remoteListener;
                if (listener != null) listener.onExtraBoolean(key, value);
            } catch (RemoteException e) {
                e.printStackTrace();
                if (failureHandler != null) failureHandler.unregisterListener();
            }
        }

        @Override
        public void onError(int errCode) {
            try {
                InnLocationListener listener = remoteListener;
                if (listener != null) listener.onError(errCode);
            } catch (RemoteException e) {
                e.printStackTrace();
                if (failureHandler != null) failureHandler.unregisterListener();
            }
        }

        @Override
        public void onStatus(int status) {
            try {
                InnLocationListener listener = remoteListener;
                if (listener != null) listener.onStatus(status);
            } catch (RemoteException e) {
                e.printStackTrace();
                if (failureHandler != null) failureHandler.unregisterListener();
            }
        }
    }

    public class LocationBinder extends ILocationService.Stub {
        /**
         * Maps each client id to its wrapper; only the synchronized start, stop and flush methods
         * touch it, while configure is unsynchronized and leaves it alone.
         */
        private Map<String, RemoteListenerWrapper> listeners = new HashMap<String, RemoteListenerWrapper>();

        @Override
        public synchronized void startLocation(QHLocationClientOption option, String clientId, InnLocationListener aidl) {
            if (locationEngine != null) {

                // A clientId that is already present reuses its wrapper, and the listener
                // passed with a later call replaces the stored one.
                RemoteListenerWrapper clientListener = listeners.get(clientId);
                if (clientListener == null) {
                    clientListener = new RemoteListenerWrapper(aidl);
                    listeners.put(clientId, clientListener);
                } else {
                    clientListener.remoteListener = aidl;
                }

                // Runs on every call, including repeats for a known clientId, passing the new
                // option.
                locationEngine.requestLocationUpdates(option, clientListener);
            }
        }

        @Override
        public synchronized void stopLocation(String clientId) {
            if (locationEngine != null) {
                RemoteListenerWrapper wrapper = listeners.get(clientId);
                if (wrapper != null) {
                    // The wrapper is removed from the engine first, then from the map, and its
                    // listener is cleared last, so a callback still in flight finds null and skips
                    // the remote call.
                    locationEngine.removeLocationUpdates(wrapper);
                    listeners.remove(clientId);
                    wrapper.remoteListener = null;
                }
            }
        }

        @Override
        public synchronized int flush(String clientId) {
            if (locationEngine != null) {
                RemoteListenerWrapper wrapper = listeners.get(clientId);
                if (wrapper != null) {
                    // An unknown clientId does nothing; otherwise the engine delivers through the
                    // same wrapper that startLocation registered.
                    locationEngine.requestLocation(wrapper);
                }
            }

            // The result is 2 in every case, whether or not a request was made.
            return 2;
        }

        @Override
        public void configure(String key, String value, String intent, boolean lbsLog) {
            if (locationEngine != null) {
                locationEngine.sendNetworkData(key, value, intent);
            }
            // The logging flag is set even when the engine is null.
            LbsLog.enabled = lbsLog;
        }
    }

    public class ActionScreenReceiver extends BroadcastReceiver {

        public ActionScreenReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only the two screen actions registered in onCreate reach this receiver; any
                // exception, including one from a null engine, is caught.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    locationEngine.setNetworkEnabled(true);
                    Log.d("qhLocation", "ActionScreenReceiver()--ON");
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    locationEngine.setNetworkEnabled(false);
                    Log.d("qhLocation", "ActionScreenReceiver()--OFF");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
