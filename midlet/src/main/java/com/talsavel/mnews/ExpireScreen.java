/*
 * Lets the user pick a subscription and send its renewal SMS. loadRecipients reads
 * SubscriptionStore. With one subscription it builds the message text and enters state 0; with
 * several it fills a ScrollableList and enters state 1, where a choice arrives through onEvent,
 * builds the message and switches to state 0. In state 0 the select keys start a SendSmsThread,
 * which uses the static helpers to set the sending flag and show an Alert; its back command
 * returns to the saved displayable. The rotation and bar-toggle keys resize the menu and text, and
 * leaving calls owner.onEvent with event 1.
 */
package com.talsavel.mnews;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Painter;
import com.talsavel.framework.ScrollableList;
import com.talsavel.framework.Resources;
import com.talsavel.framework.SelectionListener;
import unnamed.Subscription;
import unnamed.SubscriptionStore;

/** A screen that is shown after the user's subscription has expired. */
public final class ExpireScreen extends BaseScreen implements SelectionListener,
		CommandListener {
	/**
	 * -1 until loadRecipients picks a state; in that state paint draws only the header and footer.
	 */
	private int state = -1;
	private String message;
	private Vector textLines;
	private ScrollableList menu;

	private SelectionListener owner;
	private Alert alert;
	/**
	 * Added to every alert; commandAction matches it by identity.
	 */
	private Command backCommand = new Command("Quay lai",
			Command.CANCEL, 1);
	/**
	 * Displayable that the alert's back command restores.
	 */
	private Displayable returnScreen;
	private Thread sendThread;
	/**
	 * Set by SendSmsThread; while true, paint shows only the text lines and the select keys are
	 * ignored.
	 */
	private boolean sending;

	private Subscription selectedRecipient;

	/** Create an expire screen. */
	public ExpireScreen(Assets p, SelectionListener owner) {
		super(p);
		this.owner = owner;
		// Rotations 1 and 3 swap width and height
		if (GameLoop.getInstance().rotation == 0 || GameLoop.getInstance().rotation == 2) {
			setSize(((Displayable) GameLoop.getInstance().getCanvas()).getWidth(),
					((Displayable) GameLoop.getInstance().getCanvas()).getHeight());
		} else if (GameLoop.getInstance().rotation == 1 || GameLoop.getInstance().rotation == 3) {
			setSize(((Displayable) GameLoop.getInstance().getCanvas()).getHeight(),
					((Displayable) GameLoop.getInstance().getCanvas()).getWidth());
		}
		System.out.println(getWidth() + " - " + getHeight());
	}

	public void paint(Painter g) {
		g.setClip(0, 0, getWidth(), getHeight());
		// While sending, the header and footer are not drawn.
		if (sending) {
			paintItems(g, textLines);
			return;
		}
		switch (state) {
		case 0:
			paintItems(g, textLines);
			break;
		case 1:
			menu.paint(g, 0);
			break;
		}
		paintHeader(g, 0);
		paintFooter(g, 0);
	}

	public void onKey(int keyCode) {
		System.out.println("ExpireScreen.onKey: " + keyCode);
		// Screen rotated
		if (keyCode == -1048576) {
			// The rotation is updated first so that the checks below see the new orientation.
			GameLoop.getInstance().rotateScreen();
			if (GameLoop.getInstance().rotation == 0 || GameLoop.getInstance().rotation == 2) {
				setSize(((Displayable) GameLoop.getInstance().getCanvas()).getWidth(),
						((Displayable) GameLoop.getInstance().getCanvas()).getHeight());
			} else if (GameLoop.getInstance().rotation == 1 || GameLoop.getInstance().rotation == 3) {
				setSize(((Displayable) GameLoop.getInstance().getCanvas()).getHeight(),
						((Displayable) GameLoop.getInstance().getCanvas()).getWidth());
			}
			// Fit the menu to the rotated size, leaving Layout.barHeight at the top and bottom when
			// the bars are shown.
			if (drawEnabled) {
				if (menu != null) {
					menu.setBounds(0, Layout.barHeight, getWidth(),
							getHeight() - Layout.barHeight - Layout.barHeight);
				}
			} else {
				if (menu != null) {
					menu.setBounds(0, 0, getWidth(), getHeight());
				}
			}

			System.out.println("FLip: " + getWidth() + " " + state);
			// Only the message text is wrapped again; the menu was refitted above. The wrap width
			// is the screen width minus 10.
			if (state == 0) {
				textLines = wrapText(
						message, assets.menuFont, assets.contentFont, getWidth() - 10);
			}
			return;
		}

		// Title and softkey bars toggled
		if (keyCode == -2097152) {
			drawEnabled = !drawEnabled;
			if (drawEnabled) {
				if (menu != null) {
					menu.setBounds(0, Layout.barHeight, getWidth(),
							getHeight() - Layout.barHeight - Layout.barHeight);
				}
			} else {
				if (menu != null) {
					menu.setBounds(0, 0, getWidth(), getHeight());
				}
			}
			return;
		}

		switch (state) {
		case 0:
			// Back returns to the recipient menu when there is one (several subscriptions);
			// otherwise the owner gets event 1.
			if (keyCode == -64) {
				if (menu != null) {
					setState(1);
				} else {
					owner.onEvent(1, -1, this);
				}
				return;
			} else if (keyCode != -32 && keyCode != -16
					&& keyCode != -4194304) {
				// Only -32, -16 and -4194304 go on to send; other keys are ignored.
				return;
			}
			// Proceed
			if (sending) {
				return;
			}
			String sms;
			String recipient;
			if (selectedRecipient != null) {
				// The message body is the subscription syntax, a space, then the account id, sent
				// to the subscription's number.
				sms = selectedRecipient.getSyntax() + " " + AccountStore.getInstance().getAccountId();
				recipient = selectedRecipient.getNumber();
				// The status text replaces the message before the thread starts, so paint shows it
				// while the thread waits.
				textLines = wrapText(
						"\u0110ang g\u1eedi tin...", assets.menuFont,
						assets.contentFont, getWidth() - 10);
				sendThread = new SendSmsThread(this, sms, recipient);
				sendThread.start();
			}
			break;

		case 1:
			// In the menu, back notifies the owner, -32 is passed on as -16, and any other key
			// goes to the menu.
			if (keyCode == -64) {
				owner.onEvent(1, -1, this);
				return;
			} else if (keyCode == -32) {
				menu.handleKey(-16);
				return;
			}
			menu.handleKey(keyCode);
			break;
		}
	}

	public void onPointerPressed(int x, int y) {
		super.onPointerPressed(x, y);
	}

	public void onPointerReleased(int x, int y) {
		super.onPointerReleased(x, y);
	}

	public void onSizeChanged(int width, int height) {
		super.onSizeChanged(width, height);
	}

	/**
	 * Both states get the same title and buttons; state 1 also fits the menu between the bars, so
	 * the menu must exist first.
	 */
	private void setState(int s) {
		switch (s) {
		case 0:
			setTitle(Resources
					.getString("TITLE_EXTEND"));
			setButtons(Resources
					.getString("SFK_SELECT"),
					Resources.getString("SFK_BACK"));
			break;
		case 1:
			if (drawEnabled) {
				menu.setBounds(0, Layout.barHeight, getWidth(),
						getHeight() - Layout.barHeight - Layout.barHeight);
			} else {
				menu.setBounds(0, 0, getWidth(), getHeight());
			}
			setTitle(Resources
					.getString("TITLE_EXTEND"));
			setButtons(Resources
					.getString("SFK_SELECT"),
					Resources.getString("SFK_BACK"));
			break;
		}
		state = s;
	}

	/** Parse the recipient list. */
	public void loadRecipients() {
		// With no subscriptions, neither branch runs and state stays -1.
		if (SubscriptionStore.getInstance().getSubscriptions().size() == 1) {
			selectedRecipient = (Subscription) SubscriptionStore.getInstance().getSubscriptions()
					.elementAt(0);
			message = Resources
					.getString("EXTEND_1")
					+ selectedRecipient.getNotify()
					+ Resources.getString("EXTEND_2")
					+ selectedRecipient.getPrice()
					+ Resources.getString("EXTEND_3");
			textLines = wrapText(
					message, assets.menuFont, assets.contentFont, getWidth() - 10);
			setState(0);
		} else if (SubscriptionStore.getInstance().getSubscriptions().size() > 1) {
			// Each item is added with its index i, and onEvent looks up the subscription at data1.
			menu = new ScrollableList(this, assets.contentFont,
					assets.titleFont);
			Subscription sms;
			for (int i = 0; i < SubscriptionStore.getInstance().getSubscriptions().size(); i++) {
				sms = (Subscription) SubscriptionStore.getInstance().getSubscriptions()
						.elementAt(i);
				menu.addItem(i, sms.getNotify());
			}
			setState(1);
		}
	}

	/** Command action. */
	public void commandAction(Command c, Displayable pm) {
		if (c == backCommand) {
			Display.getDisplay(GameLoop.getInstance().getMidlet())
					.setCurrent(returnScreen);
		}
	}

	public void onEvent(int event, int data1, Object source) {
		// Only events from the menu are handled.
		if (source == menu) {
			selectedRecipient = (Subscription) SubscriptionStore.getInstance().getSubscriptions()
					.elementAt(data1);
			message = Resources
					.getString("EXTEND_1")
					+ selectedRecipient.getNotify()
					+ Resources.getString("EXTEND_2")
					+ selectedRecipient.getPrice()
					+ Resources.getString("EXTEND_3");
			textLines = wrapText(
					message, assets.menuFont, assets.contentFont, getWidth() - 10);
			setState(0);
		}
	}

	/**
	 * These static helpers let SendSmsThread reach this screen's private fields; setSending
	 * returns the value it was given.
	 */
	static boolean setSending(ExpireScreen screen, boolean value) {
		screen.sending = value;
		return value;
	}

	static void showAlert(ExpireScreen screen, String title, String message, AlertType type,
			Displayable returnScreen) {
		// Each call builds a new Alert with this screen as its command listener, records where
		// back should go, and shows the alert at once.
		screen.alert = new Alert(title, message, null, type);
		screen.alert.addCommand(screen.backCommand);
		screen.alert.setCommandListener(screen);
		screen.returnScreen = returnScreen;
		Display.getDisplay(GameLoop.getInstance().getMidlet()).setCurrent(screen.alert);
	}

	static SelectionListener getOwner(
			ExpireScreen screen) {
		return screen.owner;
	}
}
