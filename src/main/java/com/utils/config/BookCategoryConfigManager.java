/*
 * Keeps the book category config as a parsed protobuf message, read from a local config file when
 * the single instance is first requested and replaced by the server sync through applyUpdate. The
 * file is created first if it does not exist, and each accepted update is written back, so the
 * next start loads the newest version.
 */
package com.utils.config;

import com.google.protobuf.InvalidProtocolBufferException;
import com.utils.storage.FileUtils;

import proto.Packet;
import proto.ReaderConfig;

public class BookCategoryConfigManager implements ConfigManager.ConfigItem {
	private static BookCategoryConfigManager instance = null;

	public static BookCategoryConfigManager getInstance() {
		if (instance == null) {
			instance = new BookCategoryConfigManager();
		}

		return instance;
	}

	private ReaderConfig.BookCategoryConfig config = null;

	private BookCategoryConfigManager() {
		loadConfig();
	}

	private void loadConfig() {
		if (!FileUtils.exists("bc.config", "config")) {
			FileUtils.createFile("bc.config", "config");
		}
		byte[] raw = FileUtils.readBytes("bc.config", "config");
		try {
			config = ReaderConfig.BookCategoryConfig.parseFrom(raw);
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
	}

	public ReaderConfig.BookCategoryConfig getConfig() {
		return config;
	}

	@Override
	public String getName() {
		return "BookCategoryConfig";
	}

	@Override
	public int getVersion() {
		// Reports 0 while nothing has parsed, so applyUpdate accepts any positive offered version.
		return config == null ? 0 : config.getConfigversion();
	}

	@Override
	public void applyUpdate(Packet.Action a) {
		try {
			if ("BookCategoryConfig".equals(a.getName())) {
				// Only a strictly newer version is taken; an equal or lower one is ignored.
				if (a.getVersion() > getVersion()) {
					config = ReaderConfig.BookCategoryConfig.parseFrom(a.getData());
					// The write happens only after parsing succeeds, so a malformed payload jumps
					// to the catch and leaves both the file and the current config unchanged.
					FileUtils.writeBytes("bc.config", "config", config.toByteArray());
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
