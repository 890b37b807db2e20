package qihoo.cn.http;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

import qihoo.cn.localtrans.Logger;
import qihoo.cn.localtrans.UrlTransformer;

/**
 * Fetches wap rules newer than manager.version and saves the raw reply to path (and loads it) when
 * it is newer or forced. An empty reply stops before JSON parsing.
 */
class WapRuleUpdater implements Runnable {
	UrlTransformer transformer;
	WapRuleManager manager;
	String path;

	@Override
	public void run(){
		try {
			// eng_ver is always sent as 1.
			final String followUrl = String.format("/app/index.php?m=Api&c=WapRule&wap_rule_ver=%d&eng_ver=%d", manager.version, 1);
			String js = transformer.transform(followUrl);    
			if(TextUtils.isEmpty(js)){
				Logger.error(WapRuleManager.TAG, "check and update get data null");
				return;
			}
			JSONObject jo = new JSONObject(js);
			if(jo!=null && jo.has("version")){
				int curVer = jo.optInt("version", 0);
				int force = jo.optInt("force", 0);
				if(curVer > manager.version || force != 0){
					// The reply is written under "_bak" and renamed afterwards, so path changes
					// only after a complete write.
					File file =new File(path + "_bak");
					FileOutputStream stream=new FileOutputStream(file);
					try {
						stream.write(js.getBytes("UTF-8"));
					} finally {
						stream.close();
					}
					if(file.exists() && !file.renameTo(new File(path))) {
						Logger.info(WapRuleManager.TAG, "save fail:" + curVer);
						return;
					}
					Logger.info(WapRuleManager.TAG, "save succ:" + curVer);
					manager.reload(jo);
				}
			}
		}catch(Exception e){
			Logger.error(WapRuleManager.TAG, "check and update", e);
		}
	}	
}
