package qihoo.cn.catalogtrans;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

import qihoo.cn.localtrans.Logger;
import qihoo.cn.localtrans.UrlTransformer;

/**
 * Uses the same TransRule endpoint and trans_rule_ver parameter as TransRuleUpdater, keyed on this
 * manager's version. The reply is saved to path and loaded when newer or forced.
 */
class CatalogTransUpdater implements Runnable {
	UrlTransformer transformer;
	CatalogTransManager manager;
	String path;
	@Override
	public void run(){
		try {
			final String followUrl = String.format("/app/index.php?m=Api&c=TransRule&trans_rule_ver=%d&eng_ver=%d", manager.version, 1);
			String js = transformer.transform(followUrl);
			JSONObject jo = new JSONObject(js);
			if(jo!=null && jo.has("version")){
				int curVer = jo.optInt("version", 0);
				int force = jo.optInt("force", 0);
				if(curVer > manager.version || force!= 0){
					// The reply is written under "_bak" and then renamed, so a failed write leaves
					// path untouched.
					File file =new File(path + "_bak");
					FileOutputStream stream=new FileOutputStream(file);
					try {
						stream.write(js.getBytes("UTF-8"));
					} finally {
						stream.close();
					}
					if(file.exists() && !file.renameTo(new File(path))) {
						Logger.info(CatalogTransManager.TAG, "save fail:" + curVer);
						return;
					}
					Logger.info(CatalogTransManager.TAG, "save succ:" + curVer);
					manager.reload(jo);
				}
			}
		}catch(Exception e){
			Logger.error(CatalogTransManager.TAG, "check and update", e);
		}
	}	
}
