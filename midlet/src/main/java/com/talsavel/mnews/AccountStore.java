package com.talsavel.mnews;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import unnamed.Utf8Text;
import unnamed.XmlElement;
import unnamed.XmlParser;

/**
 * Shared holder for the account id and record id kept in the "bamoi_config" record store, plus the access
 * flags, token and expiry fields taken from server replies.
 * MainScreen writes the store (record 1 copy id, record 2 rid); the message is the type 4 text.
 */
public final class AccountStore {
	private String accountId;
	private String recordId;
	private boolean canRead;
	private boolean canWrite;
	private String message;
	private int count;
	private String token;
	private String expiry;
	private static AccountStore instance;

	private AccountStore() {
		this.accountId = "";
		this.recordId = "";
		this.canRead = false;
		this.canWrite = false;
		this.message = null;
		this.token = "";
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
			accountId = Utf8Text.decode(data[0]);
			recordId = Utf8Text.decode(data[1]);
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
			store = RecordStore.openRecordStore("bamoi_config", false);
			records = new byte[store.getNumRecords()][];
			for (int i = 0; i < records.length; i++)
				records[i] = store.getRecord(i + 1);
		} catch (Exception e) {
			// The store is unreadable: close it, as an open store cannot be deleted, then drop it
			records = null;
			try {
				if (store != null) {
					store.closeRecordStore();
					store = null;
				}
				RecordStore.deleteRecordStore("bamoi_config");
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
		String xml = Utf8Text.decode(data);
		System.out.println("getID: [" + xml + "]");
		XmlElement root = XmlParser.parse(new ByteArrayInputStream(data), "UTF-8");
		XmlElement node = root.getChild("getid");
		if (node != null) {
			accountId = node.getAttribute("id");
			recordId = node.getAttribute("rid");
		}
	}

	public final boolean isCanRead() {
		return canRead;
	}

	public final boolean isCanWrite() {
		return canWrite;
	}

	/**
	 * The account message (type 4 server message), shown on the extend pages.
	 */
	public final void setMessage(String message) {
		this.message = message;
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

	public final String getMessage() {
		return message;
	}

	/**
	 * The token sent with getcontent; a null token is kept as "unset" so it can go into a
	 * Hashtable of request parameters.
	 */
	public final void setToken(String token) {
		if (token == null) {
			this.token = "unset";
		} else {
			this.token = token;
		}
	}

	public final String getToken() {
		return token;
	}

	public final void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public final String getExpiry() {
		return expiry;
	}
}
