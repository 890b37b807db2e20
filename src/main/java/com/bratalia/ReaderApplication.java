/*
 * Sets up process-wide state when the application starts. It records the application context and
 * the current process name, and initializes the location callback in every process. The rest of
 * setup runs only when the process name equals the package name: shared executors and managers,
 * the message thread, the version-upgrade check, and the five rule sets loaded from saved or
 * shipped JSON, followed by a background check for newer rules. The static helpers expose the
 * context, package info and process checks to other code, and they depend on onCreate having run
 * first.
 */
package com.bratalia;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.bratalia.control.ConfigManager;
import com.bratalia.control.DisposableResStore;
import com.bratalia.control.MessageThread;
import com.bratalia.control.UpdateManager;
import com.bratalia.net.HttpUtils;
import com.bratalia.net.ImageLoaderConfig;
import com.bratalia.net.PageStatistics;
import com.bratalia.service.GuardService;
import com.pgyersdk.crash.PgyCrashManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.utils.AppUtils;
import com.utils.config.ReaderSettings;
import com.utils.config.UrlConfigManager;
import com.utils.debug.LocationCallback;
import com.utils.Logger;
import com.utils.storage.ExternalStorage;
import com.utils.storage.FileUtils;
import com.utils.storage.PluginStorage;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONException;
import org.json.JSONObject;

import qihoo.cn.catalogtrans.CatalogTransManager;
import qihoo.cn.http.WapRuleManager;
import qihoo.cn.localtrans.RuleManager;
import qihoo.cn.localtrans.UrlTransformer;
import qihoo.cn.searchtrans.SearchResultParser;
import qihoo.cn.transrule.TransRuleManager;

public class ReaderApplication extends Application {
    /**
     * Set in onCreate and read by getAppContext, isServiceRunning, getPackageInfo and
     * isMainProcess, so those helpers need onCreate to have run first.
     */
    private static Context appContext = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed as soon as the base context is attached, so classes in secondary
        // dex files can load before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("reader application", "application create");
        appContext = getApplicationContext();
        // processName must be set before the isMainProcess check below, which returns false while
        // the name is empty.
        processName = findCurrentProcessName(appContext);
        // init runs in every process of the app; start, just below, runs only in the main process.
        LocationCallback.getInstance(this).init();

        // 以下只在主进程中执行
        if (ReaderApplication.isMainProcess()) {
            LocationCallback.getInstance(this).start();
            if (AppGlobals.getSdkVersion() >= 11) { // >= Android 3.0
                ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                // With DiscardOldestPolicy, a task submitted to a full shared AsyncTask pool and
                // queue drops the oldest queued task instead of throwing
                // RejectedExecutionException.
                executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
            }
            ConfigManager.init();
            ImageLoaderConfig.getImageLoader();
            UpdateManager.getInstance(this).loadPreferences();

            MessageThread mt = MessageThread.getInstance();
            // A Thread can be started only once, so start is called only when isAlive reports that
            // the thread is not running.
            if (!mt.isAlive()) {
                mt.start();
            }

            initPlaceholder();
            // This runs after ConfigManager.init above, and its upgrade path writes to
            // ConfigManager.getPreferences().
            checkVersionUpgrade();

            ReaderSettings.channelName = AppUtils.getChannelName(this);
            MobSDK.init(this);
            // The "register" result reaches MPushReceiver, which sets the alias and the push hours.
            MiPushClient.registerPush(this, "YOUR_PUSH_APP_ID", "YOUR_PUSH_APP_KEY");

            try {
                // A malformed rule file throws JSONException out of initRules at that file, so the
                // engines after it are not loaded here; the update check below still runs.
                initRules();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            checkRuleUpdates();

            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            PageStatistics.init(appContext);

            PgyCrashManager.register(appContext);

            if (AppGlobals.getSdkVersion() >= 21) {
                GuardService.scheduleGuardJob();
            }
        }
    }

    /**
     * The five rule files are read and parsed in a fixed order on the calling thread, and each
     * parsed JSONObject is handed to its own engine; the first parse failure leaves the method and
     * skips the files after it.
     */
    private void initRules() throws JSONException {
        // 本地翻译规则
        String ruleJson = readRule("trans_rule.json");
        RuleManager.getInstance().loadRules(new JSONObject(ruleJson));
        // wap翻译规则
        ruleJson = readRule("wap_rule.json");
        WapRuleManager.getInstance().loadConfig(new JSONObject(ruleJson));
        // 搜索翻译规则
        ruleJson = readRule("search_rule.json");
        SearchResultParser.getInstance().loadRules(new JSONObject(ruleJson));
        // 目录翻译规则
        ruleJson = readRule("list_rule.json");
        CatalogTransManager.getInstance().loadConfig(new JSONObject(ruleJson));
        // 目录规则
        ruleJson = readRule("catalog_rule.json");
        TransRuleManager.getInstance().loadConfig(new JSONObject(ruleJson));
    }

    /**
     * The rule file saved by the last rule update (files/rule/name), else the shipped asset.
     */
    private static String readRule(String name) {
        // A null from readBytes falls through to the shipped asset text.
        byte[] saved = FileUtils.readBytes(name, "rule");
        if (saved != null) {
            try {
                return new String(saved, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If UTF-8 decoding throws, the error is logged and the method falls back to the
                // asset copy.
                Logger.error("reader application", e);
            }
        }
        return FileUtils.readText(name);
    }

    /**
     * Asks the rule service, on a background thread, for rule files newer than the loaded ones.
     * Each engine saves a newer file under files/rule/ and loads it; initRules reads it on later
     * starts.
     */
    public static void checkRuleUpdates() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The transformer turns a string from an engine into the text fetched from the
                // RULE_UPDATE_URL value followed by that string.
                UrlTransformer transformer = new UrlTransformer() {
                    @Override
                    public String transform(String url) {
                        return HttpUtils.fetchTextQuietly(UrlConfigManager.getInstance().getUrl("RULE_UPDATE_URL") + url);
                    }
                };
                // All five paths are built with the same "rule" folder argument, so the parent
                // directory is ensured once, before any engine may save into it.
                FileUtils.ensureParentDir(FileUtils.getPath("trans_rule.json", "rule"));
                // The engines are checked one after another on this single thread, in the same
                // order initRules loads them.
                RuleManager.getInstance().checkUpdate(transformer, FileUtils.getPath("trans_rule.json", "rule"));
                WapRuleManager.getInstance().checkUpdate(transformer, FileUtils.getPath("wap_rule.json", "rule"));
                SearchResultParser.getInstance().checkUpdate(transformer, FileUtils.getPath("search_rule.json", "rule"));
                CatalogTransManager.getInstance().checkUpdate(transformer, FileUtils.getPath("list_rule.json", "rule"));
                TransRuleManager.getInstance().checkUpdate(transformer, FileUtils.getPath("catalog_rule.json", "rule"));
            }
        }, "rule update").start();
    }

    /**
     * Runs once per detected upgrade, before the new version code is stored; oldVer is 0 on a
     * first install, because 0 is the default checkVersionUpgrade reads.
     */
    private void onVersionUpgraded(int oldVer, int newVer) {
        SharedPreferences sharedPreferences = ConfigManager.getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("update_last_type", 0);
        editor.commit();

        ReaderSettings.readerTipsEnabled = true;

        FileUtils.refreshFile("bc.config", "config");
        FileUtils.copyAssetFile("uc.config", "config");

        // The switch has only a default branch, so every upgrade takes this path and the oldVer
        // test inside it decides the extra copy; for example, 206 to 212 skips the copy and 207 to
        // 212 makes it.
        switch (oldVer) {
            default: {
                // The speech file is copied only on upgrades from 207 or later, and only when
                // external storage is available, to where PluginManager keeps the speech plugin.
                if (oldVer >= 207) {
                    ExternalStorage storage = ExternalStorage.getInstance();
                    if (storage != null) {
                        String fromFile = storage.getPluginDir() + "speakV1.irf";
                        String destFile = PluginStorage.getInstance().getPluginDir() + "speakV1.irf";
                        FileUtils.copyFile(fromFile, destFile);
                    }
                }
                // The temp resources are cleared on every upgrade, whatever oldVer is.
                DisposableResStore.getInstance().clearTemp();
                break;
            }
        }
    }

    /**
     * The name of the process this instance runs in, or an empty string when no match was found;
     * isMainProcess compares it with the package name.
     */
    private static String processName;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Scans at most 3000 running services for one whose component class name equals className
     * exactly; an empty list gives false.
     */
    public static boolean isServiceRunning(String className) {
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> lis = am.getRunningServices(3000);
        if (lis.size() > 0) {
            for (int i = 0; i < lis.size(); i++) {
                if (lis.get(i).service.getClassName().equals(className)) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Returns null when the package name is not found; the exception is only printed, so callers
     * must handle null.
     */
    public static PackageInfo getPackageInfo() {
        PackageManager packageManager = appContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo(appContext.getPackageName(), 16384);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    // 获取当前进程名
    private String findCurrentProcessName(Context context) {
        if (context == null) {
            return "";
        }

        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

    // 获取当前进程名
    public static String getMainProcessName() {
        if (processName == null) {
            return "";
        }
        return processName;
    }

    private void initPlaceholder() {
    }

    /**
     * Compares the version code saved in the "global-info" preferences with the installed one; for
     * example, saved 210 and installed 212 calls onVersionUpgraded(210, 212) and then stores 212,
     * while equal codes do nothing.
     */
    private void checkVersionUpgrade() {
        SharedPreferences sharedPreferences = getSharedPreferences("global-info", 0);
        if (sharedPreferences != null) {
            final int lastVersionCode = sharedPreferences.getInt("last-version-code", 0);
            final PackageInfo packageInfo = getPackageInfo();
            if (packageInfo.versionCode > lastVersionCode) {
                // 有新版本执行相应操作
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // onVersionUpgraded runs before the new code is committed, so if it throws, the
                // stored code stays old and the upgrade steps run again on the next start.
                onVersionUpgraded(lastVersionCode, packageInfo.versionCode);
                editor.putInt("last-version-code", packageInfo.versionCode);
                editor.commit();
            }
        }
    }

    /**
     * True only when the recorded process name equals the package name. An empty name, before
     * onCreate or when the pid was not found, gives false, and any Throwable from the comparison
     * gives true.
     */
    public static boolean isMainProcess() {
        try {
            if (TextUtils.isEmpty(processName)) {
                return false;
            } else {
                return appContext.getPackageName().equals(processName);
            }
        } catch (Throwable e) {
            return true;
        }
    }

}
