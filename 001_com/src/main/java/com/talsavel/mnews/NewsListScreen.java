package com.talsavel.mnews;

import java.util.Hashtable;
import java.util.Vector;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.GfxContext;
import com.talsavel.framework.ListView;
import com.talsavel.framework.Resources;
import com.talsavel.framework.SelectionListener;
import com.talsavel.framework.WrappedTextView;
import unnamed.Catalog;
import unnamed.CatalogStore;

public final class NewsListScreen extends BaseScreen implements SelectionListener {

    private CatalogStore newsStore = CatalogStore.getInstance();
	
	ListView list;
	    
    private int viewState;
    private int pageMode = 0;
    
    private int selectedIndex = -1;
    
    private ProgressListener loader;

	private Catalog selected;
	
	private Catalog pendingItem = null;
	private Vector items = new Vector(10);
	private boolean listReady = false;
	private ExpireScreen mSubMenu = null;
	private WrappedTextView mTextView;
	private boolean extendShown = false;
	private String title;
	private int touchOriginX;
	private int touchOriginY;
	
	public NewsListScreen(AppContext app) {
        super(app);
    }
	
	public final void showScreen() {
	    loader = null;
	    dirtyFrames = 5;
	    viewState = 2;
	    if(list != null)
			if (showBars)
				list.setBounds(0, Dimens.margin, getWidth(), getHeight()
						- Dimens.margin - Dimens.margin);
			else
				list.setBounds(0, 0, getWidth(), getHeight());
	}
	
	public final void onHide() {
	}

	public final void pauseLoad() {
		if (list != null)
			list.commitTypedDigits();
		if (loader != null)
			loader.pause();
	}

	public final void paint(GfxContext context, int yOffset) {
		context.setClip(yOffset, 0, getWidth(), getHeight());

		paintBackdrop(context,yOffset);

		list.paint(context,yOffset);
		paintOverlay(context,yOffset);
	}

	public final void paint(GfxContext context) {
		if (slideOffset != 0) {
			super.paintTransition(context);
		} else {
			context.setClip(0, 0, getWidth(), getHeight());
			if (viewState == 3 || viewState == 4 || pageMode == 8 || pageMode == 7 || pageMode == 6) {
				context.setClip(0, 0, getWidth(), getHeight());
				context.setColor(0xffffff);
				context.fillRect(0, 0, getWidth(), getHeight());

				paintBackdrop(context,0);
				context.setColor(0x000000);
				mTextView.paint(context, 0);
				paintOverlay(context,0);
			} else if (viewState == 2) {
				context.setColor(0xffffff);
				context.fillRect(0, 0, getWidth(), getHeight());
				paintBackdrop(context,0);
				list.paint(context,0);
				paintOverlay(context,0);
				if (loader != null) {
					dimBackground(context);
					loader.paint(context);
				}
				if (mSubMenu != null) {
					dimBackground(context);
					mSubMenu.paint(context);
				}
			}

			dirtyFrames
					-= 1;
		}
	}

	public final void onKey(int key) {
		if (slideOffset != 0)
			return;
		if (loader != null) {
			loader.onKey(key);
			return;
		}
		if (mSubMenu != null) {
			mSubMenu.onKey(key);
			return;
		}
		if (key == -1048576) {
			NewsListScreen screen = this;
			GameLoop.getInstance().rotateScreen();
			if (showBars)
				screen.list.setBounds(0, Dimens.margin, screen.getWidth(), screen.getHeight()
						- Dimens.margin - Dimens.margin);
			else
				screen.list.setBounds(0, 0, screen.getWidth(), screen.getHeight());
			screen.showText(screen.pageMode, screen.title);
			return;
		}
		if (key == -2097152) {
			NewsListScreen screen = this;
			screen.showBars = !screen.showBars;
			if (screen.showBars)
				screen.list.setBounds(0, Dimens.margin, screen.getWidth(), screen.getHeight()
						- Dimens.margin - Dimens.margin);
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
				mSubMenu = new ExpireScreen(app, this);
				mSubMenu.loadRecipients();

				pageMode = 0;

				setTitle(Resources.getString("MENU_TITLE"));
				break;
			case -64:
				if (pageMode == 8)
					GameLoop.getInstance().exitApp();
				setSoftKeys(Resources.getString("SFK_SELECT"),
						Resources.getString("SFK_BACK"));
				if (pageMode == 7) {
					pageMode = 0;
					onKey(-16);
				} else
					pageMode = 0;
				setTitle(Resources.getString("MENU_TITLE"));
				break;
			default:
				mTextView.handleKey(key);
			}
			return;
		}

		if (viewState == 2) {
			if (key == -64) {
				NewsListScreen screen = this;

				BaseScreen.prepareScreen(0);
				navigateTo(0, screen,
						-1);
				return;
			}
			if (key == -32) {
				list.handleKey(-16);
			} else
				list.handleKey(key);

		} else if (viewState == 3 || viewState == 4) {

			if (key == -32) {
				if (!listReady) {
					setViewState(2);
					return;
				} else {
					setSoftKeys(Resources.getString("SFK_SELECT"),
							Resources.getString("SFK_BACK"));
					viewState = 2;
					onKey(-16);
				}
			} else if (key == -64) {
				if (!listReady) {
					NewsListScreen screen = this;

					BaseScreen.prepareScreen(0);
					navigateTo(0, screen,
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

	final private void setViewState(int i) {
		dirtyFrames = 3;
		switch (i) {
		case 2:
			setSoftKeys(Resources.getString("SFK_SELECT"),
					Resources.getString("SFK_BACK"));
			if (selectedIndex == -1)
				selectedIndex = 0;
			if (selectedIndex == 1)
				list.resetScroll();
			break;
		case 4:
		case 3:
			setSoftKeys(Resources.getString("SFK_YES"), Resources.getString("SFK_NO"));
			break;
		}
		viewState = i;
	}

	public final void onEvent(int msgId, int event, Object source) {
		dirtyFrames = 3;
		
		if (source == list) {
			if (msgId == 5551 && event >= 0 && event < newsStore.getCatalogs().size()) {
				Catalog catalog = (Catalog) newsStore.getCatalogs().elementAt(event);
				if(catalog.hasNews() && System.currentTimeMillis() - catalog.lastLoaded < 30*60*1000)//30min	
				{
					NewsListScreen2 p1 = (NewsListScreen2) BaseScreen.getScreen(2);
					
					p1.channelIndex = 0;
					System.out.println("Reset Index: Event");
					p1.catalog  = catalog;
					pendingItem = catalog;
					BaseScreen.prepareScreen(2);
					navigateTo(2, this, 1);
				}
				else if (AppSettings.getInstance().isListLocked()
					&& AppSettings.getInstance().getAccountState() != 0
					&& !(AppSettings.getInstance().getAccountState() == 1 && extendShown)
					&& ((Catalog) newsStore.getCatalogs().elementAt(event)).isPremium())
				{
					if (AppSettings.getInstance().getAccountState() == 2)
					{
						showText(6, AppSettings.getInstance().getAccountMessage());
						setTitle(Resources.getString("TITLE_EXTEND"));
						setSoftKeys(Resources.getString("SFK_SELECT"),
								Resources.getString("SFK_NO"));
						return;
					} else if (AppSettings.getInstance().getAccountState() == 1) {

						showText(7, AppSettings.getInstance().getAccountMessage());
						setTitle(Resources.getString("TITLE_EXTEND"));
						setSoftKeys(Resources.getString("SFK_SELECT"),
								Resources.getString("SFK_NO"));
						extendShown = true;
					} else if (AppSettings.getInstance().getAccountState() == 3) {
						showText(8, AppSettings.getInstance().getAccountMessage());
						setTitle(Resources.getString("TITLE_ERROR"));
						setSoftKeys("", Resources.getString("SFK_EXIT"));
					}
					return;
				}
				else
				{
					
					Catalog target = (Catalog) newsStore.getCatalogs().elementAt(event);
					
					loader = ProgressListener.instance;
					loader.listener = this;
					loader.setMode(1);
					
					Hashtable param = new Hashtable();
					param.put("copy_id", AppSettings.getInstance().getCopyId());
					param.put("token", AppSettings.getInstance().getToken());
					String url = "http://203.0.113.10/bamservice/index.php/data/getnews/" + target.getCatalogId();
					selected = target;
					
					loader.request(url, "POST", true, param);
					pageMode = 2;
					return;
				}
			}
		} else
			if (source == mSubMenu) {
			mSubMenu = null;
			setSoftKeys(Resources.getString("SFK_SELECT"),
					Resources.getString("SFK_BACK"));
			switch (msgId) {
			case 0:
				AppSettings.getInstance().setExpiry("0");
				onKey(-16);
				break;
			}
		}
	}

	public final void showNews(byte[] dt) {
		
		if (list == null) {
			list = new ListView(this, app.textFont, app.listFont);
			list
					.setBounds(0, Dimens.margin, getWidth(), getHeight()
							- Dimens.margin - Dimens.margin);
		}
		newsStore.parseCatalogs(dt);
		pageMode = 0;
		setTitle(Resources.getString("MENU_TITLE"));
		setSoftKeys(Resources.getString("SFK_SELECT"),
				Resources.getString("SFK_BACK"));
		
		list.clearItems();
		Vector catalogs = newsStore.getCatalogs();
		for (int i = 0; i < catalogs.size(); i++) {
			Catalog catalog = (Catalog) catalogs.elementAt(i);
				list.addItem(
						i,
							"" + (i + 1) + ". "
									+ catalog.getCatalogName());
				
		}
		
		listReady = true;
	}

	public final void onLoaded() {
		if(loader==null)
			return;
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
				if(feed!=null&&feed.length>1)
				{
					NewsListScreen2 p1 = (NewsListScreen2) BaseScreen.getScreen(2);
					selected.loadNews(feed);

					p1.catalog  = selected;
					p1.channelIndex = 0;
					System.out.println("Reset Index: download");
					selected.lastLoaded = System.currentTimeMillis();
					pendingItem = selected;
					BaseScreen.prepareScreen(2);
					navigateTo(2, this, 1);
				}else if(feed!=null&&feed.length==1&&feed[0]==50)
				{
					setTitle("Loi");
					setSoftKeys("", "Thoat");
					showText(8, Resources.getString("EPR_INVALID"));
				}else if(feed!=null)
				{
					showText(-1, Resources.getString("MENU_RETRY"));

					setViewState(3);
				}
				loader = null;
			}
		}

		dirtyFrames = 3;
	}

	private void showText(int i, String t) {
		title = t;
		
		items = BaseScreen.wrapText(title, app.boldFont, app.textFont,
				getWidth() - 10);

		pageMode = i;
		if (mTextView == null)
			mTextView = new WrappedTextView(app.textFont, app.boldFont, 0, Dimens.margin + 1, getWidth(),
					getHeight() - 2 * Dimens.margin);
		int h = app.textFont.getHeight() * items.size();
		System.out.println(h);
		if(showBars)
		{
			int start = 0;
			if (h < getHeight() - 2*Dimens.margin)
				start = Dimens.margin + (getHeight() - 2*Dimens.margin - h) / 2;
			else
				start = Dimens.margin;
			mTextView.setBounds(0, start, getWidth(), getHeight()
					- Dimens.margin - Dimens.margin);
		}else
		{
			int start = 0;
			if (h < getHeight())
				start = (getHeight() - h) / 2;
			else
				start = 0;
			mTextView.setBounds(0, start, getWidth(), getHeight());
		}
		mTextView.setText(t);
	}

	public final void setActive(boolean value) {
		if (value && pendingItem != null) {
			pendingItem.releaseNewsIfLowMemory();
			pendingItem = null;
		}
		GameLoop.getInstance().setFrameDelay(50);
	}


	public final void onPause() {
		if (loader != null)
			loader.stop();
		dirtyFrames = 2;
	}

	public final void setOrigin(int x, int y) {
		dirtyFrames = 3;
		touchOriginX = x;
		touchOriginY = y;
	}

	public final void onDragMove(int x, int y) {
	}

	public final void handleDrag(int x, int y) {
		// taps on the bottom bar act as the two soft keys
		if (showBars && y > getHeight() - Dimens.margin) {
			if (x < getWidth() / 2)
				onKey(-32);
			else
				onKey(-64);
			return;
		}
		if (mSubMenu != null) {
			mSubMenu.handleDrag(x, y);
			return;
		}

		dirtyFrames = 3;
		int dx = x - touchOriginX;
		int dy = y - touchOriginY;
		if (Math.abs(dy) < 20)
			list.handlePointer(touchOriginX, touchOriginY);
		else
			list.scrollPage(dy);
	}

}
