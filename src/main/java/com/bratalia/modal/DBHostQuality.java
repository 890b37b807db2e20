/*
 * Keeps per-host network statistics in the HostQuality table: a comma-separated window of recent
 * connection results and batched response-time totals. Each recordConnect and add call saves the
 * whole row through the DBBase DAO.
 */
package com.bratalia.modal;

import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bratalia.ReaderApplication;
import com.bratalia.database.DataBaseHelper;
import com.bratalia.net.StringUtils;

@DatabaseTable(tableName = "HostQuality")
public class DBHostQuality extends DBBase {

	public static final float RECENT_CONNECT_DEFAULT_RATIO = 0.51f;
	public static final int RECENT_CONNECT_NUM = 20;

	@DatabaseField(id = true)
	private String host;
	@DatabaseField(defaultValue = "0")
	private int lastCost;
	@DatabaseField(defaultValue = "0")
	private int lastNum;
	@DatabaseField(defaultValue = "0")
	private int recentCost;
	@DatabaseField(defaultValue = "0")
	private int recentNum;
	@DatabaseField(defaultValue = "")
	private String recentConnect;

	public static final String REG = ",";

	private static final int COST_STATIS_NUM = 1000;

	public DBHostQuality() {

	}

	public DBHostQuality(String url) {
		host = url;
	}

	/**
	 * Keeps at most RECENT_CONNECT_NUM results: with 20 already stored, only the last 19 are kept
	 * before appending, so the oldest drops out and the string stays at 20 entries.
	 */
	public void recordConnect(boolean success) {
		String cur = success ? "1" : "0";
		if (TextUtils.isEmpty(recentConnect)) {
			recentConnect = cur;
		} else {
			String[] list = recentConnect.split(REG);
			if (list.length >= RECENT_CONNECT_NUM) {
				String[] newList = new String[RECENT_CONNECT_NUM - 1];
				System.arraycopy(list, list.length - RECENT_CONNECT_NUM + 1, newList, 0, RECENT_CONNECT_NUM - 1);
				recentConnect = StringUtils.join(newList, REG);
			}
			recentConnect = recentConnect + REG + cur;
		}
		super.save();
	}

	/**
	 * With 20 entries of which 15 are "1", returns 0.75; fewer than 20 entries give the default
	 * 0.51.
	 */
	public float getConnectRatio() {
		if (!TextUtils.isEmpty(recentConnect)) {
			String[] list = recentConnect.split(REG);
			// the ratio is only computed once enough recent connects are recorded
			if (list.length >= RECENT_CONNECT_NUM) {
				int total = 0;
				for (String c : list) {
					if (c.equals("1"))
						total++;
				}
				return (float) total * 1.0f / list.length;
			}
		}
		return RECENT_CONNECT_DEFAULT_RATIO;
	}

	/**
	 * Zero times are ignored. Samples are batched by 1000: the 1001st sample moves the current
	 * batch into lastCost and lastNum, then starts a new batch with itself.
	 */
	public void add(int time) {
		if (time == 0)
			return;
		if (recentNum + 1 > COST_STATIS_NUM) {
			lastCost = recentCost;
			lastNum = COST_STATIS_NUM;
			recentCost = 0;
			recentNum = 0;
		}
		recentCost += time;
		recentNum++;
		super.save();
	}

	/**
	 * Integer average, e.g. lastCost 2000 over 1000 and recentCost 300 over 100 gives 2600 / 1200
	 * = 2; with no samples the speed is 0.
	 */
	public int getSpeed() {
		int finalSpeed = 0;
		if (lastNum != 0) {
			// recent costs count twice as much as the previous batch
			finalSpeed = (lastCost + recentCost * 2) / (lastNum + recentNum * 2);
		} else if (recentNum != 0) {
			finalSpeed = recentCost / recentNum;
		}
		return finalSpeed;
	}
	
	@Override
	protected String getTableName() {
		return "HostQuality";
	}

	@Override
	protected RuntimeExceptionDao getDao() {
		return OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getHostQualityDao();

	}

	@Override
	protected String getIdName() {
		return "host";
	}

	@Override
	protected String getIdValue() {
		return host;
	}
}
