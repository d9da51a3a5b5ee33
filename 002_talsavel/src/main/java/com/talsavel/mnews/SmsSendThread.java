package com.talsavel.mnews;

import javax.microedition.lcdui.AlertType;

import com.talsavel.framework.App;
import unnamed.SmsSender;

/**
 * Sends the invitation SMS off the UI thread. Success or any exception is reported as an info
 * alert on the owner screen.
 */
final class SmsSendThread extends Thread {
	private final NewsMenuScreen owner;
	private final String phoneNumber;

	SmsSendThread(NewsMenuScreen owner, String phoneNumber) {
		this.owner = owner;
		this.phoneNumber = phoneNumber;
	}

	public final void run() {
		try {
			SmsSender
					.send(
							"Doc tin tuc tren dien thoai di dong voi mTin, tai ve bang dien thoai tai dia chi http://m.news.example",
							phoneNumber, -1);
			NewsMenuScreen.showAlert(owner, "Thong tin", "Gui tin nhan thanh cong",
					AlertType.INFO, App.getInstance().getDisplay());
		} catch (Exception e) {
			NewsMenuScreen
					.showAlert(owner, "Thong tin",
							"Khong gui duoc tin nhan, vui long thu lai",
							AlertType.INFO, App.getInstance().getDisplay());
		}
	}
}
