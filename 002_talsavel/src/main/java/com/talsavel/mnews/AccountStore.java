package com.talsavel.mnews;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import unnamed.StringUtil;
import unnamed.XmlNode;
import unnamed.XmlParser;

/**
 * Shared holder for the account id and record id kept in the "mtin" record store, plus the access
 * flags, token and profile fields taken from server replies.
 */
public final class AccountStore {
	private String accountId;
	private String recordId;
	private boolean canRead;
	private boolean canWrite;
	private String token;
	private int count;
	private String nickname;
	private String avatarUrl;
	private static AccountStore instance;

	private AccountStore() {
		this.accountId = "";
		this.recordId = "";
		this.canRead = false;
		this.canWrite = false;
		this.token = null;
	}

	public static AccountStore getInstance() {
		if (instance == null)
			instance = new AccountStore();
		return instance;
	}

	/**
	 * Record 1 becomes the account id and record 2 the record id. When the store cannot be read,
	 * only the account id is reset and the record id keeps its previous value.
	 */
	public final void load() {
		byte[][] data = readRecordStore();
		if (data == null) {
			accountId = "";
		} else {
			accountId = StringUtil.decode(data[0]);
			recordId = StringUtil.decode(data[1]);
		}
	}

	public final String getAccountId() {
		return accountId.trim();
	}

	/**
	 * Returns every record in store order, so record id i+1 lands at index i. Returns null if the
	 * store does not exist (it is opened without creating) or reading fails. When opening fails,
	 * store is still null in the finally block, and the resulting exception is swallowed there.
	 */
	private static byte[][] readRecordStore() {
		RecordStore store = null;
		byte[][] records = null;
		try {
			store = RecordStore.openRecordStore("mtin", false);
			records = new byte[store.getNumRecords()][];
			for (int i = 0; i < records.length; i++)
				records[i] = store.getRecord(i + 1);
		} catch (Exception e) {
			// The store is unreadable: try to drop it before it is closed
			records = null;
			try {
				RecordStore.deleteRecordStore("mtin");
			} catch (Exception ee) {
			}
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return records;
	}

	public final String getRecordId() {
		return recordId;
	}

	/**
	 * The ids change only when the reply has a "getid" element. Otherwise the previous values
	 * stay.
	 */
	public final void parseGetId(byte[] data) throws IOException {
		String xml = StringUtil.decode(data);
		System.out.println("getID: [" + xml + "]");
		XmlNode root = XmlParser.parse(new ByteArrayInputStream(data), "UTF-8");
		XmlNode node = root.getChild("getid");
		if (node != null) {
			accountId = node.getAttr("id");
			recordId = node.getAttr("rid");
		}
	}

	public final boolean isCanRead() {
		return canRead;
	}

	public final boolean isCanWrite() {
		return canWrite;
	}

	public final void setToken(String token) {
		this.token = token;
	}

	/**
	 * A null or non-numeric count is stored as -1.
	 */
	public final void setCount(String countStr) {
		int num = -1;
		try {
			num = Integer.parseInt(countStr);
		} catch (Exception e) {
		}
		this.count = num;
	}

	/**
	 * 1 grants read, 2 grants write, 3 grants both. Other values and non-numbers change nothing.
	 * The flags are only ever set here, never cleared.
	 */
	public final void setAccessFlags(String accessStr) {
		try {
			int access = Integer.parseInt(accessStr);
			if (access == 1) {
				canRead = true;
			} else if (access == 2) {
				canWrite = true;
			} else if (access == 3) {
				canRead = true;
				canWrite = true;
			}
		} catch (Exception e) {
		}
	}

	public final int getCount() {
		return count;
	}

	public final String getToken() {
		return token;
	}

	public final void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public final String getNickname() {
		return nickname;
	}

	public final void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public final String getAvatarUrl() {
		return avatarUrl;
	}
}
