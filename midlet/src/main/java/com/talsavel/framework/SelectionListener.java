/*
 * Callback for selection events; ListView passes 5551, the chosen item's command and itself.
 */
package com.talsavel.framework;

public interface SelectionListener {
    public void onEvent(int eventType, int eventId, Object source);
}
