package qihoo.cn.transrule;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

import qihoo.cn.localtrans.Logger;
import qihoo.cn.localtrans.UrlTransformer;

/**
 * Asks the rule service for rules newer than manager.version. It saves the raw reply to path when
 * its version is higher or force is nonzero, and loads it into the manager.
 */
class TransRuleUpdater implements Runnable {
	UrlTransformer transformer;
	TransRuleManager manager;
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
					// The reply is written to path + "_bak" and then renamed. A failed write
					// throws before the rename, so the file at path is left as it was.
					File file =new File(path + "_bak");
					FileOutputStream stream=new FileOutputStream(file);
					try {
						stream.write(js.getBytes("UTF-8"));
					} finally {
						stream.close();
					}
					if(file.exists() && !file.renameTo(new File(path))) {
						Logger.info(TransRuleManager.TAG, "save fail:" + curVer);
						return;
					}
					Logger.info(TransRuleManager.TAG, "save succ:" + curVer);
					manager.reload(jo);
				}
			}
		}catch(Exception e){
			Logger.error(TransRuleManager.TAG, "check and update", e);
		}
	}	
}
