/*
 * Shows a numbered list of news catalogs parsed from downloaded bytes. Picking one opens its
 * cached news on screen 2, shows an account message page, or starts a POST download through the
 * shared ArticleLoader. Two fields hold the state: viewState (2 for the list, 3 or 4 for a yes/no
 * prompt) and pageMode (2 while a news download is pending, 6 to 8 for account pages). Input goes
 * first to the loader or the ExpireScreen submenu while either is set. onResponse, reached through
 * the loader's listener, turns the result into a channel switch or a text page, and showNews
 * builds the list that painting and touch handling use.
 */
package com.talsavel.mnews;

import java.util.Hashtable;
import java.util.Vector;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Painter;
import com.talsavel.framework.Resources;
import com.talsavel.framework.ScrollableList;
import com.talsavel.framework.ScrollingTextView;
import com.talsavel.framework.SelectionListener;
import unnamed.AppConfig;
import unnamed.Catalog;
import unnamed.CatalogStore;

public final class NewsListScreen extends BaseScreen implements SelectionListener {

    /**
     * Item ids given to the list are indices into this store's catalog vector, so onEvent can look
     * up the chosen catalog from the event value.
     */
    private CatalogStore newsStore = CatalogStore.getInstance();
	
	ScrollableList list;
	    
    /**
     * 2 shows the list; 3 follows a failed or timed-out download and 4 a cancelled one, both
     * showing the text view with yes/no buttons.
     */
    private int viewState;
    /**
     * showText also stores -1 here for retry and cancel messages, and 0 means no page or download
     * is pending.
     */
    private int pageMode = 0;
    
    /**
     * setViewState turns -1 into 0 on entering the list, and a value of 1 makes it reset the list.
     */
    private int selectedIndex = -1;
    
    private ArticleLoader loader;

	private Catalog selected;
	
	/**
	 * Catalog handed to the channel screen; when focus returns it may drop its news to save
	 * memory.
	 */
	private Catalog pendingItem = null;
	private Vector lines = new Vector(10);
	/**
	 * Decides whether Back on a prompt leaves this screen (no list yet) or returns to the list.
	 */
	private boolean listReady = false;
	private ExpireScreen mSubMenu = null;
	private ScrollingTextView mTextView;
	/**
	 * Once the count-1 message has been shown, later premium picks with a count of 1 go straight
	 * to loading.
	 */
	private boolean extendShown = false;
	/**
	 * Kept so a rotation can rewrap the same text at the new width.
	 */
	private String message;
	/**
	 * Press position, compared on release to tell a tap from a swipe.
	 */
	private int touchOriginX;
	private int touchOriginY;
	
	public NewsListScreen(Assets app) {
        super(app);
    }
	
	public final void onEnter() {
	    loader = null;
	    // Each full paint lowers this count by one.
	    pendingRepaints = 5;
	    viewState = 2;
	    if(list != null) {
			// With bars drawn the list sits between the top and bottom bars; otherwise it fills
			// the screen. onKey and showText apply the same rule.
			if (drawEnabled)
				list.setBounds(0, Layout.barHeight, getWidth(), getHeight()
						- Layout.barHeight - Layout.barHeight);
			else
				list.setBounds(0, 0, getWidth(), getHeight());
			list.resetScrollTimer();
	    }
	}
	
	public final void onExit() {
	}

	public final void update() {
		ArticleLoader loader = this.loader; // the network thread may clear the field meanwhile
		if (list != null)
			list.commitDigits();
		if (loader != null)
			loader.tick();
	}

	public final void paintContent(Painter context, int xOffset) {
		context.setClip(xOffset, 0, getWidth(), getHeight());

		paintHeader(context,xOffset);

		list.paint(context,xOffset);
		paintFooter(context,xOffset);
	}

	public final void paint(Painter context) {
		ArticleLoader loader = this.loader; // other threads may clear these fields meanwhile
		ExpireScreen mSubMenu = this.mSubMenu;
		if (scrollOffset != 0) {
			super.paintScrolling(context);
		} else {
			context.setClip(0, 0, getWidth(), getHeight());
			// Text pages win over the list, so a message page opened while viewState is still 2
			// draws text rather than the list.
			if (viewState == 3 || viewState == 4 || pageMode == 8 || pageMode == 7 || pageMode == 6) {
				context.setClip(0, 0, getWidth(), getHeight());
				context.setColor(0xffffff);
				context.fillRect(0, 0, getWidth(), getHeight());

				paintHeader(context,0);
				context.setColor(0x000000);
				mTextView.drawText(context, 0);
				paintFooter(context,0);
			} else if (viewState == 2) {
				context.setColor(0xffffff);
				context.fillRect(0, 0, getWidth(), getHeight());
				paintHeader(context,0);
				list.paint(context,0);
				paintFooter(context,0);
				// Overlays are drawn over a shadowed list, the loader before the submenu.
				if (loader != null) {
					paintShadow(context);
					loader.paint(context);
				}
				if (mSubMenu != null) {
					paintShadow(context);
					mSubMenu.paint(context);
				}
			}

			pendingRepaints
					-= 1;
		}
	}

	public final void onKey(int key) {
		// Keys are dropped during a slide; an active loader or submenu consumes them before
		// anything else.
		if (scrollOffset != 0)
			return;
		if (loader != null) {
			loader.onAction(key);
			return;
		}
		if (mSubMenu != null) {
			mSubMenu.onKey(key);
			return;
		}
		// Rotation changes the size, so list bounds are recomputed and the current message is
		// rewrapped with its current page mode.
		if (key == -1048576) {
			NewsListScreen screen = this;
			GameLoop.getInstance().rotateScreen();
			if (drawEnabled)
				screen.list.setBounds(0, Layout.barHeight, screen.getWidth(), screen.getHeight()
						- Layout.barHeight - Layout.barHeight);
			else
				screen.list.setBounds(0, 0, screen.getWidth(), screen.getHeight());
			screen.showText(screen.pageMode, screen.message);
			return;
		}
		if (key == -2097152) {
			NewsListScreen screen = this;
			// The flag is static, so this affects every screen.
			BaseScreen.drawEnabled = !BaseScreen.drawEnabled;
			if (BaseScreen.drawEnabled)
				screen.list.setBounds(0, Layout.barHeight, screen.getWidth(), screen.getHeight()
						- Layout.barHeight - Layout.barHeight);
			else
				screen.list.setBounds(0, 0, screen.getWidth(), screen.getHeight());
			return;
		}
		// message pages (modes 6 to 8) take the keys first
		if (pageMode == 8 || pageMode == 7 || pageMode == 6) {
			switch (key) {
			case -4194304:
			case -32:
			case -16:
				// The submenu's result comes back through onEvent with this screen as the source.
				mSubMenu = new ExpireScreen(assets, this);
				mSubMenu.loadRecipients();

				pageMode = 0;

				setTitle(Resources.getString("MENU_TITLE"));
				break;
			case -64:
				// On page 7, Back clears the page and replays -16 on the list, so the same catalog
				// is picked again; extendShown is already true, so a count of 1 no longer stops
				// it.
				if (pageMode == 8)
					GameLoop.getInstance().exitApp();
				setButtons(Resources.getString("SFK_SELECT"),
						Resources.getString("SFK_BACK"));
				if (pageMode == 7) {
					pageMode = 0;
					onKey(-16);
				} else
					pageMode = 0;
				setTitle(Resources.getString("MENU_TITLE"));
				break;
			default:
				mTextView.scroll(key);
			}
			return;
		}

		if (viewState == 2) {
			if (key == -64) {
				BaseScreen.showScreen(0);
				slideTo(0, this,
						-1);
				return;
			}
			if (key == -32) {
				// Both -32 and -16 act as select on the list.
				list.handleKey(-16);
			} else
				list.handleKey(key);

		} else if (viewState == 3 || viewState == 4) {

			if (key == -32) {
				// Yes on a prompt: with a list ready it returns to the list and replays -16 to
				// retry the highlighted catalog.
				if (!listReady) {
					setViewState(2);
					return;
				} else {
					setButtons(Resources.getString("SFK_SELECT"),
							Resources.getString("SFK_BACK"));
					viewState = 2;
					onKey(-16);
				}
			} else if (key == -64) {
				if (!listReady) {
					BaseScreen.showScreen(0);
					slideTo(0, this,
							-1);
				} else {
					setViewState(2);
				}
			} else {
				System.out.println("mTextView.onKeyDown(key);"+key);
				mTextView.handleKey(key);
			}
		}

	}

	/**
	 * Sets the soft-key labels for the target state and refreshes a few frames.
	 */
	final private void setViewState(int newState) {
		pendingRepaints = 3;
		switch (newState) {
		case 2:
			setButtons(Resources.getString("SFK_SELECT"),
					Resources.getString("SFK_BACK"));
			if (selectedIndex == -1)
				selectedIndex = 0;
			if (selectedIndex == 1)
				list.reset();
			break;
		case 4:
		case 3:
			setButtons(Resources.getString("SFK_YES"), Resources.getString("SFK_NO"));
			break;
		}
		viewState = newState;
	}

	public final void onEvent(int msgId, int event, Object source) {
		pendingRepaints = 3;
		
		if (source == list) {
			// Only message 5551 with an in-range index is handled; other list events do nothing.
			if (msgId == 5551 && event >= 0 && event < newsStore.getCatalogs().size()) {
				Catalog catalog = (Catalog) newsStore.getCatalogs().elementAt(event);
				// News loaded under 30 minutes ago (1,800,000 ms) opens without a request; news
				// loaded 10 minutes ago gives 600,000, which passes.
				if(catalog.hasNews() && System.currentTimeMillis() - catalog.lastLoaded < 30*60*1000)//30min	
				{
					ChannelScreen channelScreen = (ChannelScreen) BaseScreen.getScreen(2);
					
					channelScreen.selectedIndex = 0;
					System.out.println("Reset Index: Event");
					channelScreen.catalog  = catalog;
					pendingItem = catalog;
					BaseScreen.showScreen(2);
					slideTo(2, this, 1);
				}
				else if (AccountStore.getInstance().isCanRead()
					&& AccountStore.getInstance().getCount() != 0
					&& !(AccountStore.getInstance().getCount() == 1 && extendShown)
					&& ((Catalog) newsStore.getCatalogs().elementAt(event)).isPremium())
				{
					// Count 2 shows page 6, count 1 shows page 7 once, count 3 shows page 8 with
					// only an exit key; any other nonzero count returns with nothing shown.
					if (AccountStore.getInstance().getCount() == 2)
					{
						showText(6, AccountStore.getInstance().getMessage());
						setTitle(Resources.getString("TITLE_EXTEND"));
						setButtons(Resources.getString("SFK_SELECT"),
								Resources.getString("SFK_NO"));
						return;
					} else if (AccountStore.getInstance().getCount() == 1) {

						showText(7, AccountStore.getInstance().getMessage());
						setTitle(Resources.getString("TITLE_EXTEND"));
						setButtons(Resources.getString("SFK_SELECT"),
								Resources.getString("SFK_NO"));
						extendShown = true;
					} else if (AccountStore.getInstance().getCount() == 3) {
						showText(8, AccountStore.getInstance().getMessage());
						setTitle(Resources.getString("TITLE_ERROR"));
						setButtons("", Resources.getString("SFK_EXIT"));
					}
					return;
				}
				else
				{
					
					Catalog target = (Catalog) newsStore.getCatalogs().elementAt(event);
					
					// The listener link makes the loader call onResponse; pageMode 2 marks the
					// reply as news for selected.
					loader = ArticleLoader.instance;
					loader.listener = this;
					loader.setPageCount(1);
					
					Hashtable param = new Hashtable();
					param.put("copy_id", AccountStore.getInstance().getAccountId());
					param.put("token", AccountStore.getInstance().getToken());
					// The catalog id ends the URL; the account id and token travel as POST
					// parameters.
					String url = "http://" + AppConfig.httpHost + "/bamservice/index.php/data/getnews/" + target.getCatalogId();
					selected = target;
					
					loader.request(url, "POST", true, param);
					pageMode = 2;
					return;
				}
			}
		} else
			if (source == mSubMenu) {
			// Any event from the submenu closes it. msgId 0 sets the count to "0" and replays -16,
			// and a zero count skips the account check so loading starts.
			mSubMenu = null;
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

	/**
	 * Creates the list on first use, parses the bytes into the store and refills the list.
	 */
	public final void showNews(byte[] catalogData) {
		
		if (list == null) {
			list = new ScrollableList(this, assets.contentFont, assets.titleFont);
			list
					.setBounds(0, Layout.barHeight, getWidth(), getHeight()
							- Layout.barHeight - Layout.barHeight);
		}
		newsStore.parseCatalogs(catalogData);
		pageMode = 0;
		setTitle(Resources.getString("MENU_TITLE"));
		setButtons(Resources.getString("SFK_SELECT"),
				Resources.getString("SFK_BACK"));
		
		list.clear();
		Vector catalogs = newsStore.getCatalogs();
		for (int i = 0; i < catalogs.size(); i++) {
			Catalog catalog = (Catalog) catalogs.elementAt(i);
				// Labels count from 1, so the first catalog shows as "1. " plus its name.
				list.addItem(
						i,
							"" + (i + 1) + ". "
									+ catalog.getCatalogName());
				
		}
		
		listReady = true;
	}

	public final void onResponse() {
		if(loader==null)
			return;
		// Failure or timeout leads to state 3, cancellation to state 4, each with a message page
		// at mode -1.
		if (loader.failed || loader.timedOut) {
			loader = null;
			showText(-1, Resources.getString("MENU_RETRY"));

			setViewState(3);
		} else if (loader.cancelled) {
			showText(-1, Resources.getString("MENU_CANCEL"));
			loader = null;
			setViewState(4);
		} else {
			if (pageMode == 2) {

				byte[] feed = loader.getData();
				// More than one byte is treated as news; a single byte equal to 50 shows page 8;
				// any other non-null reply gives the retry prompt. A null reply shows nothing.
				if(feed!=null&&feed.length>1)
				{
					ChannelScreen channelScreen = (ChannelScreen) BaseScreen.getScreen(2);
					selected.loadNews(feed);

					channelScreen.catalog  = selected;
					channelScreen.selectedIndex = 0;
					System.out.println("Reset Index: download");
					selected.lastLoaded = System.currentTimeMillis();
					pendingItem = selected;
					BaseScreen.showScreen(2);
					slideTo(2, this, 1);
				}else if(feed!=null&&feed.length==1&&feed[0]==50)
				{
					setTitle("Loi");
					setButtons("", "Thoat");
					showText(8, Resources.getString("EPR_INVALID"));
				}else if(feed!=null)
				{
					showText(-1, Resources.getString("MENU_RETRY"));

					setViewState(3);
				}
				// In other page modes a successful reply leaves the loader set.
				loader = null;
			}
		}

		pendingRepaints = 3;
	}

	/**
	 * Wraps the text to the screen width less 10 and centres it vertically in the space available.
	 */
	private void showText(int mode, String text) {
		message = text;
		
		lines = BaseScreen.wrapText(message, assets.menuFont, assets.contentFont,
				getWidth() - 10);

		pageMode = mode;
		if (mTextView == null)
			mTextView = new ScrollingTextView(assets.contentFont, assets.menuFont, 0, Layout.barHeight + 1, getWidth(),
					getHeight() - 2 * Layout.barHeight);
		int h = assets.contentFont.textHeight() * lines.size();
		System.out.println(h);
		if(drawEnabled)
		{
			int start = 0;
			if (h < getHeight() - 2*Layout.barHeight)
				start = Layout.barHeight + (getHeight() - 2*Layout.barHeight - h) / 2;
			else
				start = Layout.barHeight;
			mTextView.setBounds(0, start, getWidth(), getHeight()
					- Layout.barHeight - Layout.barHeight);
		}else
		{
			int start = 0;
			if (h < getHeight())
				start = (getHeight() - h) / 2;
			else
				start = 0;
			mTextView.setBounds(0, start, getWidth(), getHeight());
		}
		mTextView.setText(text);
	}

	public final void onFocusChanged(boolean gained) {
		// Regaining focus means the channel screen was left, so the catalog it showed may free its
		// news.
		if (gained && pendingItem != null) {
			pendingItem.releaseNewsIfLowMemory();
			pendingItem = null;
		}
		GameLoop.getInstance().setFrameDelay(50);
	}


	public final void onPause() {
		if (loader != null)
			loader.onPause();
		pendingRepaints = 2;
	}

	public final void onPointerPressed(int x, int y) {
		pendingRepaints = 3;
		touchOriginX = x;
		touchOriginY = y;
		// A press is passed to the list's drag handling at its start point.
		list.handleDrag(touchOriginX, touchOriginY);
	}

	public final void onPointerDragged(int x, int y) {
	}

	public final void onPointerReleased(int x, int y) {
		// taps on the bottom bar act as the two soft keys
		if (drawEnabled && y > getHeight() - Layout.barHeight) {
			// Left half acts as -32, right half as -64.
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
		// the list is hidden under a download or a text page: the tap selects nothing
		if (loader != null || viewState != 2 || pageMode == 8 || pageMode == 7 || pageMode == 6)
			return;

		pendingRepaints = 3;
		int dx = x - touchOriginX;
		int dy = y - touchOriginY;
		// A vertical move under 20 pixels is a tap at the press height; a longer move pages the
		// list by the distance dragged.
		if (Math.abs(dy) < 20)
			list.handlePress(touchOriginY);
		else
			list.pageScroll(dy);
	}

}
