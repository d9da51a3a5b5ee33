package com.talsavel.mnews;

import javax.microedition.lcdui.AlertType;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.SelectionListener;
import unnamed.SmsSender;

/**
 * Sends one SMS on its own thread and reports the result to the user through an alert.
 * The owner's sendingSms flag is set while sending; on success the callback, if any, hears
 * onEvent(0, -1, null).
 */
final class SmsSendThread
    extends Thread {
    private final String message;
    private final String phoneNumber;
    private final BaseScreen owner;
    private final SelectionListener callback;

    SmsSendThread(final BaseScreen owner, String message,
                  String phoneNumber, SelectionListener callback) {
        this.owner = owner;
        this.message = message;
        this.phoneNumber = phoneNumber;
        this.callback = callback;
    }

    public final void run() {
        owner.sendingSms = true;
        try {
            if (message == null || message.length() == 0) {
                // Without a text (no SHARE_CLIENT in the string table) the built-in invitation goes.
                SmsSender
                        .send(
                                "Doc tin tuc tren dien thoai di dong voi mNews, tai ve bang dien thoai tai dia chi http://m.news.example",
                                phoneNumber, -1);
            } else {
                SmsSender.send(message, phoneNumber,
                           -1);
            }
            owner.sendingSms = false;
            owner.showAlert("Thong tin",
                                 "Gui tin nhan thanh cong",
                                 AlertType.INFO,
                                 GameLoop.getInstance().getCanvas());

            // Only a request that asked for it hears about the success (e.g. to reload); the
            // flag is already clear, so the owner takes keys again.
            if (callback != null) {
                callback.onEvent(0, -1, null);
            }
        } catch (Exception e) {
            owner.sendingSms = false;
            owner.showAlert("Thong tin",
                                 "Khong gui duoc tin nhan, vui long thu lai",
                                 AlertType.INFO,
                                 GameLoop.getInstance().getCanvas());
        }
    }
}
