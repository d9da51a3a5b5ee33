package com.talsavel.mnews;

import com.talsavel.framework.Engine;
import com.talsavel.framework.Graphics;
import com.talsavel.framework.ListListener;
import com.talsavel.framework.ScrollableList;
import com.talsavel.framework.Texts;

import unnamed.Article;
import unnamed.Channel;

/**
 * Lists the articles of one channel. channels must be set before enter runs.
 */
public final class ChannelScreen extends BaseScreen implements ListListener {

	private Article selectedChannel = null;

	private ScrollableList menu;
	public int selectedIndex = 0;
	private int topIndex;

	private int pointerX, pointerY;

	Channel channels;

	public ChannelScreen(AppHost host) {
		super(host);
	}

	/**
	 * The list is reused and cleared on each entry. Items are numbered from 1 with ids equal to
	 * their index, and the cursor returns to selectedIndex.
	 */
	public final void enter() {
		topIndex = 0;

		setSoftKeys(Texts.get("SFK_READ_NEWS"), Texts
				.get("SFK_BACK"));

		if (menu == null) {
			menu = new ScrollableList(this, BaseScreen.style.bold, BaseScreen.style.small);
		}

		if (fullscreen) {
			menu.setBounds(0, Layout.margin, getWidth(), getHeight() - Layout.margin - Layout.margin);
		} else {
			menu.setBounds(0, 0, getWidth(), getHeight());
		}

		menu.clear();
		int cnt = 0;

		Article cur;
		for (int i = 0; i < channels.getItems().size(); i++) {
			cur = ((Article) channels.getItems().elementAt(i));
			menu.addItem(i, new StringBuffer().append("").append(i + 1).append(". ")
					.append(cur.title).toString());
		}

		System.out.println("channel screen: " + selectedIndex);

		menu.setCursor(selectedIndex);

		setTitle(channels.getTitle());

		nextState = 2;
		menu.resetScrollTimer();
	}

	public final void hide() {
		menu.commitDigits();
	}

	public final void paintMenu(Graphics g, int originX) {
		g.setClip(originX, 0, getWidth(), getHeight());
		paintChrome(g, originX);
		menu.paint(g, originX);
	}

	public final void paint(Graphics g) {
		// While phase is not 0, only the background is painted and keys are ignored.
		if (phase != 0) {
			super.paintBackground(g);
			return;
		}

		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());

		paintChrome(g, 0);

		menu.paint(g, 0);

	}

	public final void onKeyDown(int key) {
		if (phase != 0) {
			return;
		}

		// flip
		if (key == -1048576) {
			Engine.getInstance().flip();
			if (fullscreen) {
				menu.setBounds(0, Layout.margin, getWidth(), getHeight() - Layout.margin - Layout.margin);
			} else {
				menu.setBounds(0, 0, getWidth(), getHeight());
			}
			nextState = 1;
			return;
		}
		nextState = 1;

		// toggle between fullscreen mode
		if (key == -2097152) {
			if (fullscreen = !fullscreen) {
				menu.setBounds(0, Layout.margin, getWidth(), getHeight() - Layout.margin - Layout.margin);
			} else {
				menu.setBounds(0, 0, getWidth(), getHeight());
			}
			return;
		}

		// The list gets the key first; only keys it does not consume reach the soft key handling.
		if (menu.handleKey(key)) {
			return;
		}

		if (key == -256 || key == -64) {
			prepare(7);
			openScreen(7, this, -1);
		} else if (key == -32) {
			// The left soft key is passed on as -16, the list's own select key.
			menu.handleKey(-16);
		}
		nextState = 2;
	}

	public final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		menu.handleDrag(pointerX, pointerY);
	}

	public final void pointerMoved(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
		// a tap on the soft key bar acts as a soft key
		if (fullscreen && y > getHeight() - Layout.margin) {
			if (x < getWidth() / 2) {
				onKeyDown(-32);
			} else {
				onKeyDown(-64);
			}
			return;
		}

		int dx = x - pointerX, dy = y - pointerY;

		// A vertical move under 20 px counts as a tap at the press point; larger moves scroll by
		// dy.
		if (Math.abs(dy) < 20) {
			menu.handlePress(pointerY);
		} else {
			menu.scrollBy(dy);
		}
	}

	public final void onItemSelected(int id, int item, Object src) {
		System.out.println(item);
		nextState = 2;

		if (id == 5551) {
			// Out-of-range items are ignored.
			if (item < 0 || item >= channels.getCount()) {
				nextState = 4;
				return;
			}
			selectedChannel = (Article) channels.getItems().elementAt(item);

			NewsDetailScreen detail = (NewsDetailScreen) getScreen(5);

			// The detail screen gets the list, the article and its index before prepare and
			// openScreen.
			detail.articleList = this.channels;
			detail.article = selectedChannel;
			detail.articleIndex = item;
			prepare(5);
			openScreen(5, this, 1);
		}
		nextState = 4;
	}

	public final void onFocus(boolean gained) {
		nextState = 1;
		Engine.getInstance().setFrameDelay(50);
	}

}
