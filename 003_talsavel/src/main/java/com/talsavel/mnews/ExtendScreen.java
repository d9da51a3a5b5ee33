package com.talsavel.mnews;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import com.talsavel.framework.Engine;
import com.talsavel.framework.Graphics;
import com.talsavel.framework.ListListener;
import com.talsavel.framework.ScrollableList;
import com.talsavel.framework.Texts;

import unnamed.ExtendConfig;
import unnamed.ExtendOption;

/**
 * Lets the user pick an extension option and send it by SMS. One option goes straight to its info
 * text, several show a list first. State stays -1 until loadItems finds at least one option.
 */
public final class ExtendScreen extends BaseScreen implements ListListener, CommandListener {

	private ListListener listener;
	private static final int TYPE_INFO = 0;
	private static final int TYPE_LIST = 1;
	private Vector textLines;
	private String content;
	private ScrollableList menu;

	private Thread sendThread;
	private boolean busy;
	private int state = -1;

	private Command backCommand = new Command("Quay lai", Command.CANCEL, 1);
	private ExtendOption selectedItem;

	public ExtendScreen(AppHost host, ListListener listener) {
		super(host);
		this.listener = listener;

		// orientations 1 and 3 swap the canvas width and height
		if (Engine.getInstance().orientation == 1 || Engine.getInstance().orientation == 3) {
			super.setSize(((Displayable) Engine.getInstance().getCanvas()).getHeight(), ((Displayable) Engine
					.getInstance().getCanvas()).getWidth());
		} else if (Engine.getInstance().orientation == 2 || Engine.getInstance().orientation == 0) {
			super.setSize(((Displayable) Engine.getInstance().getCanvas()).getWidth(), ((Displayable) Engine
					.getInstance().getCanvas()).getHeight());
		}
		System.out.println(getWidth() + " - " + getHeight());
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());

		// While busy, only the wrapped text is painted, with no header or footer, so the sending
		// notice fills the screen.
		if (busy) {
			paintText(g, textLines);
			return;
		}

		// State -1 draws no body here, only the header and footer.
		switch (state) {
		case TYPE_INFO:
			paintText(g, textLines);
			break;
		case TYPE_LIST:
			menu.paint(g, 0);
			break;
		}

		paintHeader(g, 0);
		paintFooter(g, 0);
	}

	public final void onKeyDown(int key) {
		System.out.println("ExpireScreen.onKeyDown: " + key);

		// flip
		if (key == -1048576) {
			Engine.getInstance().flip();

			if (Engine.getInstance().orientation == 1 || Engine.getInstance().orientation == 3) {
				super.setSize(((Displayable) Engine.getInstance().getCanvas()).getHeight(), ((Displayable) Engine
						.getInstance().getCanvas()).getWidth());
			} else if (Engine.getInstance().orientation == 2 || Engine.getInstance().orientation == 0) {
				super.setSize(((Displayable) Engine.getInstance().getCanvas()).getWidth(), ((Displayable) Engine
						.getInstance().getCanvas()).getHeight());
			}

			if (fullscreen) {
				if (menu != null)
					menu.setBounds(0, Layout.margin, getWidth(), getHeight() - Layout.margin - Layout.margin);
			} else {
				if (menu != null)
					menu.setBounds(0, 0, getWidth(), getHeight());
			}
			System.out.println("FLip: " + getWidth() + " " + state);
			// Only the info text depends on the width, so only it is wrapped again.
			if (state == TYPE_INFO) {
				textLines = BaseScreen.wrapText(content, BaseScreen.style.normal, BaseScreen.style.bold,
						getWidth() - 10);
			}
			return;
		} else if (key == -2097152) {
			// toggle fullscreen
			if (fullscreen = !fullscreen) {
				if (menu != null)
					menu.setBounds(0, Layout.margin, getWidth(), getHeight() - Layout.margin - Layout.margin);
			} else {
				if (menu != null)
					menu.setBounds(0, 0, getWidth(), getHeight());
			}
			return;
		}

		switch (state) {
		case TYPE_INFO:
			// Back from the info text returns to the list when one exists; with a single option it
			// goes straight to the listener with id 1.
			if (key == -64) {
				if (menu != null) {
					setState(TYPE_LIST);
					return;
				}
				listener.onItemSelected(1, -1, this);
				return;

			} else if (key == -32 || key == -16 || key == -4194304) {

				// Further send keys are ignored while busy, so no second send thread starts.
				if (busy) {
					return;
				}
				// send sms
				if (selectedItem != null) {
					// The message body is the option syntax, a space, then the user code.
					String content = selectedItem.getSyntax() + " " + UserInfo.get().getCode();
					String number = selectedItem.getNumber();

					// The text is replaced before the thread starts, so the next paint shows the
					// sending notice.
					textLines = BaseScreen.wrapText("Đang gửi tin...", BaseScreen.style.normal,
							BaseScreen.style.bold, getWidth() - 10);

					sendThread = new SendThread(this, content, number);
					sendThread.start();
				}
				return;
			}
			break;

		case TYPE_LIST:
			if (key == -64) {
				listener.onItemSelected(1, -1, this);
				return;
			} else if (key == -32) {
				// The left soft key in the list is passed on as -16, the list's own select key.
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

	public final void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
	}

	public final void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
	}

	public final void pointerDragged(int x, int y) {
		super.pointerDragged(x, y);
	}

	/**
	 * List bounds are set again on entering the list, so a fullscreen toggle made in the info
	 * state still applies. The state field changes only after setup.
	 */
	private void setState(int state) {

		switch (state) {
		case TYPE_INFO:
			setTitle(Texts.get("TITLE_EXTEND"));
			setSoftKeys(Texts.get("SFK_SELECT"), Texts
					.get("SFK_BACK"));
			break;

		case TYPE_LIST:
			if (fullscreen) {
				menu.setBounds(0, Layout.margin, getWidth(), getHeight() - Layout.margin - Layout.margin);
			} else {
				menu.setBounds(0, 0, getWidth(), getHeight());
			}
			setTitle(Texts.get("TITLE_EXTEND"));
			setSoftKeys(Texts.get("SFK_SELECT"), Texts
					.get("SFK_BACK"));
			break;
		}
		this.state = state;
	}

	public final void loadItems() {
		// Exactly one option skips the list. Zero options leave the state unchanged, and it stays
		// -1 on a first call.
		if (ExtendConfig.getInstance().getOptions().size() == 1) {
			this.selectedItem = (ExtendOption) ExtendConfig.getInstance().getOptions().elementAt(0);
			this.content = Texts.get("EXTEND_1") + selectedItem.getName()
					+ Texts.get("EXTEND_2") + selectedItem.getDetail()
					+ Texts.get("EXTEND_3");
			textLines = BaseScreen.wrapText(content, BaseScreen.style.normal, BaseScreen.style.bold,
					getWidth() - 10);

			setState(TYPE_INFO);
		} else if (ExtendConfig.getInstance().getOptions().size() > 1) {
			// display list of extend
			menu = new ScrollableList(this, BaseScreen.style.bold, BaseScreen.style.small);
			// List item ids are option indexes, which onItemSelected relies on.
			for (int i = 0; i < ExtendConfig.getInstance().getOptions().size(); i++) {
				menu.addItem(i, ((ExtendOption) ExtendConfig.getInstance().getOptions().elementAt(i)).getName());
			}

			setState(TYPE_LIST);
		}
	}

	public final void commandAction(Command comm, Displayable disp) {
		if (comm == backCommand) {
			Display.getDisplay(Engine.getInstance().getMidlet()).setCurrent(null);
		}
	}

	public final void onItemSelected(int id, int item, Object src) {
		if (src == menu) {
			// Item is used as an index into the options, matching the ids given in loadItems.
			this.selectedItem = (ExtendOption) ExtendConfig.getInstance().getOptions().elementAt(item);
			textLines = BaseScreen.wrapText(Texts.get("EXTEND_1")
					+ selectedItem.getName() + Texts.get("EXTEND_2")
					+ selectedItem.getDetail() + Texts.get("EXTEND_3"),
					BaseScreen.style.normal, BaseScreen.style.bold, getWidth() - 10);

			setState(TYPE_INFO);
		}
	}

	/**
	 * Returns the value just stored.
	 */
	static boolean setBusy(ExtendScreen screen, boolean busy) {
		screen.busy = busy;
		return busy;
	}

	static ListListener getListener(ExtendScreen screen) {
		return screen.listener;
	}
}
