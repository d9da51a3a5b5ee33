/*
 * Sends the renewal SMS away from the UI thread. It marks the screen as sending, waits ten
 * seconds, then calls SmsSender. On success it shows an info alert and sends event 0 to the owner;
 * on an exception it shows a retry alert. After either outcome it clears the flag.
 */
package com.talsavel.mnews;

import javax.microedition.lcdui.AlertType;

import com.talsavel.framework.GameLoop;
import unnamed.SmsSender;

/**
* Worker thread which sends the subscription message.
*/
final class SendSmsThread extends Thread {
	private final String content;
	private final String phone;
	private final ExpireScreen screen;

	/**
	 * Create a sending thread.
	 */
	SendSmsThread(ExpireScreen screen, String content, String phone) {
		this.screen = screen;
		this.phone = phone;
		this.content = content;
	}

	/**
	 * Execute the thread.
	 */
	public final void run() {
		// Set first so the screen shows only its status text and ignores repeated select keys.
		ExpireScreen.setSending(screen, true);
		yield();
		try {
			sleep(10000L);
		} catch (Exception e) {
		}

		try {
			SmsSender.send(content, phone, -1);

			ExpireScreen.showAlert(screen, "Thong tin",
					"Gui tin nhan thanh cong", AlertType.INFO,
					GameLoop.getInstance().getCanvas());

			// The owner hears of the send only after a successful one.
			ExpireScreen.getOwner(screen).onEvent(0, -1, screen);
		} catch (Exception e) {
			ExpireScreen.showAlert(screen, "Thong tin",
					"Khong gui duoc tin nhan, vui long thu lai", AlertType.INFO,
					GameLoop.getInstance().getCanvas());
		}

		ExpireScreen.setSending(screen, false);
	}
}
