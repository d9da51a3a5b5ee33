package com.talsavel.framework;

final class ListItem {
    String text;
    int command;

    /**
     * The list argument (a ListView or a ScrollableList) is not stored; only command and text are
     * kept.
     */
    public ListItem(Object listView, int command, String text) {
        this.command = command;
        this.text = text;
    }

    public final String toString() {
        return text;
    }
}
