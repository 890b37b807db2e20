/*
 * Fetches the rule file through transformer. When the reply has a newer version or a nonzero
 * "force", it writes the reply to rulePath through a temporary file and reloads the manager from
 * it. All three fields must be set before run is called, and any exception is logged and leaves
 * the loaded rules unchanged.
 */
package qihoo.cn.localtrans;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

class RuleUpdateTask implements Runnable {
    UrlTransformer transformer;
    String rulePath;
    RuleManager manager;

    @Override
    public void run() {
        try {
            String url = "/app/index.php?m=Api&c=TransRule&trans_rule_ver=%d&eng_ver=%d";
            // Fills in the loaded rule version and the engine version as query values.
            url = String.format(url, manager.version, manager.getEngineVersion());
            String ret = transformer.transform(url);
            JSONObject json = new JSONObject(ret);
            if (null == json || !json.has("version")) {
                return;
            }
            int newVer = json.optInt("version", 0);
            int f = json.optInt("force", 0);
            // Saves when the version is newer or "force" is nonzero, then loads the new rules.
            if (newVer > manager.version || f != 0) {
                // 先写临时文件
                String tmpPath = rulePath + "_bak";
                // Writing to rulePath_bak and then renaming stops a half-written file from
                // replacing rulePath; if the rename fails, run returns before reload.
                File tmpFile = new File(tmpPath);
                FileOutputStream w = new FileOutputStream(tmpFile);
                try {
                    w.write(ret.getBytes("UTF-8"));
                } finally {
                    w.close();
                }
                if (tmpFile.exists()) {
                    File targetFile = new File(rulePath);
                    if (!tmpFile.renameTo(targetFile)) {
                        Logger.info(RuleManager.TAG, "save fail:" + newVer);
                        return;
                    }
                }
                Logger.info(RuleManager.TAG, "save succ:" + newVer);
                manager.reload(json);
            }
        } catch (Exception e) {
            Logger.error(RuleManager.TAG, "check and update", e);
        }
    }
}
