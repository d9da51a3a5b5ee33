package com.talsavel.framework;

final class ListItem {
    String text;
    int command;

    /**
     * The listView argument is not stored; only command and text are kept.
     */
    public ListItem(ListView listView, int command, String text) {
        this.command = command;
        this.text = text;
    }
}
