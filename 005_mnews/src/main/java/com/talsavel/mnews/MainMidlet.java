package com.talsavel.mnews;

import com.talsavel.framework.BaseCanvas;
import com.talsavel.framework.xMidlet;

public class MainMidlet extends xMidlet {
	protected final BaseCanvas createCanvas() {
		return new MainCanvas(this);
	}

	public final String getVersion() {
		String ver = getAppProperty("MIDlet-Version");
		if(ver != null) return ver;
		return "1.0.0";
	}
	
	/**
	 * A missing or blank Agent property yields "tth".
	 */
	public final Object getAgent() {
		String agent = getAppProperty("Agent");
		if(agent == null || "".equals(agent.trim())) agent = "tth";
		return agent;
	}
}
