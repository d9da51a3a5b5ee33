/*
 * Lists the articles of a Catalog in a ScrollableList, numbering titles from 1, and opens the
 * chosen one in the detail screen. onEnter rebuilds the list each time and puts the cursor back at
 * selectedIndex. Input first meets rotation and fullscreen handling, then the list, and only keys
 * the list leaves unhandled can lead back to the news screen. When the list reports a selection
 * through onEvent, the catalog, the article and its index are handed to the detail screen before
 * it slides in.
 */
package com.talsavel.mnews;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Painter;
import com.talsavel.framework.Resources;
import com.talsavel.framework.ScrollableList;
import com.talsavel.framework.SelectionListener;

import unnamed.Catalog;
import unnamed.NewsItem;

/**
 * Lists the articles of one channel. catalog must be set before onEnter runs.
 */
public final class ChannelScreen extends BaseScreen implements SelectionListener {

	/**
	 * Set in onEvent to the article that is passed on to the detail screen.
	 */
	private NewsItem selectedArticle = null;

	private ScrollableList menu;
	public int selectedIndex = 0;
	private int topIndex;

	/**
	 * Press position, kept so the release can tell a tap from a drag.
	 */
	private int pointerX, pointerY;

	Catalog catalog;

	public ChannelScreen(Assets host) {
		super(host);
	}

	public final void onEnter() {
		topIndex = 0;

		setButtons(Resources.getString("SFK_READ_NEWS"), Resources
				.getString("SFK_BACK"));

		// The list is built once and reused; later entries only clear and refill it.
		if (menu == null) {
			menu = new ScrollableList(this, BaseScreen.assets.contentFont, BaseScreen.assets.titleFont);
		}

		if (drawEnabled) {
			// Bars take a strip at top and bottom: height 320 with barHeight 30 gives the list y
			// 30 and height 260.
			menu.setBounds(0, Layout.barHeight, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
		} else {
			menu.setBounds(0, 0, getWidth(), getHeight());
		}

		menu.clear();
		int cnt = 0;

		NewsItem cur;
		for (int i = 0; i < catalog.getNews().size(); i++) {
			cur = ((NewsItem) catalog.getNews().elementAt(i));
			// Item ids are catalog indices, which onEvent uses to fetch the article; labels count
			// from 1, so index 0 shows as "1. " followed by its title.
			menu.addItem(i, new StringBuffer().append("").append(i + 1).append(". ")
					.append(cur.title).toString());
		}

		System.out.println("channel screen: " + selectedIndex);

		menu.setCursor(selectedIndex);

		setTitle(catalog.getCatalogName());

		pendingRepaints = 2;
		menu.resetScrollTimer();
	}

	public final void update() {
		menu.commitDigits();
	}

	public final void paintContent(Painter g, int originX) {
		g.setClip(originX, 0, getWidth(), getHeight());
		paintBars(g, originX);
		menu.paint(g, originX);
	}

	public final void paint(Painter g) {
		// While scrollOffset is not 0, only the slide is painted and keys are ignored.
		if (scrollOffset != 0) {
			super.paintScrolling(g);
			return;
		}

		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());

		paintBars(g, 0);

		menu.paint(g, 0);

	}

	public final void onKey(int key) {
		if (scrollOffset != 0) {
			return;
		}

		// flip
		if (key == -1048576) {
			GameLoop.getInstance().rotateScreen();
			if (drawEnabled) {
				menu.setBounds(0, Layout.barHeight, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
			} else {
				menu.setBounds(0, 0, getWidth(), getHeight());
			}
			pendingRepaints = 1;
			return;
		}
		pendingRepaints = 1;

		// toggle between fullscreen mode
		if (key == -2097152) {
			if (drawEnabled = !drawEnabled) {
				menu.setBounds(0, Layout.barHeight, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
			} else {
				menu.setBounds(0, 0, getWidth(), getHeight());
			}
			return;
		}

		// The list gets each key first; only keys it leaves unhandled reach the back and select
		// handling below.
		if (menu.handleKey(key)) {
			return;
		}

		if (key == -256 || key == -64) {
			showScreen(SCR_NEWS);
			slideTo(SCR_NEWS, this, -1);
		} else if (key == -32) {
			menu.handleKey(-16);
		}
		pendingRepaints = 2;
	}

	public final void onPointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		menu.handleDrag(pointerX, pointerY);
	}

	public final void onPointerDragged(int x, int y) {
	}

	public final void onPointerReleased(int x, int y) {
		// a tap on the soft key bar acts as a soft key
		if (drawEnabled && y > getHeight() - Layout.barHeight) {
			if (x < getWidth() / 2) {
				onKey(-32);
			} else {
				onKey(-64);
			}
			return;
		}

		// Vertical movement under 20 px counts as a tap at the press row; more scrolls by dy, e.g.
		// press at 100 and release at 140 scrolls by 40.
		int dx = x - pointerX, dy = y - pointerY;

		if (Math.abs(dy) < 20) {
			menu.handlePress(pointerY);
		} else {
			menu.scrollBy(dy);
		}
	}

	public final void onEvent(int id, int item, Object src) {
		System.out.println(item);
		pendingRepaints = 2;

		if (id == 5551) {
			// Out-of-range indices are ignored, with no screen change.
			if (item < 0 || item >= catalog.getNewsCount()) {
				pendingRepaints = 4;
				return;
			}
			selectedArticle = (NewsItem) catalog.getNews().elementAt(item);

			NewsDetailScreen detail = (NewsDetailScreen) getScreen(5);

			// The detail screen gets the list, the article and its index before showScreen and
			// slideTo.
			detail.articleList = this.catalog;
			detail.article = selectedArticle;
			detail.articleIndex = item;
			showScreen(5);
			slideTo(5, this, 1);
		}
		pendingRepaints = 4;
	}

	public final void onFocusChanged(boolean gained) {
		pendingRepaints = 1;
		GameLoop.getInstance().setFrameDelay(50);
	}

}
