package com.talsavel.mnews;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import com.talsavel.framework.GfxContext;
import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Resources;
import com.talsavel.framework.SelectionListener;
import com.talsavel.framework.WrappedTextView;
import unnamed.Catalog;
import unnamed.NewsItem;
import unnamed.XmlElement;
import unnamed.XmlParser;

public class ArticleScreen2 extends BaseScreen implements SelectionListener {
	Catalog feed;
	NewsItem article;
	int articleIndex;
	ArticleView mListView = null;
	ProgressListener loader;
	private static int counter = 0;

	private Vector lines = new Vector(10);

	private WrappedTextView mTextView;

	private ExpireScreen mSubMenu;

	private boolean extended = false;

	private int mode = -1;
	private int state;
	private String title;
	private int touchOriginX;
	private int touchOriginY;

	public ArticleScreen2(AppContext app) {
		super(app);
	}

	public void onHide() {
	}

	public void setActive(boolean active) {
		dirtyFrames = 1;
		GameLoop.getInstance().setFrameDelay(50);
	}

	public void pauseLoad() {
		if (loader != null)
			loader.pause();
	}

	public void showScreen() {
		if (mListView == null) {
			mListView = new ArticleView(this, app.textFont, app.boldFont);

		}
		if (showBars)
			mListView.setBounds(0, Dimens.margin, getWidth(), getHeight() - Dimens.margin
					- Dimens.margin);
		else
			mListView.setBounds(0, 0, getWidth(), getHeight());

		setTitle(feed.getCatalogName());
		setSoftKeys(Resources.getString("SFK_DETAIL"),
				Resources.getString("SFK_BACK"));
		mListView.setContent(article.title, "" + article.description,
				"(" + article.date + ")");
	}

	public void paint(GfxContext context, int yOffset) {

		paintHeader(context, yOffset);
		mListView.paint(context, yOffset);
	}

	public void paint(GfxContext context) {
		if (slideOffset != 0) {
			super.paintTransition(context);
			paintHeader(context, slideOffset);
			mListView.paint(context, slideOffset);
			return;
		} else {
			if (mSubMenu != null) {
				mSubMenu.paint(context);
				return;
			} else {
				if (dirtyFrames < 0) {
					if (loader != null) {
						loader.paint(context);
					}
					return;
				}
				paintFrame(context, 0, -1);
				if (mode == 0 || state == 8 || state == 7 || state == 6) {
					context.setClip(0, 0, getWidth(), getHeight());
					context.setColor(0xffffff);
					context.fillRect(0, 0, getWidth(), getHeight());
					paintBackdrop(context, 0);
					mTextView.paint(context, 0);
					paintOverlay(context, 0);
					return;
				}
				paintHeader(context, 0);
				mListView.paint(context, 0);

				if (mListView.isAnimating())
					dirtyFrames++;
				if (loader != null) {
					dimBackground(context);
					loader.paint(context);
				}
			}
		}
		dirtyFrames--;
	}

	final void relayout() {
		GameLoop.getInstance().rotateScreen();
		if (showBars)
			mListView.setBounds(0, Dimens.margin, getWidth(), getHeight()
					- Dimens.margin - Dimens.margin);
		else
			mListView.setBounds(0, 0, getWidth(), getHeight());
		if (mode == 0 || state == 8 || state == 7 || state == 6) {
			showText(state, title);
		}
	}

	final void toggleFullscreen() {
		showBars = !showBars;
		if (showBars)
			mListView.setBounds(0, Dimens.margin, getWidth(), getHeight()
					- Dimens.margin - Dimens.margin);
		else
			mListView.setBounds(0, 0, getWidth(), getHeight());
	}

	public void onKey(int key) {
		if (slideOffset != 0)
			return;
		if (mSubMenu != null) {
			mSubMenu.onKey(key);
			return;
		}

		if (loader != null) {
			loader.onKey(key);
			return;
		}
		if (key == -1048576) {
			relayout();
			dirtyFrames = 1;
			return;
		}
		dirtyFrames = 1;
		if (key == -2097152) {
			toggleFullscreen();
			return;
		}
		// message pages (states 6 to 8) take the keys first
		if (state == 8 || state == 7 || state == 6) {
			switch (key) {
			case -4194304:
			case -32:
			case -16:
				mSubMenu = new ExpireScreen(app, this);
				mSubMenu.loadRecipients();

				state = 0;

				setTitle(Resources.getString("MENU_TITLE"));
				break;
			case -64:
				if (state == 8)
					GameLoop.getInstance().exitApp();
				setSoftKeys(Resources.getString("SFK_SELECT"),
						Resources.getString("SFK_BACK"));
				if (state == 7) {
					state = 0;
					onKey(-16);
				}
				state = 0;
				setTitle(Resources.getString("MENU_TITLE"));
				break;
			default:
				mTextView.handleKey(key);
			}
			return;
		}
		if (mode == 0) {

			if (key == -32) {
				mode = -1;
				onKey(-16);
				return;
			} else if (key == -64) {
				mode = -1;
				setSoftKeys(Resources.getString("SFK_DETAIL"),
						Resources.getString("SFK_BACK"));
			} else {
				mTextView.handleKey(key);
			}
			return;
		}
		mListView.handleKey(key);
		if (key == -256 || key == -64) {
			BaseScreen.prepareScreen(2);
			navigateTo(2, this,
					-1);
			((NewsListScreen2) BaseScreen.getScreen(2)).channelIndex = articleIndex;
		} else if (key == -16 || key == -32) {
			ArticleScreen detailScreen = (ArticleScreen) BaseScreen.getScreen(6);
			if (article.newsId.equals(detailScreen.article != null ? detailScreen.article.newsId : ""))
			{
				BaseScreen.prepareScreen(6);
				navigateTo(6, this, 1);
				return;
			}
			if (AppSettings.getInstance().isDetailLocked()
					&& AppSettings.getInstance().getAccountState() != 0
					&& !(AppSettings.getInstance().getAccountState() == 1 && extended)) {
				if (AppSettings.getInstance().getAccountState() == 2) {
					showText(6, AppSettings.getInstance().getAccountMessage());
					setTitle(Resources.getString("TITLE_EXTEND"));
					setSoftKeys(Resources.getString("SFK_SELECT"),
							Resources.getString("SFK_NO"));
				} else if (AppSettings.getInstance().getAccountState() == 1) {

					showText(7, AppSettings.getInstance().getAccountMessage());
					setTitle(Resources.getString("TITLE_EXTEND"));
					setSoftKeys(Resources.getString("SFK_SELECT"),
							Resources.getString("SFK_NO"));
					extended = true;
				} else if (AppSettings.getInstance().getAccountState() == 3) {
					showText(8, AppSettings.getInstance().getAccountMessage());
					setTitle(Resources.getString("TITLE_ERROR"));
					setSoftKeys("", Resources.getString("SFK_EXIT"));
				}
			} else {
				loadArticle();
			}
		}
		if (key == -4 || key == -8) {
			turnPage(key == -8);
		}

	}

	private void showText(int state, String text) {
		title = text;
		lines = BaseScreen.wrapText(title, app.boldFont, app.textFont, getWidth() - 10);

		this.state = state;

		if (mTextView == null)
			mTextView = new WrappedTextView(app.textFont, app.boldFont, 0,
					Dimens.margin + 1, getWidth(),
					getHeight() - 2 * Dimens.margin);
		int h = app.textFont.getHeight() * lines.size();
		System.out.println(h);
		if (showBars) {
			int start = 0;
			if (h < getHeight() - 2 * Dimens.margin)
				start = Dimens.margin
						+ (getHeight() - 2 * Dimens.margin - h) / 2;
			else
				start = Dimens.margin;
			mTextView.setBounds(0, start, getWidth(), getHeight()
					- Dimens.margin - Dimens.margin);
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
		if (loader != null)
			try {
				loader.cancel();
			} catch (Exception e) {
			}

		ArticleScreen detailScreen = (ArticleScreen) BaseScreen.getScreen(6);
		detailScreen.heading = null;
		detailScreen.body = null;
		detailScreen.footer = null;

		System.gc();
		
		this.loader = ProgressListener.instance;
		this.loader.setMode(1);

		this.loader.listener = this;
		String url = "http://203.0.113.10/bamservice/index.php/data/getcontent/"
			+ article.newsId;
		Hashtable param = new Hashtable();
		param.put("copy_id", AppSettings.getInstance().getCopyId());
		param.put("token", AppSettings.getInstance().getToken());
		this.loader.request(url, "POST", true, param);
	}

	public void onEvent(int msgId, int event, Object source) {
		if (source == mSubMenu) {
			this.mSubMenu = null;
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

	public void onLoaded() {
		dirtyFrames = 2;
		mode = -1;
		if (loader.failed || loader.timedOut) {
			loader = null;
			showText(-1, Resources.getString("MENU_RETRY"));

			setSoftKeys(Resources.getString("SFK_YES"),
					Resources.getString("SFK_NO"));
			mode = 0;
			return;
		} else if (loader.cancelled) {
			loader = null;
			return;
		}

		byte[] dt = loader.getData();

		String detail = "";
		try {
			XmlElement xml = XmlParser.parse(new ByteArrayInputStream(dt), "UTF-8");
			XmlElement content = xml.getChild("content");
			detail = content.getText();
		} catch (Throwable t) {
		}

		ArticleScreen detailScreen = (ArticleScreen) BaseScreen.getScreen(6);
		detailScreen.feed = feed;
		detailScreen.article = article;
		detailScreen.articleIndex = articleIndex;

		String del = "";
		if (article.description.length() > 0
				&& article.description.charAt(article.description.length() - 1) != '\n'
				&& !detail.startsWith("\n"))
			del = "\n";
		detailScreen.heading = article.title;
		detailScreen.body = article.description + del + detail;
		detailScreen.footer = "(" + article.date + ")";

		if (article.index > 0)
			detailScreen.url = "http://203.0.113.10/bamservice/index.php/data/getimage/" + article.newsId
			+ "/0/" + (getWidth() - 20) + "/" + getHeight();
		else
			detailScreen.url = null;

		BaseScreen.prepareScreen(6);
		navigateTo(6, this, 1);

		loader = null;
		System.gc();
	}

	public final void onPause() {
		if (loader != null)
			loader.stop();
		dirtyFrames = 2;
	}

	public final void refresh(int w, int h) {
		if (mListView != null)
			mListView.setContent(article.title, "" + article.description,
					"(" + article.date + ")");
	}

	public void setOrigin(int x, int y) {
		touchOriginX = x;
		touchOriginY = y;
	}

	public void onDragMove(int x, int y) {

	}

	public void handleDrag(int x, int y) {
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
		int dx = x - touchOriginX;
		int dy = y - touchOriginY;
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
		ArticleScreen2 n1 = (ArticleScreen2) BaseScreen.getScreen(4);
		ArticleScreen2 n2 = (ArticleScreen2) BaseScreen.getScreen(5);
		int id;
		ArticleScreen2 target;
		if (this == n1) {
			id = 5;
			target = n2;
		} else {
			id = 4;
			target = n1;
		}
		BaseScreen.prepareScreen(id);
		target.feed = feed;
		target.article = next;
		target.articleIndex = articleIndex;
		navigateTo(id, this, right ? 1 : -1);
	}
}
