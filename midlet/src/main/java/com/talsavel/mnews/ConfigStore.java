/*
 * Singleton holding the device id and ref id, read by load from the first two records of the
 * tthconfig record store or replaced by parseResponse from a getid XML reply. It also keeps a key,
 * a numeric mode, a status text and two flags set from a type code.
 */
package com.talsavel.mnews;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import unnamed.Utf8Text;
import unnamed.XmlElement;
import unnamed.XmlParser;

public final class ConfigStore {
	private static ConfigStore instance;
	
	private ConfigStore() { }
	
	public static ConfigStore getInstance() {
		if(instance == null) instance = new ConfigStore();
		return instance;
	}
	
	/**
	 * When no store can be read, both ids become empty strings.
	 */
	public final void load() {
		final byte[][] records = readRecords();
		if(records == null) {
			id = "";
			refId = "";
			return;
		}
		id = Utf8Text.decode(records[0]);
		refId = Utf8Text.decode(records[1]);
	}
	
	/**
	 * Record ids in a record store start at 1, so slot i holds record i + 1. The store is opened
	 * without creating it, so a missing store also ends in the catch and yields null.
	 */
	private static byte[][] readRecords() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("tthconfig", false);
			int numRecords = rs.getNumRecords();
			final byte[][] records = new byte[numRecords][];
			for(int i = 0; i < numRecords; i++) {
				records[i] = rs.getRecord(i + 1);
			}
			return records;
		} catch(Exception e) {
			// an unreadable store is discarded
			try {
				RecordStore.deleteRecordStore("tthconfig");
			} catch(Exception e1) { }
		} finally {
            try {
                rs.closeRecordStore();
            } catch(Exception e) { }
        }
		return null;
	}
	
	public final String getId() {
		return id.trim();
	}
	
	public final String getRefId() {
		return refId;
	}
	
	private String id = "";
	private String refId = "";
	
	public final void parseResponse(final byte[] data) throws IOException {
		final String s = Utf8Text.decode(data);
		System.out.println("getID: " + s);
		final XmlElement root = XmlParser.parse(new ByteArrayInputStream(data), "UTF-8");
		// Without a getid element, the earlier id and ref id stay as they were.
		final XmlElement getId = root.getChild("getid");
		if(getId != null) {
			id = getId.getAttribute("id");
			refId = getId.getAttribute("rid");
		}
	}
	
	public final boolean isPrimary() {
		return primary;
	}
	
	public final boolean isSecondary() {
		return secondary;
	}
	
	private boolean primary = false;
	private boolean secondary = false;
	
	public final void setKey(final String key) {
		this.key = key;
	}
	
	/**
	 * A value that does not parse as an integer stores -1.
	 */
	public final void setMode(final String modeStr) {
		int mode = -1;
		try {
			mode = Integer.parseInt(modeStr);
		} catch(Exception ignored) { }
		this.mode = mode;
	}
	
	/**
	 * Codes 1, 2 and 3 only turn flags on; any other code or a non-number leaves both flags as
	 * they were.
	 */
	public final void setType(final String typeStr) {
		try {
			final int type = Integer.parseInt(typeStr);
			if(type == 1) {
				primary = true;
			} else if(type == 2) {
				secondary = true;
			} else if(type == 3) { // (1|2)
				primary = true;
				secondary = true;
			}
		} catch(Exception ignored) { }
	}
	
	public final int getMode() {
		return mode;
	}
	
	public final String getKey() {
		return key;
	}
	
	/**
	 * A null status is stored as "unset".
	 */
	public final void setStatus(final String status) {
		if(null == status) {
			this.status = "unset";
		} else {
			this.status = status;
		}
	}
	public final String getStatus() {
		return status;
	}

	private int mode;
	private String key = null;
	private String status = "";
}
