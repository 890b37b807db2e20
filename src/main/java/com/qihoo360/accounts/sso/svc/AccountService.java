/*
 * Bound Android service that hands out a binder from ServiceGuard and, on each bind, rediscovers
 * peer account services in the background. Discovery queries services for the START_SERVICE
 * action, keeps packages that declare a non-empty VERSION meta-data entry, skips those whose
 * stop-flag file exists, and accepts those whose signature file verifies and grants read
 * capability. The accepted list is published to LocalAccountService.verifiedPackages on the main
 * thread after discovery. ServiceGuard is started in onCreate and stopped in onDestroy.
 */
package com.qihoo360.accounts.sso.svc;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.text.TextUtils;

import com.qihoo360.accounts.BaseAsyncTask;
import com.qihoo360.accounts.base.utils.BinderUtils;
import com.qihoo360.accounts.base.utils.ServiceFileUtils;
import com.qihoo360.accounts.sso.client.SignatureVerifier;
import com.qihoo360.accounts.sso.client.SsoInfo;
import com.qihoo360.accounts.sso.svc.control.ServiceGuard;
import com.qihoo360.accounts.sso.svc.store.LocalAccountService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AccountService extends Service {

    private ServiceGuard binderManager;//账号服务绑定

    /**
     * Not cleared anywhere in this class, so it grows across binds; discoverServices skips
     * packages already in it.
     */
    private List<String> servicePackages = new ArrayList<String>();

    @Override
    public void onCreate() {
        binderManager = new ServiceGuard(this);
        binderManager.start();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        binderManager.stop();
        super.onDestroy();
    }

    /* 服务发现和鉴权逻辑
     *  1. 服务发现：查询声明了 START_SERVICE 的服务
     *  2. 服务验证：校验签名文件
     */
    @Override
    public IBinder onBind(Intent intent) {
        // 独立线程处理，用于服务发现和服务鉴权

        new BaseAsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... paramVarArgs) {
                discoverServices();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if(servicePackages != null && servicePackages.size() > 0) {
                    for(int i = 0; i < servicePackages.size(); i++) {
                    }
                }
                // Assigns this same list object, so packages added by later binds also show up in
                // LocalAccountService.
                LocalAccountService.verifiedPackages = servicePackages;
            }
        }.execute();
        // Returns at once; the binder is handed out without waiting for discovery to finish.
        return binderManager.resolveBinder(intent);
    }

    private void discoverServices() {

        try {

            Intent intent = new Intent("com.qihoo360.accounts.action.START_SERVICE");
            PackageManager pm = getPackageManager();
            // GET_META_DATA fills serviceInfo.metaData, from which checkService reads the VERSION
            // key; any failure here ends discovery silently.
            List<ResolveInfo> queryResult = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
            for (ResolveInfo resolveInfo : queryResult) {
                ServiceInfo si = resolveInfo.serviceInfo;
                if (servicePackages.indexOf(si.packageName) < 0) {
                    checkService(pm, resolveInfo, si.packageName);
                }
            }
        }catch(Throwable e) {

        }
    }

    /**
     * Order: a missing VERSION returns early, then the stop-flag check, then signature
     * verification. If getPackageInfo throws NameNotFoundException, the flag check is skipped and
     * verification still runs.
     */
    public void checkService(PackageManager pm, ResolveInfo info, String packageName) {
        String version = null;
        try {
            version = info.serviceInfo.metaData.getString("com.qihoo360.accounts.service.VERSION");
        }catch(Throwable e) {

        }
        if (!TextUtils.isEmpty(version)) {
            try {
                // 停止标志文件存在时不添加该服务
                BinderUtils.getPackageInfo(pm, packageName, 0);
                File flag = ServiceFileUtils.getStopFlagFile(this, info);
                if(flag != null && flag.exists()) { // 标志文件存在
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {

            } catch(Throwable e) {

            }
            if (verifyService(packageName))
            {
                servicePackages.add(packageName);
            }
        }
    }

    private boolean verifyService(String packageName) {
        // signature读取
        boolean res = false;
        SignatureVerifier sv = new SignatureVerifier(packageName);
        // A true result means readHeader succeeded, so getInfo is non-null here.
        if (sv.verify(this)) {
            SsoInfo info = sv.getInfo();
            if (info.hasReadCapability()) {
                res = true;
            }
        }
        return res;
    }
}
