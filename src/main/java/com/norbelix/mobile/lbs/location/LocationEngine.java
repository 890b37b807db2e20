/*
 * Combines platform GPS fixes with network results from a NetworkLocator and decides which of the
 * two to hand to the supplied LocationListener2. The constructor widens every base interval by
 * option.getInterval() and calls setupMode, which registers GPS, the network client, a compass
 * listener and a polling timer according to the mode; stop tears them down. GPS fixes flow through
 * onGpsLocation and dispatchGpsResult, network fixes through netListener and dispatchNetResult,
 * and both end in updateStaticMode, which can switch request rates through refreshRequests. The
 * flags started, gpsValid and staticMode are shared by all these paths.
 */
package com.norbelix.mobile.lbs.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.norbelix.mobile.lbs.location.net.LocationCallback;
import com.norbelix.mobile.lbs.location.net.NetworkLocator;
import com.norbelix.mobile.lbs.tracking.LbsLog;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(17)
final class LocationEngine {
	private final Context context;
	private final LocationManager locationManager;
	private QHLocationClientOption option;
	private LocationManager2 dispatcher;
	private final LocationListener2 listener;
	private NetworkLocator netClient; 
	private CompassSensorListener sensorHelper = null;
	private Handler handler;
	private QHLocation netLocation = null;
	private QHLocation gpsLocation = null;
	/**
	 * Stays -1 until the compass reports; in offline mode it is copied onto each network fix as
	 * its bearing.
	 */
	private float heading = -1.f;
	/**
	 * Base rates in milliseconds; the constructor adds option.getInterval() to each, so an
	 * interval of 5000 gives normal 35000, moving 15000 and idle 13000.
	 */
	private int normalInterval = 30*1000;
	private int movingInterval = 10*1000;
	private int stillInterval  = 30*1000;
	private int sensorInterval = 20*1000;
	private int fusedTimerPeriod = 15*1000;
	private int idleInterval  = 8*1000;
	private boolean gpsValid = false;
	private boolean started = false;
	private boolean staticMode = false;
	/**
	 * Zero means no fix has been seen yet, which keeps updateStaticMode from entering static mode
	 * on the first fix.
	 */
	private long lastFixNanos = 0;
	/**
	 * Start of the current still period; reset whenever a fix reports a speed above 0.1.
	 */
	private long stillSinceNanos = 0;
	/**
	 * Last period sent to the GPS provider, used by updateSensorState as the base of its timeout.
	 */
	private long requestInterval = 0;
	/**
	 * When true, GPS requests carry a minimum distance and updateSensorState returns at once.
	 */
	private boolean useDisplacement = false;
	/**
	 * 0 before any poll or fix, 1 after a GPS fix, 2 once fixes have lapsed; setSensorState fires
	 * only when the value changes.
	 */
	private int sensorState = 0;
	/**
	 * Starts at construction, so the first lapse is measured from then.
	 */
	private long lastSensorMillis = SystemClock.elapsedRealtime();
	private Timer timer = new Timer();
	
	/**
	 * Each callback catches its own exceptions so a processing failure does not escape into the
	 * LocationManager callback.
	 */
	private LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location arg0) {
			try {
				LbsLog.logAlways("qhLocation", "onReceiveGpsLoc");
				onGpsLocation(arg0);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onProviderDisabled(String arg0) {
			if(LbsLog.enabled)
				LbsLog.logAlways("qhLocation", "onProviderDisabled--disable" + arg0);
			try {
				notifyGpsEnabled(false);
				setGpsValid(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProviderEnabled(String arg0) {
			if(LbsLog.enabled)
				LbsLog.logAlways("qhLocation", "onProviderEnabled--enable" + arg0);
			try {
				notifyGpsEnabled(true);
				setGpsValid(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
			// AVAILABLE and OUT_OF_SERVICE toggle gpsValid, which triggers refreshRequests on a
			// change; TEMPORARILY_UNAVAILABLE only logs and leaves gpsValid as it was.
			switch (arg1) {
			case LocationProvider.AVAILABLE:
				try {
					LbsLog.logAlways("qhLocation", "onStatusChanged--当前GPS状态为可见状态");
					setGpsValid(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case LocationProvider.OUT_OF_SERVICE:
				try {
					LbsLog.logAlways("qhLocation", "onStatusChanged--当前GPS状态为服务区外状态");
					setGpsValid(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				try {
					LbsLog.logAlways("qhLocation", "onStatusChanged--当前GPS状态为暂停服务状态");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
	
	/**
	 * Keeps one GpsStatus object across callbacks and reports satellite counts at most once per 5
	 * s.
	 */
	GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		
		private GpsStatus gpsStatus = null;
		private long lastSatelliteMillis = 0;
		
		public void onGpsStatusChanged(int event) {
			try {
				// The first call lets the platform allocate the status; later calls refill the
				// same instance.
				if (gpsStatus == null) {
					gpsStatus = locationManager.getGpsStatus(null);
				} else {
					locationManager.getGpsStatus(gpsStatus);
				}

				switch (event) {
				case GpsStatus.GPS_EVENT_STARTED:
					LbsLog.logAlways("qhLocation", "定位启动");
					break;
				case GpsStatus.GPS_EVENT_STOPPED:
					LbsLog.logAlways("qhLocation", "定位结束");
					break;
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					long cmt = SystemClock.elapsedRealtime();
					// Strictly greater than 5000, so with callbacks every second a count is sent
					// at 0 s, then at 6 s, 12 s and so on.
					if(cmt - lastSatelliteMillis > 5000) {
						lastSatelliteMillis = cmt;
						int maxSatellites = gpsStatus.getMaxSatellites();
						Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
						int count = 0;
						// Counts satellites in the current snapshot, stopping once count passes
						// getMaxSatellites().
						while (iters.hasNext() && count <= maxSatellites) {
							iters.next();
							count++;
						}
						try {
							notifySatellites(count);
						} catch (Exception e) {
						    e.printStackTrace();
						}
						LbsLog.logAlways("qhLocation", "GpsSatelliteStatusChanged:" + count);
					}
					break;
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					LbsLog.logAlways("qhLocation", "第一次定位");
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	private FloatCallback floatListener = new FloatCallback() {	
		@Override
		public void onValueChanged(float arg1) {
			try {
				onHeadingChanged(arg1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Receives results and errors from the NetworkLocator.
	 */
	private LocationCallback netListener = new LocationCallback() {
		@Override
		public void onLocation(QHLocation result) {
			try {
				if (listener == null)
					return;
				// A result at exactly 0,0 is treated as no fix and dropped.
				if (result.getLongitude() == 0 && result.getLatitude() == 0)
					return;
				// The engine holds one netLocation and overwrites it in place for each later
				// result.
				if (netLocation == null) {
					netLocation = new QHLocation(result);
				} else {
					netLocation.copyFrom(result);
				}
				dispatchNetResult();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onError(int result) {
			try {
				if (listener == null)
					return;
				// Network errors reach the listener only while GPS is not considered valid.
				if (!gpsValid)
					listener.onStatus(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public LocationEngine(final Context context, QHLocationClientOption option, final LocationListener2 listener, NetworkLocator netClient, LocationManager2 dispatcher) {
		super();
		this.context = context;
		this.option = option;
		this.netClient = netClient;
		this.dispatcher = dispatcher;
		this.listener = listener;
		this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Each base rate gets the client's own interval added on top.
		this.normalInterval += option.getInterval();
		this.movingInterval += option.getInterval();
		this.stillInterval += option.getInterval();
		this.sensorInterval += option.getInterval();
		this.fusedTimerPeriod += option.getInterval();
		this.idleInterval += option.getInterval();
		// new Handler() binds to the constructing thread's Looper and throws if that thread has
		// none; GPS updates and polling work run on that looper.
		this.handler = new Handler();
		// setupMode sets started only when option.hasInterval(); otherwise every request method
		// stays a no-op.
		setupMode(context);
		if(LbsLog.enabled) Log.d("qhLocation", "locationt start:" + SystemClock.elapsedRealtime());
	}
	
	private void startGps(long rate) {
		requestGpsUpdates(rate, false);
	}
	
	private void restartGps(long rate) {
		requestGpsUpdates(rate, true);
	}
	
	/**
	 * Does nothing unless started and an address is needed; with remove set, the old registration
	 * is dropped first so the new period replaces it.
	 */
	private void requestGpsUpdates(long period, boolean remove) {
		if (!started || !option.isNeedAddress())
			return;
		
		if(remove) {
			locationManager.removeUpdates(gpsListener);
			LbsLog.logAlways("qhLocation", "unregister gps");
		}
		
		// Period is in milliseconds, so with useDisplacement set a 35000 period gives max(15,
		// option.getMinDistance()) metres; otherwise distance is 0.
		float distance = useDisplacement ? Math.max(period > 5 ? 15 : 0, option.getMinDistance()) : 0;
		// Periods below minIntervalHighAccuracy are raised to it.
		if( period < QHLocationClientOption.minIntervalHighAccuracy)
			period = QHLocationClientOption.minIntervalHighAccuracy;
		
		try{
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, period, distance, gpsListener, handler.getLooper());
		} catch (Exception e) {
			e.printStackTrace();
			LbsLog.logAlways("qhLocation", "unsupport gps");
		}
		// Recorded even when the request threw, so the lapse timeout still uses this period.
		requestInterval = period;
		LbsLog.logAlways("qhLocation", "register gps");
	}

	/**
	 * Removes and re-adds the listener so the network client picks up the new rate; no-op before
	 * start or after stop.
	 */
	private void startNetwork(long rate) {
		if(started) {
			netClient.removeListener(netListener);
			netClient.addListener(rate, netListener, option);
		}
	}
	
	/**
	 * Only a real change triggers refreshRequests, so repeated identical status events cost
	 * nothing.
	 */
	private void setGpsValid(boolean valid) {
		if(gpsValid != valid) {
			gpsValid = valid;
			if(LbsLog.enabled) Log.d("qhLocation", "mGpsCurrentValid:" + gpsValid);
			refreshRequests(false);
		}
	}
	
	/**
	 * Fused mode only. Still: network at stillInterval, GPS at movingInterval if valid, else
	 * normalInterval. Moving: valid GPS gets option.getInterval() with network at stillInterval;
	 * invalid GPS gets normalInterval with network at idleInterval. With interval 5000 and valid
	 * GPS while moving, GPS runs at 5000 and network at 35000.
	 */
	private void refreshRequests(boolean force) {
		try{
			if(!started)
				return;
			if(option.getMode() != QHLocationClientOption.LocationMode.Fused) 
				return;
			
			// Read once so every branch sees the same value.
			boolean gpsValid = this.gpsValid;
			if(staticMode) {
				startNetwork(stillInterval);
				if(gpsValid) {
					restartGps(movingInterval);
				} else {
					restartGps(normalInterval);
				}
			} else {	
				if(gpsValid) {
					startNetwork(stillInterval);
					restartGps(option.getInterval());
				} else {
					startNetwork(idleInterval);
					restartGps(normalInterval);
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static when a previous fix exists, speed is under 0.1 and the still period exceeds 30 s;
	 * with fixes every 10 s at speed 0 starting at t=0, the fix at t=40 s flips to static.
	 */
	private void updateStaticMode(QHLocation location) {
		try {
			if (!started)
				return;
			if (stillSinceNanos == 0)
				stillSinceNanos = location.getElapsedRealtimeNanos();
			
			boolean onStatic = false;
			if (lastFixNanos != 0 && location.getSpeed() < 0.1f
					&& (location.getElapsedRealtimeNanos() - stillSinceNanos) > 30000L * LbsLog.nanosPerMilli)
				onStatic = true;
	
			
			boolean refresh = false;
			if (staticMode != onStatic) {
				refresh = true;
				staticMode = onStatic;
				Log.d("qhLocation", "mIsStaticMode:" + staticMode);
			}
			
			// Runs before lastFixNanos is updated, so the check above always compares against the
			// previous fix.
			if(refresh)
				refreshRequests(true);
			
			lastFixNanos = location.getElapsedRealtimeNanos();
			if (location.hasSpeed() && location.getSpeed() > 0.1f)
				stillSinceNanos = location.getElapsedRealtimeNanos();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setupMode(final Context context) {
		if(!option.hasInterval())
			return;
		
		started = true;
		try{
			if(option.isOffline()) {
				sensorHelper = new CompassSensorListener(context);
				// Sampling period is the option's timeout multiplied by 1000.
				sensorHelper.samplingPeriod = option.getTimeout() * 1000;
				sensorHelper.start(floatListener);
			}
	
			// Device_Sensors also adds the satellite listener and a poll timer at the client
			// interval; Fused polls at fusedTimerPeriod and starts the network at idleInterval.
			switch (option.getMode()) {
			case Device_Sensors:
				if(option.isNeedAddress()) {
					startGps((long) option.getInterval());
					locationManager.addGpsStatusListener(gpsStatusListener);
					// First poll runs immediately, then repeats at the client interval.
					timer.schedule(pollTask, 0, option.getInterval());
				}
	
				netClient.addListener(sensorInterval, netListener, option);
				break;
			case Battery_Saving:
				if(option.isNeedAddress())
					startGps(normalInterval);
				netClient.addListener(option.getInterval(), netListener, option);
				break;
			case Hight_Accuracy:
				if(option.isNeedAddress())
					startGps((long) option.getInterval());
				netClient.addListener(option.getInterval(), netListener, option);
				break;
			case Fused:
				if(option.isNeedAddress()) {
					startGps(normalInterval);
					timer.schedule(pollTask, 0, fusedTimerPeriod);
				}
				netClient.addListener(idleInterval, netListener, option);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * started is cleared first so requestGpsUpdates, startNetwork and refreshRequests become
	 * no-ops during teardown.
	 */
	public void stop() {
		started = false;
		try {
			if(option.isOffline() && sensorHelper != null)
				sensorHelper.stop();
			// A cancelled Timer cannot schedule again, so polling does not resume on this engine.
			timer.cancel();
			netClient.removeListener(netListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			locationManager.removeUpdates(gpsListener);
			locationManager.removeGpsStatusListener(gpsStatusListener);
			LbsLog.logAlways("qhLocation", "unregister gps");
			Log.d("qhLocation", "locationt close:" + SystemClock.elapsedRealtime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.gpsListener = null;
		this.netListener = null;
		this.floatListener = null;
	}

	public void unregisterListener() {
		dispatcher.unregisterListener(listener);
	}

	/**
	 * Asks GPS for one fix (API 9+) or reuses a last-known fix under 10 s old, then requests one
	 * network result with a 10000 timeout; always returns 0.
	 */
	public int requestOnce() {
		try {
			if(option.isNeedAddress()) {
				if (android.os.Build.VERSION.SDK_INT >= 9) {
					locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, gpsListener, handler.getLooper());
				} else {
					Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (loc != null && System.currentTimeMillis() - loc.getTime() < 10 * 1000) {
						onGpsLocation(loc);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Set directly rather than through setGpsValid, so no rate refresh happens, and network
		// errors will reach the listener.
		gpsValid = false;
		netClient.requestOnce(netListener, 10000L);
		return 0;
	}
	
	/**
	 * Hands the raw fix to the network client, then builds gpsLocation from it in projected
	 * coordinates.
	 */
	private final void onGpsLocation(Location location) {
		netClient.updateGps(location);
		double wgs_lat = location.getLatitude();
		double wgs_lon = location.getLongitude();
		// Projects WGS-84 to GCJ-02; the result is written to indices 2 and 3
		double[] wgs84Pos = new double[]{location.getLongitude(), location.getLatitude(), location.getLongitude(), location.getLatitude()};
		// If the projection reports failure, the raw WGS-84 coordinates are kept.
		if (InnLooperThread.nativeProjectWgs84ToGcj02(wgs84Pos))	{
			wgs_lon = wgs84Pos[2];
			wgs_lat = wgs84Pos[3];
		}
		
		if (gpsLocation == null) {
			gpsLocation = new QHLocation(LocationManager.GPS_PROVIDER);
			gpsLocation.setLocationType(1);
		}
		
		gpsLocation.setLocationSource(0);
		gpsLocation.setTime(location.getTime());
		// Falls back to LbsLog's current elapsed time when the fix's own timestamp is unavailable.
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			try {
				gpsLocation.setElapsedRealtimeNanos(location.getElapsedRealtimeNanos());
			} catch (Exception ex) {
				gpsLocation.setElapsedRealtimeNanos(LbsLog.getElapsedNanos());
			}
		} else {
			gpsLocation.setElapsedRealtimeNanos(LbsLog.getElapsedNanos());
		}
		
		gpsLocation.setLongitude(wgs_lon);
		gpsLocation.setLatitude(wgs_lat);
		
		// gpsLocation is reused, so an optional field missing from this fix keeps its value from
		// an earlier one.
		if (location.hasAccuracy())
			gpsLocation.setAccuracy(location.getAccuracy());
		if(location.hasAltitude())
			gpsLocation.setAltitude(location.getAltitude());
		if(location.hasBearing())
			gpsLocation.setBearing(location.getBearing());
		if(location.hasSpeed())
			gpsLocation.setSpeed(location.getSpeed());
						
		try {
			dispatchGpsResult();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hight_Accuracy and Fused publish the network fix when no GPS fix exists, when GPS is invalid
	 * and the network fix is more than 8 s newer, or when GPS accuracy exceeds 100 and the network
	 * is better: GPS 150 with network 80 publishes.
	 */
	private final void dispatchNetResult() {			
		boolean publish = false;
		switch (option.getMode()) {
		case Device_Sensors:
			if (gpsLocation == null) {
				publish = true;
			}
			break;
		case Battery_Saving:
			publish = true;
			break;
		case Hight_Accuracy:
		case Fused:
			if (gpsLocation == null) {
				publish = true;
			} else {
				if (!gpsValid) {
					if (isStale(netLocation, gpsLocation)) {
						publish = true;
					}
				}
				if (!publish) {
					if (gpsLocation.getAccuracy() > 100) {
						if (netLocation.getAccuracy() < gpsLocation
								.getAccuracy())
							publish = true;
					}
				}
			}
			break;
		default:
			break;
		}
		// Offline mode stamps the latest compass heading as the bearing.
		if(option.isOffline())
			netLocation.setBearing(heading);
		
		if (publish && listener != null)
			listener.onLocation(netLocation);			
		// Static detection runs even when the fix is not published.
		updateStaticMode(netLocation);
	}

	/**
	 * Fixes with a zero latitude or longitude are dropped before the sensor state is marked as
	 * having a fix.
	 */
	private final void dispatchGpsResult() {
		if (gpsLocation == null || gpsLocation.getLongitude() == 0 || gpsLocation.getLatitude() == 0)
			return;
		
		updateSensorState(true);

		boolean publish = false;
		switch (option.getMode()) {
		case Device_Sensors:
			publish = true;
			break;
		case Battery_Saving:
		case Hight_Accuracy:
		case Fused:
			// Publishes GPS when no network fix exists, when GPS is more than 8 s newer, when GPS
			// accuracy is 100 or better, or when it beats the network: GPS 120 with network 200
			// publishes, GPS 120 with network 50 within 8 s does not.
			if (netLocation == null) {
				publish = true;
			} else {
				if (isStale(gpsLocation, netLocation)) {
					publish = true;
				}
				if (!publish) {
					if (gpsLocation.getAccuracy() <= 100)
						publish = true;
				}
				if (!publish) {
					if (netLocation.getAccuracy() > gpsLocation.getAccuracy())
						publish = true;
				}
			}
			break;
		default:
			break;
		}
		if (publish && listener != null) {
			listener.onLocation(gpsLocation);
		}
		updateStaticMode(gpsLocation);
	}
	
		
	private final void notifyGpsEnabled(boolean enabled) {
		if (listener != null)
			listener.onExtraBoolean(LocationManager.GPS_PROVIDER, enabled);
	}
	
	private final void notifySatellites(int count) {
		if (listener != null)
			listener.onError(count);
	}
	
	/**
	 * Stores the heading for network fixes and forwards it through onDistance.
	 */
	private final void onHeadingChanged(Float val){
		heading = val;
		if(listener != null)
			listener.onDistance(val);
	}
	
	/**
	 * A fix resets the timer and sets state 1; a poll without a fix sets state 2 once
	 * requestInterval plus 10 s have passed, e.g. 45 s for a 35000 period, which clears gpsValid.
	 */
	private final void updateSensorState(boolean fix) {
		if(!started || useDisplacement)
			return;
		
		if(!fix) {
			if (SystemClock.elapsedRealtime() - lastSensorMillis >= requestInterval
					+ 10000) {
				if (sensorState != 2) {
					sensorState = 2;
					setSensorState(false);
				}
			}
			// While lapsed in Device_Sensors mode, each poll republishes the last GPS fix.
			if (sensorState == 2
					&& option.getMode() == QHLocationClientOption.LocationMode.Device_Sensors
					&& gpsLocation != null) {
				// A fresh object is used so marking source 1 leaves the stored gpsLocation
				// untouched.
				QHLocation loc = new QHLocation(LocationManager.GPS_PROVIDER);
				loc.copyFrom(gpsLocation);
				loc.setLocationSource(1);
				if (loc != null && listener != null) {
					try {
						listener.onLocation(loc);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			lastSensorMillis = SystemClock.elapsedRealtime();
			if (sensorState != 1) {
				sensorState = 1;
				setSensorState(true);
			}
		}
	}
	
	/**
	 * Device_Sensors also reports "gps" 0 on recovery and 1 on loss.
	 */
	private void setSensorState(boolean bool) {
		setGpsValid(bool);
		if (option.getMode() == QHLocationClientOption.LocationMode.Device_Sensors) {
			if (listener != null) {
				if (bool) {
					try {
						listener.onExtraInt("gps", 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						listener.onExtraInt("gps", 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * True when newLoc is more than 8 s after oldLoc: 20 s against 11 s gives 9 s, so stale.
	 */
	private static boolean isStale(QHLocation newLoc, QHLocation oldLoc) {
		if (oldLoc != null)
			return newLoc.getElapsedRealtimeNanos() > oldLoc.getElapsedRealtimeNanos() + 8000L * LbsLog.nanosPerMilli;
		return true; // if the old location is null, then it's stale...
	}
	
	/**
	 * Runs on the Timer thread and posts to the handler, so updateSensorState runs on the same
	 * thread as the GPS callbacks.
	 */
	TimerTask pollTask = new TimerTask() {
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						updateSensorState(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};
}
