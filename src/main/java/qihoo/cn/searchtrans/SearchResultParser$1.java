package qihoo.cn.searchtrans;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

import qihoo.cn.localtrans.Logger;
import qihoo.cn.localtrans.UrlTransformer;

/**
 * Fetches rules newer than parser.ruleVersion, saves the raw response to filePath and loads it
 * into the parser.
 */
class SearchResultParser$1 implements Runnable {
    UrlTransformer transformer; // 请求更新的连接
    String filePath;
    SearchResultParser parser;

                    @Override
                    public void run() {
                        try {
                            // The engine version sent here is always 1.
                            String url = String.format("/app/index.php?m=Api&c=SearchRule&trans_rule_ver=%d&eng_ver=%d", parser.ruleVersion, 1);
                            String result = transformer.transform(url);

                            if (TextUtils.isEmpty(result)) {
                                Logger.error(SearchResultParser.TAG, "check and update get data null");
                            }
                            else {
                                // 获得结果，进行判断，如果结果有效，则进行更新
                                JSONObject json = new JSONObject(result);

                                if (json != null && json.has("version")) {
                                    // A missing or non-int version reads as 0. Since ruleVersion
                                    // starts at 0, that never triggers a save.
                                    int version = json.optInt("version", 0);
                                    if (version > parser.ruleVersion) {
                                        // 新版本高于现有版本，则更新
                                        String tempName = filePath + "_bak";
                                        File rule = new File(tempName);

                                        // 将结果写入临时文件
                                        FileOutputStream out = new FileOutputStream(rule);
                                        try {
                                            out.write(result.getBytes("UTF-8"));
                                        } finally {
                                            out.close();
                                        }
                                        // 临时文件存在则重命名，替换原文件
                                        if (rule.exists() && !rule.renameTo(new File(filePath))) {
                                            Logger.info(SearchResultParser.TAG, "save fail:" + version);
                                            return;
                                        }
                                        Logger.info(SearchResultParser.TAG, "save succ:" + version);
                                        parser.loadRules(json);
                                    }
                                }
                            }
                        } catch(Exception e) {
                            // 失败则打印日志
                            Logger.error(SearchResultParser.TAG, "check and update", e);
                        }
                    }
                }
