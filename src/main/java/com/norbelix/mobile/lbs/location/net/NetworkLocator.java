/*
 * Produces network-based location fixes by collecting nearby cell and Wi-Fi signals, encoding them
 * into a query string and handing a pooled NetLocationTask to a single background executor.
 * Listeners registered through addListener drive a Timer whose period is the smallest requested
 * interval. Each tick is posted to the Handler, so requestLocation, the caches and the task pool
 * are used on the Handler's thread. Before sending, a request can be answered from the cached last
 * fix, either because the last request was recent (tryCachedLocation) or because the signal sets
 * barely changed (tryReuseLocation). Results and errors come back through onLocationResult and
 * notifyError, which refine coordinates and speed, update the static cache and fan out to
 * listeners.
 */
package com.norbelix.mobile.lbs.location.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.location.QHLocationClientOption;
import com.norbelix.mobile.lbs.location.storage.LocationRecorder;
import com.norbelix.mobile.lbs.tracking.LbsLog;
import com.norbelix.mobile.lbs.tracking.LocationBuffer;
import com.norbelix.mobile.lbs.tracking.PositionTracker;
import com.norbelix.mobile.lbs.tracking.StorageDirs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 采用网络定位
 */
@SuppressLint("NewApi")
public final class NetworkLocator {

    /**
     * 日志TAG
     */
    static String logTag = "qhLocation";
    /**
     * 测试模式，使用测试地址定位
     */
    static boolean testMode = false;

    /**
     * 是否进行坐标修正
     */
    public static boolean coordConvert = true;
    /**
     * Holds the device id read from the cell monitor in the constructor; buildParams sends it as
     * the ie parameter when it is non-empty.
     */
    private String inputEncoding;

    /**
     * 获取cell和wifi
     */
    private CellLocator cellMonitor;
    /**
     * Wi-Fi scanner whose connected id and scan list feed buildParams, and whose connection state
     * selects the looser reuse thresholds.
     */
    private QHWifiMonitor wifiMonitor;
    /**
     * Owned copy of the latest GPS fix with non-zero coordinates, written by updateGps and read by
     * fillLocation; null until the first such fix.
     */
    private Location gpsLocation = null;

    /**
     * 请求的定位任务
     */
    private NetLocationTask currentTask;

    /**
     * 请求间隔，毫秒
     */
    private long interval = 3000;

    /**
     * 是否运行
     */
    private boolean running = false;
    private Context context;
    /**
     * 缓存的上次的定位结果
     */
    private static QHLocation cachedLocation;

    /**
     * 0:正常，1表示定位出错，2表示超出服务范围
     */
    private int errorState = 0;

    /**
     * 是否使用自定义的URL地址
     */
    boolean customUrl = false;

    /**
     * 上次请求的时间
     */
    private static long lastRequestTime;

    /**
     * 上次位置更新的时间
     */
    private static long lastFixTime;
    /**
     * 请求头
     */
    HashMap<String, String> headers = new HashMap<String, String>();
    /**
     * 上次静止的起始时间
     */
    private static long stationarySince = 0L;

    /**
     * 是否需要gps辅助定位
     */
    boolean gpsRequired = true;
    /**
     * 是否需要地址解析
     */
    boolean needAddress = true;
    /**
     * 默认请求地址
     */
    private static String defaultUrl = "http://restapi.maps.example/api/position?";

    /**
     * 日志保存目录
     */
    private String logPath = "";

    /**
     * 等待下述类型的回调
     */
    private List<LocationCallback> listeners = new ArrayList<LocationCallback>();

    /**
     * 请求序列号
     */
    private int requestSeq = 0;

    /**
     * 最近的位置
     */
    private LocationBuffer recentLocations = new LocationBuffer(10);

    /**
     * 请求与处理分离
     */
    private ExecutorService executor;

    /**
     * Joins signal types and the GPS pair in the query; configure switches it to the URL-encoded
     * form of "+" ("%2B") when a custom URL is set, so a literal plus survives URL decoding.
     */
    private String separator = "+";

    /**
     * 可复用的任务
     */
    private List<NetLocationTask> taskPool = new LinkedList<NetLocationTask>();

    /**
     * Runs the polling TimerTask; stop cancels it for good, a cancelled Timer rejects new tasks,
     * and scheduleRequests catches the resulting exception.
     */
    private Timer timer = new Timer();
    private PositionTracker coordConverter = new PositionTracker();
    private static String storeName = "netlocation";

    /**
     * 上次的请求时间
     */
    private long lastAttemptTime = 0;

    /**
     * 最近一次请求参数，避免不必要的请求
     */
    private List<String> lastWifiKeys = new ArrayList<String>();
    /**
     * Cell keys of the last request that was actually sent; tryReuseLocation compares the next
     * task's cells against this list and refreshes both key lists whenever it does not reuse.
     */
    private List<String> lastCellKeys = new ArrayList<String>();

    /**
     * Elapsed-realtime milliseconds of the last task handed to the executor; it bounds how long
     * tryReuseLocation may keep reusing the cached fix, and being static it is shared by all
     * instances.
     */
    private static long lastSendTime;

    /**
     * Set from isWifiMissing on each reuse check; true selects the looser speed, similarity and
     * time limits.
     */
    private boolean wifiSparse = false;
    /**
     * Last computed speed in m/s from processLocation; the initial 2 is below both reuse speed
     * limits (2.5 and 8), so reuse is not blocked before the first measured speed.
     */
    private float speed = 2;

    LocationRecorder dataStore;

    //当前请求地址
    String requestUrl = defaultUrl;

    /**
     * 创建定位器
     */
    public NetworkLocator(Context context) {
        this.context = context;
        executor = Executors.newFixedThreadPool(1);
        // The storage directory is resolved first because LbsLog and the recorder are both pointed
        // at it below.
        logPath = StorageDirs.getDirectory(context, storeName, 0);
        LbsLog.setLogDir(logPath);
        Log.d("qhLocation", "log data path:" + logPath);
        cellMonitor = new CellLocator(context, "log_");
        // The cell monitor's device id names the Wi-Fi log and the log tag, and through
        // inputEncoding it becomes the ie request parameter.
        String name = "log_" + cellMonitor.getDeviceId();
        wifiMonitor = new QHWifiMonitor(context, name);
        logTag = "qhLocation_" + name;
        dataStore = new LocationRecorder(context);
        dataStore.setDirectory(logPath);
        this.inputEncoding = cellMonitor.getDeviceId();
        // Handler() binds to the calling thread's Looper, so the locator must be built on a thread
        // that has one; all posted work in this class runs there.
        this.handler = new Handler();
        // Monitoring starts at once, but no requests are made until addListener schedules polling.
        startScanning();
    }

    private Handler handler;

    /**
     * 开始扫描
     */
    private void startScanning() {
        this.running = true;
        wifiMonitor.startMonitoring();
        cellMonitor.start();
    }

    public void stop() {
        try {
            this.running = false;
            // The inner try lets the monitors, recorder and logs still be closed if cancelling the
            // timer or executor throws.
            try {
                // Cancelling the Timer is final, and executor shutdown lets an already submitted
                // task run but rejects new ones.
                timer.cancel();
                executor.shutdown();
                this.listeners.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            cellMonitor.stop();
            wifiMonitor.stopMonitoring();
            dataStore.close();
            LbsLog.logAlways("qhLocation", "HotspotManager stop");
            LbsLog.closeAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses or resumes without tearing down: false stops scanning and the poll task but keeps the
     * Timer, executor and listeners, so true can reschedule from the existing listener list.
     */
    public void setRunning(boolean running) {
        if (running) {
            this.running = true;
            cellMonitor.start();
            wifiMonitor.startMonitoring();
            scheduleRequests();
        } else {
            cellMonitor.stop();
            wifiMonitor.stopMonitoring();
            if (pollTask != null) {
                pollTask.cancel();
                pollTask = null;
            }
            this.running = false;
        }
    }

    /**
     * 调度请求任务
     */
    private TimerTask pollTask;

    /**
     * Rebuilds the single poll task from the current listeners and is called on every add and
     * remove; with no listeners it stops scanning and leaves nothing scheduled, because the old
     * task was cancelled first.
     */
    private void scheduleRequests() {
        try {
            if (running) {
                if (pollTask != null) {
                    pollTask.cancel();
                    pollTask = null;
                }
                if (listeners.size() == 0) {
                    this.cellMonitor.stop();
                    this.wifiMonitor.stopMonitoring();
                } else {
                    wifiMonitor.startMonitoring();
                    cellMonitor.start();
                    // The poll interval becomes the smallest per-listener interval; GPS assist and
                    // address lookup turn on if any listener asked. Per addListener,
                    // lastUpdateTime holds the interval, succeeded the POI flag and running the
                    // description flag. Example: listeners at 5000 and 12000 ms, with POI only on
                    // the second, give interval 5000 and gpsRequired true.
                    long minInterval = Integer.MAX_VALUE;
                    boolean needGps = false;
                    boolean needAddress = false;
                    for (LocationCallback listener : listeners) {
                        if (listener.lastUpdateTime < minInterval) {
                            minInterval = listener.lastUpdateTime;
                        }
                        if (listener.succeeded) {
                            needGps = true;
                        }
                        if (listener.running) {
                            needAddress = true;
                        }
                    }
                    this.interval = minInterval;
                    this.gpsRequired = needGps;
                    this.needAddress = needAddress;
                    // The TimerTask runs on the Timer thread, so it only posts to the Handler; the
                    // request itself then runs on the Handler's thread with everything else that
                    // touches shared state.
                    pollTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (running) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (LbsLog.enabled)
                                                LbsLog.logAlways("qhLocation", requestSeq + "start request");
                                            requestLocation(null);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                        }
                    };
                    try {
                        // Fixed rate with no initial delay, so one request fires right after each
                        // reschedule.
                        timer.scheduleAtFixedRate(pollTask, 0, interval);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加一个定位请求
     *
     * @param minInterval 请求间隔
     * @param listener    回调
     */
    public final void addListener(long minInterval, LocationCallback listener, QHLocationClientOption op) {
        // The requested interval is raised to at least the battery-saving minimum and stored in
        // lastUpdateTime; the POI flag goes into succeeded and the description flag into running,
        // which scheduleRequests turns into gpsRequired and needAddress.
        listener.lastUpdateTime = minInterval < QHLocationClientOption.minIntervalBatterySaving ? QHLocationClientOption.minIntervalBatterySaving : minInterval;
        listener.succeeded = op.isPoiEnabled();
        listener.running = op.isNeedLocationDesc();
        this.listeners.add(listener);
        if (LbsLog.enabled)
            LbsLog.logAlways("qhLocation", "network location add:" + listener + ", size=" + listeners.size());
        scheduleRequests();
    }

    /**
     * 移除一个定位请求
     *
     * @param listener 回调
     */
    public final void removeListener(LocationCallback listener) {
        listeners.remove(listener);
        if (LbsLog.enabled)
            LbsLog.logAlways("qhLocation", "network location remove:" + listener + ", size=" + listeners.size());
        scheduleRequests();
    }

    /**
     * 发起一次单次请求，并且更新间隔
     *
     * @param listener       回调
     * @param minTimeSeconds 请求间隔
     */
    public final void requestOnce(LocationCallback listener, long minTimeSeconds) {
        // Only this call's interval is stored; requestLocation gets the listener, so
        // tryCachedLocation uses its interval and dispatchLocation delivers to it alone. Polling
        // is not rescheduled.
        listener.lastUpdateTime = minTimeSeconds;
        try {
            requestLocation(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新GPS定位结果
     */
    public final void updateGps(Location loc) {
        // A fix at exactly 0,0 is ignored; the fix is copied rather than kept, so the caller may
        // reuse its Location object.
        if (loc.getLatitude() != 0 || loc.getLongitude() != 0) {
            if (gpsLocation == null) {
                gpsLocation = new Location(loc);
            } else {
                gpsLocation.set(loc);
            }
        }
    }

    @SuppressLint("NewApi")
    private void fillLocation(NetLocationTask task) {
        // GPS data is attached only if the last fix is at most 8 s old by elapsed realtime. The
        // coordinates are then always copied, but gpsAvailable, which makes buildParams send them,
        // needs speed over 2 km/h (m/s times 3.6) or accuracy under 50 m. Example: a 6 s old fix
        // at 0.5 m/s (1.8 km/h) with 80 m accuracy fills the coordinates but leaves gpsAvailable
        // false.
        if (gpsLocation != null) {
            long gpsTime = gpsLocation.getElapsedRealtimeNanos() / LbsLog.nanosPerMilli;
            long timeSinceGpsFix = Math.abs(SystemClock.elapsedRealtime() - gpsTime);
            if (timeSinceGpsFix <= 8000) {
                boolean gpsMoving = gpsLocation.hasSpeed() && gpsLocation.getSpeed() * 3.6f > 2;
                boolean gpsGoodEnough = gpsLocation.hasAccuracy() && gpsLocation.getAccuracy() < 50;
                task.lastLatitude = gpsLocation.getLatitude();
                task.lastLongitude = gpsLocation.getLongitude();
                task.gpsAvailable = (gpsMoving || gpsGoodEnough);
            }
        }
    }

    /**
     * Sets the identity headers and the signer, then picks the endpoint: test mode forces the test
     * URL, otherwise a non-null override wins over the default. A custom URL also switches the
     * separator to its encoded form.
     */
    public final void configure(String qid, String qid64, String overrideUrl) {
        headers.put("Http-Qid", qid);
        headers.put("Http-Qid64", qid64);
        SignatureUtil.instance.init(context, qid64);
        if (!testMode) {
            if (overrideUrl != null) {
                this.customUrl = true;
                this.requestUrl = overrideUrl;
            } else {
                this.customUrl = false;
                this.requestUrl = defaultUrl;
            }
        } else {
            this.customUrl = false;
            this.requestUrl = "http://api.test.maps.example/api/coder/position";
        }
        if (customUrl) {
            try {
                separator = URLEncoder.encode("+", "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            separator = "+";
        }
    }

    /**
     * 是否扫描到当前网络的数据
     */
    private boolean hasScanData() {
        // Network data counts as present when Wi-Fi is connected or the cell side reports an
        // available network.
        return wifiMonitor.isWifiConnected() || cellMonitor.isNetworkAvailable();
    }

    /**
     * 是否不在连接状态
     */
    private boolean isWifiMissing() {
        return !wifiMonitor.isWifiConnected();
    }

    /**
     * 两个集合的重合比例是否超过阈值
     */
    boolean isSimilarSets(List<String> A, List<String> B, float threshold) {
        // Compares overlap with the union, where the shared count is the two sizes summed minus
        // the union size. Two nulls match, one null does not, and an empty list matches only
        // another empty list. Example: {a,b,c} and {b,c,d} give union 4 and shared 2, a ratio of
        // 0.5, which is not similar at 0.57 but is similar at 0.399.
        boolean result = false;
        if (A == null || B == null) {
            result = (A == B);
        } else if (A.size() == 0 || B.size() == 0) {
            result = (A.size() == B.size());
        } else {
            Set<String> C = new HashSet<String>();
            for (String strItem : A) {
                C.add(strItem);
            }
            for (String strItem : B) {
                C.add(strItem);
            }
            float D = (float) (A.size() + B.size() - C.size()) / (float) C.size();
            result = (D > threshold);
        }
        return result;
    }

    /**
     * 最近是否已经更新, 使用缓存的值
     */
    private boolean tryCachedLocation(final long now, LocationCallback callback) {
        // Answers from the cache while the last request is recent. The window is the caller's
        // interval (or the poll interval), 25 s after an error, or 17 s longer once the device has
        // been still for over 17 s. With errorState set and no cached fix, a hit suppresses the
        // request without notifying anyone.
        if (cachedLocation != null || errorState != 0) {
            long waitInterval = callback != null ? callback.lastUpdateTime : interval;
            if (errorState != 0) {
                waitInterval = 25000; // 短时间避免请求
            } else {
                long stationaryTime = lastFixTime - stationarySince;
                // 静止时间较长时延长等待，最多延长17秒
                if (stationaryTime > 17000) {
                    // The branch needs more than 17000 ms, so this always adds exactly 17000.
                    // Example: interval 3000 and stationary 20000 ms give a 20000 ms window, so a
                    // request within 19300 ms of the last one is served from cache.
                    waitInterval += (stationaryTime > 17 * 1000) ? 17 * 1000 : stationaryTime;
                }
            }
            // Subtracting 700 ms lets a poll that arrives up to 700 ms before the full window
            // still go to the network; with a 3000 ms window, a tick 2400 ms after the last
            // request is not a cache hit.
            if (now - lastRequestTime < waitInterval - 700) {
                if (LbsLog.enabled)
                    LbsLog.logAlways("qhLocation", "request hit cache");
                if (cachedLocation != null) {
                    // The cached fix is restamped with the current wall time and elapsed time so
                    // receivers see it as fresh.
                    cachedLocation.setTime(System.currentTimeMillis());
                    cachedLocation.setElapsedRealtimeNanos(LbsLog.getElapsedNanos());
                    dispatchLocation(cachedLocation, callback);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Skips the network when the surroundings look unchanged: within a time window since the last
     * send and below a speed limit, the task's cell and Wi-Fi ids must both be similar to the last
     * sent ones. Without connected Wi-Fi the limits loosen to 8 m/s, 0.55 and 10 min. A cached fix
     * of location type 6 quarters the window, and after an error with no cache the window is 30 s.
     */
    private boolean tryReuseLocation(final long now, LocationCallback callback, NetLocationTask task) {
        if (cachedLocation != null || errorState != 0) {
            float speedLimit = 2.5f;
            float similarity = 0.57f;
            long maxInterval = 2 * 60 * 1000;
            wifiSparse = isWifiMissing();
            if (wifiSparse) {
                speedLimit = 8;
                similarity = 0.55f;
                maxInterval = 10 * 60 * 1000;
            }
            if (cachedLocation != null && cachedLocation.getLocationType() == 6) {
                maxInterval /= 4;
            }
            if (cachedLocation == null && errorState == 1) {
                // 如果上次定位出错
                maxInterval = 30 * 1000;
            }
            if (now - lastSendTime < maxInterval && speed < speedLimit) {
                float simTrigger;
                boolean cellSame = false;
                boolean wifiSame = false;
                // 基站变化不大则进入此逻辑条件
                simTrigger = task.cellInfos != null && task.cellInfos.size() > 0 ? similarity * 0.7f : similarity;
                cellSame = isSimilarSets(task.cellInfos, lastCellKeys, similarity);
                // wifi变化不大则进入此逻辑条件
                wifiSame = isSimilarSets(task.wifiInfos, lastWifiKeys, simTrigger);
                if (cellSame && wifiSame) {
                    if (LbsLog.enabled)
                        LbsLog.logAlways(logTag, requestSeq + ": wifi no changed");
                    if (cachedLocation != null) {
                        cachedLocation.setTime(System.currentTimeMillis());
                        cachedLocation.setElapsedRealtimeNanos(LbsLog.getElapsedNanos());
                        // Halving speed on each reuse lets a still device decay toward zero, which
                        // updateFixTimes counts as stationary (0.07 or less) and tryCachedLocation
                        // turns into longer waits; processLocation may replace the value if a
                        // recent fix exists.
                        speed = speed / 2;
                        cachedLocation.setSpeed(speed);
                        try {
                            processLocation(cachedLocation);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dispatchLocation(cachedLocation, callback);
                        updateFixTimes(cachedLocation);
                    }
                    // True is returned even with no cached fix (error state), so the request is
                    // dropped without a callback.
                    return true;
                }
            }
        }
        // Reaching here means a real request follows in doRequest, so this task's ids become the
        // reference sets for the next check.
        lastCellKeys.clear();
        lastCellKeys.addAll(task.cellInfos);
        lastWifiKeys.clear();
        lastWifiKeys.addAll(task.wifiInfos);
        return false;
    }

    /**
     * Only one task is current: the previous one is flagged cancelled rather than interrupted, and
     * the new one is stamped with the request number and callback before it runs on the single
     * worker thread.
     */
    private void executeTask(NetLocationTask task, LocationCallback callback) {
        if (currentTask != null) {
            currentTask.cancelled = true;
            currentTask = null;
        }
        // The parameter string is fixed here, on the Handler thread, before the worker sees the
        // task.
        task.requestParams = task.debugBuffer.toString();
        if (LbsLog.enabled)
            LbsLog.logAlways("qhLocation", requestSeq + ": param:" + task.requestParams);
        task.requestId = requestSeq;
        task.cancelled = false;
        task.callback = callback;
        executor.execute(task);
        currentTask = task;
    }

    /**
     * Returns the cell monitor's readiness; the argument is used only in the Wi-Fi debug log
     * check.
     */
    private boolean isCellStale(long now) {
        if (LbsLog.enabled && wifiMonitor.isWifiScanReady() && !wifiMonitor.shouldScan(now)) {
            Log.d("qhLocation", "wifi out time");
        }
        return cellMonitor.isReady();
    }

    /**
     * Builds and sends one request; lastAttemptTime is cleared first so the 5 s gate in
     * requestLocation reopens once a deferred wait has run.
     */
    private void doRequest(LocationCallback callback) {
        try {
            lastAttemptTime = 0;
            long now = SystemClock.elapsedRealtime();
            try {
                cellMonitor.updateCells();
                wifiMonitor.scanIfDue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            NetLocationTask task = takeTask();
            fillLocation(task);
            // buildParams fills the task's query buffer and id lists; with no cell or Wi-Fi signal
            // it fails, and listeners get error 1 with errorState 1.
            if (!buildParams(task.debugBuffer, task.lastLatitude, task.lastLongitude, task.gpsAvailable, task.wifiInfos, task.cellInfos)) {
                if (LbsLog.enabled)
                    LbsLog.logAlways(logTag, requestSeq + ": build param fail:" + task.debugBuffer.toString());
                notifyError(1, 0);
            } else {
                // Set before the reuse check, so a reused answer also restarts tryCachedLocation's
                // window.
                lastRequestTime = now;
                //检测是否需要绕过网络的情况
                if (!tryReuseLocation(now, callback, task)) {
                    // A located serving cell gives the task fallback coordinates, unless they are
                    // exactly 0,0.
                    LocatedCell locatedCell = cellMonitor.getCurrentCell();
                    if (locatedCell != null && locatedCell.located) {
                        if (locatedCell.mLatitude != 0 || locatedCell.mLongtitude != 0) {
                            task.fallbackLatitude = locatedCell.mLatitude;
                            task.fallbackLongitude = locatedCell.mLongtitude;
                            task.hasFallback = true;
                        }
                    }
                    executeTask(task, callback);
                    lastSendTime = now;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LbsLog.logAlways("qhLocation", requestSeq + ": error" + e.getMessage());
        }
    }

    /**
     * Writes the prefix and then each record's type, joined by separator; null or empty input
     * writes nothing, not even the prefix. Example: prefix "&wf=" with types x and y gives
     * "&wf=x+y", or "&wf=x%2By" with a custom URL.
     */
    private void appendSignals(String platformName, StringBuilder writer, List<SignalRecord> records) {
        if (records != null && records.size() != 0) {
            writer.append(platformName);
            for (int i = 0; i < records.size(); i++) {
                SignalRecord record = records.get(i);
                if (i != 0) {
                    writer.append(separator);
                }
                writer.append(record.getType());
            }
        }
    }

    /**
     * Adds each record's id in order; the lists it fills are the ones tryReuseLocation compares.
     */
    private void collectIds(List<String> ids, List<SignalRecord> records) {
        if (records != null && records.size() != 0) {
            for (int i = 0; i < records.size(); i++) {
                SignalRecord record = records.get(i);
                ids.add(record.getId());
            }
        }
    }

    /**
     * Appends version, wall time, local IP and device id, then cell data under bt and Wi-Fi under
     * wm and wf. The request is valid only if at least one cell or Wi-Fi item was found; otherwise
     * it returns false before gps and ad are appended.
     */
    private final boolean buildParams(StringBuilder sb, double latitude, double longitude, boolean gpsAvailable, List<String> wifiInfos, List<String> cellInfos) {
        boolean valid = false;
        long now = SystemClock.elapsedRealtime();
        long time = System.currentTimeMillis();
        sb.append("v=").append(LbsLog.getVersion());
        sb.append("&t=").append(time);
        String ip = this.cellMonitor.getLocalIp();
        if (ip != null && !ip.isEmpty()) {
            sb.append("&ip=").append(ip);
        }
        if (inputEncoding != null && inputEncoding.length() > 0) {
            sb.append("&ie=").append(this.inputEncoding);
        }
        if (cellMonitor != null) {
            boolean cellAvailable = cellMonitor.hasCurrentCell();
            if (cellAvailable) {
                String currentBssid = cellMonitor.getCurrentDescription();
                if (currentBssid != null && currentBssid.length() > 0) {
                    sb.append("&bt=").append(currentBssid);
                    valid = true;
                }
                String currentKey = cellMonitor.getCurrentKey();
                if (currentKey != null && currentKey.length() > 0) {
                    cellInfos.add(currentKey);
                }
            }
            List<SignalRecord> cellList = cellMonitor.getCellSignals(now);
            if (cellList != null && cellList.size() > 0) {
                valid = true;
                collectIds(cellInfos, cellList);
                // When a current cell description is already written after bt=, the cell list
                // continues that value after a separator; otherwise it opens bt= itself.
                if (!cellAvailable) {
                    appendSignals("&bt=", sb, cellList);
                } else {
                    appendSignals(separator, sb, cellList);
                }
            }
        }
        if (wifiMonitor != null) {
            String wifiId = wifiMonitor.getConnectedWifiId();
            if (wifiId != null && wifiId.length() > 0) {
                sb.append("&wm=").append(wifiId);
                valid = true;
            }
            List<SignalRecord> wifi = wifiMonitor.getWifiSignals(now);
            if (wifi != null && wifi.size() > 0) {
                valid = true;
                collectIds(wifiInfos, wifi);
                appendSignals("&wf=", sb, wifi);
            }
        }
        if (!valid)
            return false;
        if (gpsAvailable) {
            // GPS goes out as integer micro-degrees in hex, longitude first: 116.5 becomes
            // 116500000 and is sent as 6f1a620, and negative values take the two's-complement form
            // that toHexString gives.
            int lngInt = (int) Math.floor(longitude * 1000 * 1000);
            int latInt = (int) Math.floor(latitude * 1000 * 1000);
            String lng = Integer.toHexString(lngInt);
            String lat = Integer.toHexString(latInt);
            sb.append("&gps=").append(lng).append(separator).append(lat);
        }
        // ad tells the server whether an address is wanted, set by any listener's description
        // flag.
        if (needAddress) {
            sb.append("&ad=1");
        } else {
            sb.append("&ad=0");
        }
        return true;
    }

    /**
     * Ignored when stopped. The second argument selects the state: 1 marks out of service
     * (errorState 2), anything else a plain error (errorState 1), and the code passed to listeners
     * is separate. The state is set at once on the calling thread, while listener callbacks are
     * posted to the Handler.
     */
    void notifyError(final int errorCode, int locationCallback) {
        if (running) {
            errorState = 1;
            if (locationCallback == 1) {
                errorState = 2;
                if (LbsLog.enabled)
                    LbsLog.logAlways("qhLocation", "locationOutService");
            }
           handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onError(errorCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * stationarySince moves to now whenever speed exceeds 0.07 or was never set, so lastFixTime
     * minus it is how long speed has stayed at or below 0.07; tryCachedLocation lengthens its
     * window from that.
     */
    private void updateFixTimes(QHLocation cached) {
        long now = SystemClock.elapsedRealtime();
        if (speed > 0.07f || NetworkLocator.stationarySince == 0) {
            NetworkLocator.stationarySince = now;
        }
        NetworkLocator.lastFixTime = now;
    }

    /**
     * An explicit callback gets the fix alone, and a single listener always gets it. With several
     * listeners, each is due once its interval minus 1 s has passed since its last delivery.
     * Example: interval 10000 and last delivery at 100000; at 108500 it is skipped (8500 < 9000),
     * and at 109000 it gets the fix.
     */
    private void dispatchLocation(QHLocation cached, LocationCallback callback) {
        long now = SystemClock.elapsedRealtime();
        if (callback != null) {
            callback.onLocation(cached);
        } else if (listeners.size() == 1) {
            LocationCallback loopback = listeners.get(0);
            loopback.onLocation(cached);
            loopback.lastRequestTime = now;
        } else {
            for (int i = 0; i < listeners.size(); i++) {
                LocationCallback loopback = listeners.get(i);
                if (now - loopback.lastRequestTime >= loopback.lastUpdateTime - 1000) {
                    loopback.onLocation(cached);
                    loopback.lastRequestTime = now;
                }
            }
        }
    }

    /**
     * errorState clears at once; the rest runs on the Handler. Coordinates and speed are processed
     * before the cache copy, so the cached fix holds the converted position, and then listeners
     * and fix times are updated.
     */
    void onLocationResult(final QHLocation location, final int filter, final LocationCallback callback) {
        if (running) {
            errorState = 0;
           handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        //坐标转换
                        try {
                            processLocation(location);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (cachedLocation == null) {
                            cachedLocation = new QHLocation(location);
                        } else {
                            cachedLocation.copyFrom(location);
                        }
                        if (LbsLog.enabled) {
                            StringBuilder log = new StringBuilder();
                            log.append("\r\n   ==>filter:").append(filter).append("[").append(String.format("%.5f", location.getLatitude()))
                                    .append(',').append(String.format("%.5f", location.getLongitude())).append("]");
                            LbsLog.writeLogAlways(logTag, log.toString());
                        }
                        dispatchLocation(location, callback);
                        updateFixTimes(location);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 获取任务
     */
    private NetLocationTask takeTask() {
        // Reuses a pooled task when one exists, otherwise makes a new one bound to this locator.
        NetLocationTask task = null;
        if (taskPool.size() > 0) {
            task = taskPool.remove(0);
        }
        return (task == null) ? new NetLocationTask(this) : task;
    }

    /**
     * 回收任务
     */
    void recycleTask(final NetLocationTask task) {
        // Posting keeps resets and additions to the pool on the Handler thread, whatever thread
        // calls this.
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.reset();
                        taskPool.add(task);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void processLocation(QHLocation source) {
        // Conversion gives the tracker the fix time in whole seconds and takes its sample's
        // position when one is returned.
        if (coordConvert) {
            try {
                int timestamp = (int) (source.getTime() / 1000);
                double lat = source.getLatitude();
                double lng = source.getLongitude();
                PositionTracker.Sample newSample = coordConverter.addSample(timestamp, lat, lng);
                if (newSample != null) {
                    source.setLongitude(newSample.lng);
                    source.setLatitude(newSample.lat);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Speed is the distance to the buffer's recent fix divided by elapsed time: the nanosecond
        // difference is scaled to ms, and metres times 1000 over ms gives m/s. Example: 30 m over
        // 15000 ms is 2 m/s. With no recent fix the location is only buffered and speed keeps its
        // value.
        QHLocation recentLocation = recentLocations.findRecent(20000);
        if (recentLocation == null) {
            recentLocations.addLocation(source);
        } else {
            float lastSpeed = 0;
            if (recentLocation != null) {
                long elpaseNs = (long) ((source.getElapsedRealtimeNanos() - recentLocation.getElapsedRealtimeNanos()) * 1e-6f);
                lastSpeed = recentLocation.distanceTo(source) * 1000f / elpaseNs;
            }
            source.setSpeed(lastSpeed);
            speed = lastSpeed;
            recentLocations.addLocation(source);
        }
    }

    /**
     * Entry point for each poll or one-shot request. It proceeds only once 5 s have passed since
     * lastAttemptTime, which is set only while a deferred wait is pending; a cache answer ends it
     * early.
     */
    private void requestLocation(final LocationCallback callback) {
        if (running) {
            try {
                final long now = SystemClock.elapsedRealtime();
                // 限制时间
                if (now - lastAttemptTime >= 5000) {
                    // A Wi-Fi scan starts before the cache check, so fresh results may be ready
                    // for the next request even when this one is served from cache.
                    wifiMonitor.startWifiScan();
                    if (!tryCachedLocation(now, callback)) {
                        ++requestSeq;
                        boolean hasScanData = hasScanData();
                        // Proceeds if GPS assist is wanted or any network is present; otherwise
                        // listeners get error 2 and errorState becomes 1.
                        if (gpsRequired || hasScanData) {
                            if (isCellStale(15000)) {
                                if (LbsLog.enabled)
                                    LbsLog.logAlways("qhLocation", requestSeq + ":wait scanTime 0");
                                doRequest(callback);
                            } else {
                                // When cells are not ready, this re-checks every 100 ms and sends
                                // anyway once more than 250 ms have passed, so the request goes
                                // out by about the 300 ms check.
                                final Runnable waitTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (isCellStale(15000)) {
                                                if (LbsLog.enabled)
                                                    LbsLog.logAlways("qhLocation", requestSeq + ":wait scanTime:" + (SystemClock.elapsedRealtime() - now));
                                                doRequest(callback);
                                            } else if (SystemClock.elapsedRealtime() - now > 250) {
                                                if (LbsLog.enabled)
                                                    LbsLog.logAlways("qhLocation", requestSeq + ":wait scanTime outTime");
                                                doRequest(callback);
                                            } else {
                                                handler.postDelayed(this, 100);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                handler.postDelayed(waitTask, 100);
                                lastAttemptTime = now;
                            }
                        } else {
                            if (LbsLog.enabled)
                                LbsLog.logAlways(logTag, requestSeq + ": net inactive");
                            notifyError(2, 0);
                        }
                    }
                } else {
                    if (LbsLog.enabled)
                        LbsLog.logAlways("qhLocation", requestSeq + "pending");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LbsLog.logAlways("qhLocation", requestSeq + ": error" + e.getMessage());
            }
        }
    }

}
