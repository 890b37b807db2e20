/*
 * Builds one HTML diagnostics page and shows it in a single TextView: supported CPU ABIs, API
 * level, device serial, bookshelf count, rule-engine and rule versions, each config item's
 * version, then the recorded network requests. Network-change records and HTTP request records are
 * formatted differently, with colours for network type and status code. URLs and query parameters
 * appear only in debug mode, otherwise just the status code and time are listed.
 */
package com.bratalia.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.bratalia.AppGlobals;
import com.bratalia.R;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.UserManager;
import com.bratalia.modal.CacheJob;
import com.bratalia.modal.Statistic;
import com.bratalia.net.StringUtils;
import com.utils.AppUtils;
import com.utils.TimeUtils;
import com.utils.config.ConfigManager;
import com.utils.config.ReaderSettings;

import java.util.List;

import qihoo.cn.localtrans.RuleManager;
import qihoo.cn.http.WapRuleManager;

public class NetInfoActivity extends BaseActivity {

    /**
     * initMaskView writes the finished page into this view, so it must be bound by the time
     * onCreate calls initMaskView.
     */
    @AutoFind(viewId = R.id.textview_basic)
    TextView infoView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netinfo);
        initMaskView();
    }

    void initMaskView(){
        List<Statistic.NetRequestInfo> requestInfos = Statistic.getInstance().toArray();
        StringBuilder sb = new StringBuilder();
        sb.append("<h6>支持cpu类型:</h6>");
        String[] cpuTypes = AppUtils.getCpuAbis();
        for (String cpuType : cpuTypes){
            // Empty ABI entries are skipped so blank lines do not appear in the list.
            if(StringUtils.isEmpty((CharSequence) cpuType)==false){
                sb.append(cpuType+"<br>");
            }
        }
        // Every formatted line uses ReaderSettings.displayLocale so that %d renders digits the
        // same way on every line.
        sb.append(String.format(ReaderSettings.displayLocale,"<h6>当前apilevel:%d</h6>", AppGlobals.getSdkVersion()));
        sb.append(String.format(ReaderSettings.displayLocale,"<h6>用户uid:%s</h6>", UserManager.getDeviceSn()));
        sb.append(String.format(ReaderSettings.displayLocale, "<h6>当前书架:%d / %d</h6>",
                BookshelfController.getInstance().countByArea(-1),
                ReaderSettings.coverWidth));
        sb.append(String.format(ReaderSettings.displayLocale, "<h6>净化引擎版本:%d</h6>",
                RuleManager.getInstance().getEngineVersion()));
        sb.append(String.format(ReaderSettings.displayLocale, "<h6>净化规则版本:%d</h6>",
                RuleManager.getInstance().getVersion()));
        sb.append(String.format(ReaderSettings.displayLocale, "<h6>PC to WAP版本:%d</h6>",
                WapRuleManager.getInstance().getVersion()));

        List<ConfigManager.ConfigItem> configItemList = ConfigManager.getInstance().getConfigItems();
        if(configItemList!=null) {
            for (ConfigManager.ConfigItem item : configItemList) {
                sb.append(String.format(ReaderSettings.displayLocale, "<h6>%s版本:%d</h6>", item.getName(), item.getVersion()));
            }
        }

        // Records are read from the last index to the first, so they print in reverse of the order
        // Statistic returns them.
        if(requestInfos!=null) {
            sb.append("<h6>最近100条网络请求:</h6>");
            for (int i = requestInfos.size()-1;  i>=0;  i--) {
                Statistic.NetRequestInfo info = requestInfos.get(i);
                // A requestUrl of "NETSTATUS" marks a network change, and statuCode then holds a
                // NetType value: NONE shows red, WIFI green, any other value orange.
                if(info.requestUrl.equals("NETSTATUS")){
                    sb.append("<b>网络状态变更为：</b>");
                    if(info.statuCode==CacheJob.NetType.NONE.getValue()){
                        sb.append("<font color=red>无网络");
                    }else if(info.statuCode==CacheJob.NetType.WIFI.getValue()){
                        sb.append("<font color=green>WIFI");
                    }else{
                        sb.append("<font color=orange>数据网络");
                    }
                    sb.append("</font><br>时间："+ TimeUtils.formatTime(info.time)+"<br><br>");
                }else {
                    int index = info.requestUrl.indexOf("?");
                    String requestUrl = "";
                    String requestParam = "";
                    if(index>0) {
                        requestUrl = info.requestUrl.substring(0, index);
                        requestParam = info.requestUrl.substring(index+1);
                    }else{
                        requestUrl = info.requestUrl;
                    }

                    // Outside debug mode the URL and parameters are hidden, leaving only the
                    // status code and time.
                    if (ReaderSettings.debugMode) {
                        sb.append("<b>请求:" + requestUrl + "</b><br>返回码：");
                    } else {
                        sb.append("<b>请求 </b><br>返回码：");
                    }

                    // Status codes 200 to 299 are shown green and every other code, including 0 or
                    // 304, red.
                    if (info.statuCode >= 200 && info.statuCode < 300) {
                        sb.append("<font color=green>");
                    } else {
                        sb.append("<font color=red>");
                    }

                    sb.append(info.statuCode + "</font>" + " 时间：" + TimeUtils.formatTime(info.time) + "<br>");
                    if(ReaderSettings.debugMode && StringUtils.isEmpty((CharSequence)requestParam)==false) {
                        sb.append("<small>" + requestParam + "</small>");
                    }
                    sb.append("<br><br>");
                }
            }
        }
        // The whole page is parsed as HTML once, after every line is appended.
        infoView.setText(Html.fromHtml(sb.toString()));
    }
}
