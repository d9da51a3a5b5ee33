/*
 * Offers subscription extensions from SubscriptionStore and sends the SMS that extends one.
 * loadItems chooses the mode: one subscription goes straight to its info text (TYPE_INFO), while
 * several fill a ScrollableList (TYPE_LIST) whose selection comes back through onEvent and
 * switches to that item's info text. In the info state a confirm key starts an SmsSendThread with
 * the subscription's syntax, the account id and its number; the back key returns to the list if
 * one exists, otherwise reports event 1 to listener. state starts at -1, so until loadItems picks
 * a mode, paint draws only header and footer (or the text rows while sendingSms) and keys other
 * than rotate and fullscreen do nothing.
 */
package com.talsavel.mnews;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Painter;
import com.talsavel.framework.SelectionListener;
import com.talsavel.framework.ScrollableList;
import com.talsavel.framework.Resources;

import unnamed.SubscriptionStore;
import unnamed.Subscription;

public final class ExtendScreen extends BaseScreen implements SelectionListener, CommandListener {

	/**
	 * Receives event 1 on back and is passed to each SmsSendThread.
	 */
	private SelectionListener listener;
	private static final int TYPE_INFO = 0;
	private static final int TYPE_LIST = 1;
	/**
	 * Wrapped rows of content, or of the sending notice while an SMS goes out; paintItems draws
	 * them in the info state.
	 */
	private Vector textLines;
	private String content;
	private ScrollableList menu;

	private Thread sendThread;
	private boolean busy;
	/**
	 * -1 until setState runs; paint and onKey act only on TYPE_INFO and TYPE_LIST.
	 */
	private int state = -1;

	/**
	 * commandAction makes the canvas current again when this command fires.
	 */
	private Command backCommand = new Command("Quay lai", Command.CANCEL, 1);
	private Subscription selectedItem;

	public ExtendScreen(Assets host, SelectionListener listener) {
		super(host);
		this.listener = listener;

		// orientations 1 and 3 swap the canvas width and height
		if (GameLoop.getInstance().rotation == 1 || GameLoop.getInstance().rotation == 3) {
			super.setSize(((Displayable) GameLoop.getInstance().getCanvas()).getHeight(), ((Displayable) GameLoop
					.getInstance().getCanvas()).getWidth());
		} else if (GameLoop.getInstance().rotation == 2 || GameLoop.getInstance().rotation == 0) {
			super.setSize(((Displayable) GameLoop.getInstance().getCanvas()).getWidth(), ((Displayable) GameLoop
					.getInstance().getCanvas()).getHeight());
		}
		System.out.println(getWidth() + " - " + getHeight());
	}

	public final void paint(Painter g) {
		g.setClip(0, 0, getWidth(), getHeight());

		// While sendingSms is set only the text rows are drawn, with no header or footer.
		if (sendingSms) {
			paintItems(g, textLines);
			return;
		}

		switch (state) {
		case TYPE_INFO:
			paintItems(g, textLines);
			break;
		case TYPE_LIST:
			menu.paint(g, 0);
			break;
		}

		paintHeader(g, 0);
		paintFooter(g, 0);
	}

	public final void onKey(int key) {
		System.out.println("ExpireScreen.onKeyDown: " + key);

		// flip
		if (key == -1048576) {
			GameLoop.getInstance().rotateScreen();

			if (GameLoop.getInstance().rotation == 1 || GameLoop.getInstance().rotation == 3) {
				super.setSize(((Displayable) GameLoop.getInstance().getCanvas()).getHeight(), ((Displayable) GameLoop
						.getInstance().getCanvas()).getWidth());
			} else if (GameLoop.getInstance().rotation == 2 || GameLoop.getInstance().rotation == 0) {
				super.setSize(((Displayable) GameLoop.getInstance().getCanvas()).getWidth(), ((Displayable) GameLoop
						.getInstance().getCanvas()).getHeight());
			}

			// menu exists only after loadItems found several subscriptions, hence the null checks.
			if (drawEnabled) {
				if (menu != null)
					menu.setBounds(0, Layout.barHeight, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
			} else {
				if (menu != null)
					menu.setBounds(0, 0, getWidth(), getHeight());
			}
			System.out.println("FLip: " + getWidth() + " " + state);
			// Only the info text depends on the width, so only it is wrapped again; while an SMS
			// goes out, that is the sending notice.
			if (state == TYPE_INFO) {
				textLines = BaseScreen.wrapText(sendingSms ? "Đang gửi tin..." : content, BaseScreen.assets.menuFont, BaseScreen.assets.contentFont,
						getWidth() - 10);
			}
			return;
		} else if (key == -2097152) {
			// toggle fullscreen
			if (drawEnabled = !drawEnabled) {
				if (menu != null)
					menu.setBounds(0, Layout.barHeight, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
			} else {
				if (menu != null)
					menu.setBounds(0, 0, getWidth(), getHeight());
			}
			return;
		}

		switch (state) {
		case TYPE_INFO:
			// With a list (several subscriptions) back returns to it; otherwise the screen is left
			// through the listener.
			if (key == -64) {
				if (menu != null) {
					setState(TYPE_LIST);
					return;
				}
				listener.onEvent(1, -1, this);
				return;

			} else if (key == -32 || key == -16 || key == -4194304) {

				// A confirm while an SMS is going out is ignored.
				if (sendingSms) {
					return;
				}
				// send sms
				if (selectedItem != null) {
					// The message is syntax, a space and the account id: syntax "AB" and account
					// "42" give "AB 42".
					String content = selectedItem.getSyntax() + " " + AccountStore.getInstance().getAccountId();
					String number = selectedItem.getNumber();

					textLines = BaseScreen.wrapText("Đang gửi tin...", BaseScreen.assets.menuFont,
							BaseScreen.assets.contentFont, getWidth() - 10);

					// The thread gets this screen, the text, the number and listener; setBusy and
					// getListener give package code access to busy and listener.
					sendThread = new SmsSendThread(this, content, number, listener);
					sendThread.start();
				}
				return;
			}
			break;

		case TYPE_LIST:
			if (key == -64) {
				listener.onEvent(1, -1, this);
				return;
			} else if (key == -32) {
				// -32 is handed to the list as -16.
				menu.handleKey(-16);
				return;
			} else {
				menu.handleKey(key);
			}
			break;

		default:
			break;
		}
	}

	public final void onPointerPressed(int x, int y) {
		super.onPointerPressed(x, y);
	}

	public final void onPointerReleased(int x, int y) {
		super.onPointerReleased(x, y);
	}

	public final void onPointerDragged(int x, int y) {
		super.onPointerDragged(x, y);
	}

	/**
	 * Both states use the same title and buttons; TYPE_LIST also refits the list, since the bars
	 * may have been toggled since it was built. state is assigned last.
	 */
	private void setState(int state) {

		switch (state) {
		case TYPE_INFO:
			setTitle(Resources.getString("TITLE_EXTEND"));
			setButtons(Resources.getString("SFK_SELECT"), Resources
					.getString("SFK_BACK"));
			break;

		case TYPE_LIST:
			if (drawEnabled) {
				menu.setBounds(0, Layout.barHeight, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
			} else {
				menu.setBounds(0, 0, getWidth(), getHeight());
			}
			setTitle(Resources.getString("TITLE_EXTEND"));
			setButtons(Resources.getString("SFK_SELECT"), Resources
					.getString("SFK_BACK"));
			break;
		}
		this.state = state;
	}

	/**
	 * An empty store changes nothing, leaving state and content as they were. Each multi-item call
	 * builds a new list whose item ids are store indices, which onEvent relies on.
	 */
	public final void loadItems() {
		if (SubscriptionStore.getInstance().getSubscriptions().size() == 1) {
			this.selectedItem = (Subscription) SubscriptionStore.getInstance().getSubscriptions().elementAt(0);
			this.content = Resources.getString("EXTEND_1") + selectedItem.getNotify()
					+ Resources.getString("EXTEND_2") + selectedItem.getPrice()
					+ Resources.getString("EXTEND_3");
			// The wrap width leaves 10 px: a 240 px screen wraps at 230.
			textLines = BaseScreen.wrapText(content, BaseScreen.assets.menuFont, BaseScreen.assets.contentFont,
					getWidth() - 10);

			setState(TYPE_INFO);
		} else if (SubscriptionStore.getInstance().getSubscriptions().size() > 1) {
			// display list of extend
			menu = new ScrollableList(this, BaseScreen.assets.contentFont, BaseScreen.assets.titleFont);
			for (int i = 0; i < SubscriptionStore.getInstance().getSubscriptions().size(); i++) {
				menu.addItem(i, ((Subscription) SubscriptionStore.getInstance().getSubscriptions().elementAt(i)).getNotify());
			}

			setState(TYPE_LIST);
		}
	}

	public final void commandAction(Command comm, Displayable disp) {
		if (comm == backCommand) {
			Display.getDisplay(GameLoop.getInstance().getMidlet()).setCurrent(GameLoop.getInstance().getCanvas());
		} else {
			super.commandAction(comm, disp);
		}
	}

	public final void onEvent(int id, int item, Object src) {
		// Only selections from the list count; item is used as a store index, so the store must
		// still match the list.
		if (src == menu) {
			this.selectedItem = (Subscription) SubscriptionStore.getInstance().getSubscriptions().elementAt(item);
			this.content = Resources.getString("EXTEND_1")
					+ selectedItem.getNotify() + Resources.getString("EXTEND_2")
					+ selectedItem.getPrice() + Resources.getString("EXTEND_3");
			textLines = BaseScreen.wrapText(content,
					BaseScreen.assets.menuFont, BaseScreen.assets.contentFont, getWidth() - 10);

			setState(TYPE_INFO);
		}
	}

	static boolean setBusy(ExtendScreen screen, boolean busy) {
		screen.busy = busy;
		return busy;
	}

	static SelectionListener getListener(ExtendScreen screen) {
		return screen.listener;
	}
}
