package com.talsavel.mnews;

import javax.microedition.lcdui.AlertType;

import com.talsavel.framework.Application;
import unnamed.SmsSender;

/**
 * Sends one SMS on its own thread and reports the result to the user through an alert.
 */
final class SmsSendThread
    extends Thread {
    private final String phoneNumber;
    private final String message;
    private final NewsMenuScreen owner;

    SmsSendThread(final NewsMenuScreen owner, String phoneNumber,
                  String message) {
        this.owner = owner;
        this.phoneNumber = phoneNumber;
        this.message = message;
    }

    public final void run() {
        try {
            SmsSender.send(phoneNumber, message,
                       -1);
            NewsMenuScreen.showAlertFor(owner, "Thong tin",
                                 "Gui tin nhan thanh cong",
                                 AlertType.INFO,
                                 Application.getInstance().getDisplayable());

            // Only when the owner flags an alert in progress: clear it, switch to state 2 and
            // reload the catalog.
            if (owner.showingAlert) {
                owner.showingAlert = false;
                NewsMenuScreen.clearAlertText(owner, null);
                owner.setState(2);
                NewsMenuScreen.refreshCatalog(owner);
            }
        } catch (Exception e) {
            NewsMenuScreen.showAlertFor(owner, "Thong tin",
                                 "Khong gui duoc tin nhan, vui long thu lai",
                                 AlertType.INFO,
                                 Application.getInstance().getDisplayable());
        }
    }
}
