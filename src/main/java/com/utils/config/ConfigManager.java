/*
 * Registers each config source under its name and keeps them in step with a server through one
 * background POST. startSync launches a task only when the previous one has finished. The task
 * builds a protobuf request that lists the name and current version of each enabled item and posts
 * it. On a zero result code it hands each returned action to the item registered under that
 * action's name, and that item decides whether to apply it. The server URL is read once when the
 * manager is built, so a URL that a later update changes is not picked up by this instance.
 */
package com.utils.config;

import android.os.AsyncTask;

import com.google.protobuf.InvalidProtocolBufferException;
import com.bratalia.net.HttpUtils;
import com.utils.AppUtils;
import com.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import proto.Packet;

public class ConfigManager {
	private static final String tag = ConfigManager.class.getSimpleName();
	private static ConfigManager instance = null;

	public static ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}

		return instance;
	}

	/**
	 * Contract for a synced config: getName is both the registry key and the action name,
	 * getVersion is what the server is told, and applyUpdate receives the server's action for that
	 * name.
	 */
	public static interface ConfigItem {
		String getName();

		int getVersion();

		boolean isEnabled();

		void applyUpdate(Packet.Action a);
	}

	private ConfigSyncTask syncTask;
	private String configUrl;
	private HashMap<String, ConfigItem> configItems;

	private ConfigManager() {
		initConfigs();
	}

	private void initConfigs() {
		// Requesting UrlConfigManager here also runs its constructor, so the cached URL config is
		// loaded before this lookup.
		configUrl = UrlConfigManager.getInstance().getRawUrl("URL_CONFIG_URL");

		configItems = new HashMap<String, ConfigItem>();

		ConfigItem ci = UrlConfigManager.getInstance();

		// Items are keyed by getName, so two items returning the same name would leave only the
		// last one registered.
		if (ci != null)
			configItems.put(ci.getName(), ci);

		ci = BookCategoryConfigManager.getInstance();
		if (ci != null)
			configItems.put(ci.getName(), ci);

		ci = LoadingConfigManager.getInstance();
		if (ci != null)
			configItems.put(ci.getName(), ci);

	}

	public void startSync() {
		// Prevents overlapping syncs; a call while a task is still running does nothing.
		if (AppUtils.isTaskFinished(syncTask)) {
			syncTask = new ConfigSyncTask();
			AppUtils.executeTask(syncTask);
		}
	}

	public List<ConfigItem> getConfigItems() {
		// Returns null rather than an empty list when nothing is registered.
		if (configItems == null || configItems.size() == 0)
			return null;
		else {
			List<ConfigItem> cis = new ArrayList<ConfigItem>();
			for (Map.Entry<String, ConfigItem> ci : configItems.entrySet()) {
				cis.add(ci.getValue());
			}
			return cis;
		}
	}

	private byte[] buildRequest() {
		Packet.ReqPacket.Builder reqP = Packet.ReqPacket.newBuilder();

		// Disabled items are left out of the request, but response actions are still dispatched by
		// name without checking isEnabled.
		for (Map.Entry<String, ConfigItem> e : configItems.entrySet()) {
			ConfigItem ci = e.getValue();
			if (ci != null && ci.isEnabled()) {
				Packet.Action.Builder a = Packet.Action.newBuilder();
				a.setName(ci.getName());
				a.setVersion(ci.getVersion());
				reqP.addActions(a.build());
			}
		}

		return reqP.build().toByteArray();
	}

	private class ConfigSyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] objects) {
			return this.doRequest(objects);
		}

		protected Boolean doRequest(Object... inputs) {
			byte[] reqD = buildRequest();
			boolean status = false;
			try {
				// Times out after 3000 ms; any network or parse failure lands in a catch below,
				// and status stays false.
				byte[] data = HttpUtils.postBytes(configUrl, reqD, 3000);
				Packet.ResPacket resP = Packet.ResPacket.parseFrom(data);
				if (resP.getRescode() == 0) {
					status = true;
					// 处理更新请求
					for (Packet.Action a : resP.getResActionsList()) {
						// Actions that name no registered item are skipped.
						ConfigItem ci = configItems.get(a.getName());
						if (ci != null) {
							Logger.debug(tag, "update:" + a.getName() + " to:" + a.getVersion());
							ci.applyUpdate(a);
						}
					}
					status = true;
				}
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return status;
		}
	}
}
