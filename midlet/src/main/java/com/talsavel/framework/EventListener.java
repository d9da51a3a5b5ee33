package com.talsavel.framework;

/**
 * The event listener interface must be implemented by all event handlers
 * 
 */
public interface EventListener {
	/**
	 * Receives the event type and code, the source widget and the event's data.
	 */
	public void onEvent(int eventType, int eventCode, Object widget, Object eventData);
}
