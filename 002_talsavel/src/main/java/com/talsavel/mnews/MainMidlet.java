package com.talsavel.mnews;

import com.talsavel.framework.App;
import com.talsavel.framework.xMidlet;

public class MainMidlet extends xMidlet {
	protected final App createDisplay() {
		return new NewsApp(this);
	}

	public final String getVersion() {
		String version = getAppProperty("MIDlet-Version");
		if (version == null)
			version = "1.0.0";
		return version;
	}

	/**
	 * Builds one channel per line from the "Channel-support-1".."Channel-support-N" properties,
	 * where N is "Channel-support-num". Entries that are absent are skipped. A missing or
	 * non-numeric count gives an empty string.
	 */
	public final String getSupportedChannels() {
		StringBuffer channels = new StringBuffer();
		try {
			int capacity = Integer
					.parseInt(getAppProperty("Channel-support-num"));
			for (int i = 0; i < capacity; i++) {
				String channel = getAppProperty("Channel-support-" + (i + 1));
				if (channel != null)
					channels.append(channel).append('\n');
			}
		} catch (Exception e) {
		}
		return channels.toString();
	}

	public final boolean isRotateSupported() {
		// Rotation is on unless the property is exactly "false", so an absent property also means
		// supported.
		if (!"false".equals(getAppProperty("Rotate-Supported")))
			return true;
		else
			return false;
	}
}
