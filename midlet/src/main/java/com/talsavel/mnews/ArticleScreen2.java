/*
 * Shows one news item from a feed and, when asked, fetches its full content over HTTP, then hands
 * the result to the detail screen in slot 6. onEnter fills an ArticleView from feed, article and
 * articleIndex, which must already be set by whoever shows this screen, as turnPage does. onKey
 * sends input to the first that applies: an open submenu, an active loader, the account message
 * pages, the retry prompt, or the article view. A request runs through the shared
 * ArticleLoader.instance with this screen as listener, and its outcome lands in onResponse. Slots
 * 4 and 5 both hold this class and take turns when paging, so one can slide in over the other.
 */
package com.talsavel.mnews;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Painter;
import com.talsavel.framework.Resources;
import com.talsavel.framework.ScrollingTextView;
import com.talsavel.framework.SelectionListener;
import unnamed.AppConfig;
import unnamed.Catalog;
import unnamed.NewsItem;
import unnamed.XmlElement;
import unnamed.XmlParser;

public class ArticleScreen2 extends BaseScreen implements SelectionListener {
	Catalog feed;
	NewsItem article;
	int articleIndex;
	ArticleView articleView = null;
	/**
	 * Set by loadArticle and cleared in onResponse; while it is non-null, update ticks it, paint
	 * overlays it and onKey hands it every key.
	 */
	ArticleLoader loader;
	private static int counter = 0;

	/**
	 * Wrapped lines of the current message; only their count is used, to centre the text view
	 * vertically.
	 */
	private Vector lines = new Vector(10);

	private ScrollingTextView mTextView;

	private ExpireScreen mSubMenu;

	/**
	 * Set once the count-1 prompt has been shown, so the next activation with a count of 1 loads
	 * directly instead of prompting again.
	 */
	private boolean extended = false;

	/**
	 * 0 while the retry prompt after a failed load is showing, -1 otherwise.
	 */
	private int retryState = -1;
	/**
	 * Values 6, 7 and 8 mark an account message page; paint, relayout and onKey all test for these
	 * three.
	 */
	private int menuState;
	/**
	 * Kept so relayout can rewrap the same text at the new width.
	 */
	private String message;
	/**
	 * Recorded on press and compared on release to tell a tap from a swipe.
	 */
	private int touchOriginX;
	private int touchOriginY;

	public ArticleScreen2(Assets app) {
		super(app);
	}

	public void onExit() {
	}

	public void onFocusChanged(boolean gained) {
		pendingRepaints = 1;
		GameLoop.getInstance().setFrameDelay(50);
	}

	public void update() {
		if (loader != null)
			loader.tick();
	}

	public void onEnter() {
		if (articleView == null) {
			articleView = new ArticleView(this, assets.contentFont, assets.menuFont);

		}
		if (drawEnabled)
			articleView.setBounds(0, Layout.barHeight, getWidth(), getHeight() - Layout.barHeight
					- Layout.barHeight);
		else
			articleView.setBounds(0, 0, getWidth(), getHeight());

		setTitle(feed.getCatalogName());
		setButtons(Resources.getString("SFK_DETAIL"),
				Resources.getString("SFK_BACK"));
		articleView.setContent(article.title, "" + article.description,
				"(" + article.date + ")");
	}

	public void paintContent(Painter context, int xOffset) {

		paintBars(context, xOffset);
		articleView.paint(context, xOffset);
	}

	/**
	 * Checks run in priority order: slide animation, submenu, nothing pending (only the loader
	 * overlay is drawn), message page, normal article. Only the last path reaches the decrement at
	 * the end.
	 */
	public void paint(Painter context) {
		if (scrollOffset != 0) {
			super.paintScrolling(context);
			paintBars(context, scrollOffset);
			articleView.paint(context, scrollOffset);
			return;
		} else {
			if (mSubMenu != null) {
				mSubMenu.paint(context);
				return;
			} else {
				if (pendingRepaints < 0) {
					if (loader != null) {
						loader.paint(context);
					}
					return;
				}
				paintFill(context, 0, -1);
				if (retryState == 0 || menuState == 8 || menuState == 7 || menuState == 6) {
					context.setClip(0, 0, getWidth(), getHeight());
					context.setColor(0xffffff);
					context.fillRect(0, 0, getWidth(), getHeight());
					paintHeader(context, 0);
					mTextView.drawText(context, 0);
					paintFooter(context, 0);
					return;
				}
				paintBars(context, 0);
				articleView.paint(context, 0);

				// While the view is still scrolling, this increment cancels the decrement below,
				// so the next frame is drawn too.
				if (articleView.isScrolling())
					pendingRepaints++;
				if (loader != null) {
					paintShadow(context);
					loader.paint(context);
				}
			}
		}
		pendingRepaints--;
	}

	/**
	 * Message pages are rewrapped with the stored message so their centring matches the new size.
	 */
	final void relayout() {
		GameLoop.getInstance().rotateScreen();
		if (drawEnabled)
			articleView.setBounds(0, Layout.barHeight, getWidth(), getHeight()
					- Layout.barHeight - Layout.barHeight);
		else
			articleView.setBounds(0, 0, getWidth(), getHeight());
		if (retryState == 0 || menuState == 8 || menuState == 7 || menuState == 6) {
			showText(menuState, message);
		}
	}

	final void toggleFullscreen() {
		drawEnabled = !drawEnabled;
		// With bars shown, the view sits between two bars, e.g. height 320 and bar 30 gives y 30
		// and height 260.
		if (drawEnabled)
			articleView.setBounds(0, Layout.barHeight, getWidth(), getHeight()
					- Layout.barHeight - Layout.barHeight);
		else
			articleView.setBounds(0, 0, getWidth(), getHeight());
	}

	public void onKey(int key) {
		// Keys are ignored while a slide is in progress.
		if (scrollOffset != 0)
			return;
		if (mSubMenu != null) {
			mSubMenu.onKey(key);
			return;
		}

		if (loader != null) {
			loader.onAction(key);
			return;
		}
		if (key == -1048576) {
			relayout();
			pendingRepaints = 1;
			return;
		}
		// Every key that reaches this point schedules one repaint.
		pendingRepaints = 1;
		if (key == -2097152) {
			toggleFullscreen();
			return;
		}
		// message pages (states 6 to 8) take the keys first
		if (menuState == 8 || menuState == 7 || menuState == 6) {
			switch (key) {
			case -4194304:
			case -32:
			case -16:
				// The result from the ExpireScreen submenu comes back through onEvent.
				mSubMenu = new ExpireScreen(assets, this);
				mSubMenu.loadRecipients();

				menuState = 0;

				setTitle(Resources.getString("MENU_TITLE"));
				break;
			case -64:
				if (menuState == 8)
					GameLoop.getInstance().exitApp();
				setButtons(Resources.getString("SFK_SELECT"),
						Resources.getString("SFK_BACK"));
				// Resending -16 with state reset repeats the activation path, where extended is
				// now true, so a count of 1 goes straight to loadArticle.
				if (menuState == 7) {
					menuState = 0;
					onKey(-16);
				}
				menuState = 0;
				setTitle(Resources.getString("MENU_TITLE"));
				break;
			default:
				mTextView.scroll(key);
			}
			return;
		}
		// -32 retries by resending the activation key; -64 dismisses the prompt and restores the
		// article buttons.
		if (retryState == 0) {

			if (key == -32) {
				retryState = -1;
				onKey(-16);
				return;
			} else if (key == -64) {
				retryState = -1;
				setButtons(Resources.getString("SFK_DETAIL"),
						Resources.getString("SFK_BACK"));
			} else {
				mTextView.scroll(key);
			}
			return;
		}
		articleView.handleKey(key);
		// Going back shows the list in slot 2, slides left and restores the list selection to this
		// article.
		if (key == -256 || key == -64) {
			BaseScreen.showScreen(2);
			slideTo(2, this,
					-1);
			((NewsListScreen2) BaseScreen.getScreen(2)).selectedIndex = articleIndex;
		} else if (key == -16 || key == -32) {
			ArticleScreen detailScreen = (ArticleScreen) BaseScreen.getScreen(6);
			// If the detail screen already holds this article, it is shown again without a new
			// request; an empty id stands in when it has none.
			if (article.newsId.equals(detailScreen.article != null ? detailScreen.article.newsId : ""))
			{
				BaseScreen.showScreen(6);
				slideTo(6, this, 1);
				return;
			}
			// The AccountStore count picks the outcome: 2 shows page 6, 1 shows page 7 once, 3
			// shows page 8 with only an exit key, and 0 loads the article.
			if (AccountStore.getInstance().isCanWrite()
					&& AccountStore.getInstance().getCount() != 0
					&& !(AccountStore.getInstance().getCount() == 1 && extended)) {
				if (AccountStore.getInstance().getCount() == 2) {
					showText(6, AccountStore.getInstance().getMessage());
					setTitle(Resources.getString("TITLE_EXTEND"));
					setButtons(Resources.getString("SFK_SELECT"),
							Resources.getString("SFK_NO"));
				} else if (AccountStore.getInstance().getCount() == 1) {

					showText(7, AccountStore.getInstance().getMessage());
					setTitle(Resources.getString("TITLE_EXTEND"));
					setButtons(Resources.getString("SFK_SELECT"),
							Resources.getString("SFK_NO"));
					extended = true;
				} else if (AccountStore.getInstance().getCount() == 3) {
					showText(8, AccountStore.getInstance().getMessage());
					setTitle(Resources.getString("TITLE_ERROR"));
					setButtons("", Resources.getString("SFK_EXIT"));
				}
			} else {
				loadArticle();
			}
		}
		// -8 moves to the next item and -4 to the previous one.
		if (key == -4 || key == -8) {
			turnPage(key == -8);
		}

	}

	private void showText(int menuState, String text) {
		message = text;
		lines = BaseScreen.wrapText(message, assets.menuFont, assets.contentFont, getWidth() - 10);

		this.menuState = menuState;

		if (mTextView == null)
			mTextView = new ScrollingTextView(assets.contentFont, assets.menuFont, 0,
					Layout.barHeight + 1, getWidth(),
					getHeight() - 2 * Layout.barHeight);
		// Centres short text: height 320, bar 30 and 100 pixels of text give start 30 + (260 -
		// 100) / 2 = 110; taller text starts right under the bar.
		int h = assets.contentFont.textHeight() * lines.size();
		System.out.println(h);
		if (drawEnabled) {
			int start = 0;
			if (h < getHeight() - 2 * Layout.barHeight)
				start = Layout.barHeight
						+ (getHeight() - 2 * Layout.barHeight - h) / 2;
			else
				start = Layout.barHeight;
			mTextView.setBounds(0, start, getWidth(), getHeight()
					- Layout.barHeight - Layout.barHeight);
		} else {
			int start = 0;
			if (h < getHeight())
				start = (getHeight() - h) / 2;
			else
				start = 0;
			mTextView.setBounds(0, start, getWidth(), getHeight());
		}
		mTextView.setText(text);
	}

	private void loadArticle() {
		// Any earlier request is cancelled first, and errors from cancelling are ignored.
		if (loader != null)
			try {
				loader.cancel();
			} catch (Exception e) {
			}

		ArticleScreen detailScreen = (ArticleScreen) BaseScreen.getScreen(6);
		// The detail screen's text is cleared before the new request is sent.
		detailScreen.heading = null;
		detailScreen.body = null;
		detailScreen.footer = null;

		System.gc();
		
		this.loader = ArticleLoader.instance;
		this.loader.setPageCount(1);

		this.loader.listener = this;
		String url = "http://" + AppConfig.httpHost + "/bamservice/index.php/data/getcontent/"
			+ article.newsId;
		Hashtable param = new Hashtable();
		// Sent as POST parameters, along with the article's newsId in the path.
		param.put("copy_id", AccountStore.getInstance().getAccountId());
		param.put("token", AccountStore.getInstance().getToken());
		this.loader.request(url, "POST", true, param);
	}

	/**
	 * Only the submenu's events are handled; msgId 0 resets the count to "0" and resends -16,
	 * which then takes the loadArticle branch.
	 */
	public void onEvent(int msgId, int event, Object source) {
		if (source == mSubMenu) {
			this.mSubMenu = null;
			setButtons(Resources.getString("SFK_SELECT"),
					Resources.getString("SFK_BACK"));
			switch (msgId) {
			case 0:
				AccountStore.getInstance().setCount("0");
				onKey(-16);
				break;
			}
		}
	}

	public void onResponse() {
		pendingRepaints = 2;
		retryState = -1;
		// A failure or timeout turns into a yes/no retry prompt; a cancelled request is dropped
		// without a message.
		if (loader.failed || loader.timedOut) {
			loader = null;
			showText(-1, Resources.getString("MENU_RETRY"));

			setButtons(Resources.getString("SFK_YES"),
					Resources.getString("SFK_NO"));
			retryState = 0;
			return;
		} else if (loader.cancelled) {
			loader = null;
			return;
		}

		byte[] dt = loader.getData();

		String detail = "";
		// Any parse error, or a missing content element, leaves detail empty, so the body is the
		// description alone.
		try {
			XmlElement xml = XmlParser.parse(new ByteArrayInputStream(dt), "UTF-8");
			detail = xml.getChild("content").getText();
		} catch (Throwable t) {
		}

		ArticleScreen detailScreen = (ArticleScreen) BaseScreen.getScreen(6);
		detailScreen.feed = feed;
		detailScreen.article = article;
		detailScreen.articleIndex = articleIndex;

		String separator = "";
		// A newline is added only when neither side already has one at the join, e.g. "A" and "B"
		// become "A\nB".
		if (article.description.length() > 0
				&& article.description.charAt(article.description.length() - 1) != '\n'
				&& !detail.startsWith("\n"))
			separator = "\n";
		detailScreen.heading = article.title;
		detailScreen.body = article.description + separator + detail;
		detailScreen.footer = "(" + article.date + ")";

		// Requests image 0 sized to the screen less a 20-pixel margin, e.g. 240 by 320 gives
		// "/0/220/320".
		if (article.imageCount > 0)
			detailScreen.imageUrl = "http://" + AppConfig.httpHost + "/bamservice/index.php/data/getimage/" + article.newsId
			+ "/0/" + (getWidth() - 20) + "/" + getHeight();
		else
			detailScreen.imageUrl = null;

		BaseScreen.showScreen(6);
		slideTo(6, this, 1);

		loader = null;
		System.gc();
	}

	/**
	 * Forwards the pause to any active request and schedules two repaints.
	 */
	public final void onPause() {
		if (loader != null)
			loader.onPause();
		pendingRepaints = 2;
	}

	public final void onSizeChanged(int w, int h) {
		if (articleView != null)
			articleView.setContent(article.title, "" + article.description,
					"(" + article.date + ")");
	}

	public void onPointerPressed(int x, int y) {
		touchOriginX = x;
		touchOriginY = y;
	}

	public void onPointerDragged(int x, int y) {

	}

	/**
	 * The bottom-bar check comes before the submenu, so bar taps work as the two soft keys even
	 * over a submenu.
	 */
	public void onPointerReleased(int x, int y) {
		// taps on the bottom bar act as the two soft keys
		if (drawEnabled && y > getHeight() - Layout.barHeight) {
			if (x < getWidth() / 2)
				onKey(-32);
			else
				onKey(-64);
			return;
		}
		if (mSubMenu != null) {
			mSubMenu.onPointerReleased(x, y);
			return;
		}
		int dx = x - touchOriginX;
		int dy = y - touchOriginY;
		// The larger axis decides the gesture, and moves under 20 pixels count as a tap (-32). For
		// example, press at 100,100 and release at 40,110 gives dx -60, dy 10, which sends -8, the
		// next item. Rightward sends -4, upward -2 and downward -1.
		if (Math.abs(dx) > Math.abs(dy)) {
			if (Math.abs(dx) < 20) {
				onKey(-32);
				return;
			}
			if (dx < 0) {
				onKey(-8);
				return;
			} else if (dx > 0) {
				onKey(-4);
			}
		} else {
			if (Math.abs(dy) < 20) {
				onKey(-32);
				return;
			}
			if (dy < 0) {
				onKey(-2);
				return;
			}
			onKey(-1);
		}

	}

	final void turnPage(boolean right) {
		// Paging stops at either end of the feed's item list.
		if (right && articleIndex == feed.getNews().size() - 1
				|| !right && articleIndex == 0) {
			return;
		}
		NewsItem next;
		if (right)
			next = (NewsItem) feed.getNews().elementAt(++articleIndex);
		else
			next = (NewsItem) feed.getNews().elementAt(--articleIndex);
		System.out.println("Next: " + articleIndex + " " + right);
		ArticleScreen2 detailA = (ArticleScreen2) BaseScreen.getScreen(4);
		ArticleScreen2 detailB = (ArticleScreen2) BaseScreen.getScreen(5);
		int slot;
		ArticleScreen2 target;
		// The target is whichever of slots 4 and 5 this screen is not; it receives feed, item and
		// index before sliding right for next and left for previous.
		if (this == detailA) {
			slot = 5;
			target = detailB;
		} else {
			slot = 4;
			target = detailA;
		}
		BaseScreen.showScreen(slot);
		target.feed = feed;
		target.article = next;
		target.articleIndex = articleIndex;
		slideTo(slot, this, right ? 1 : -1);
	}
}
