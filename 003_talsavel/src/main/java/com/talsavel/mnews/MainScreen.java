package com.talsavel.mnews;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.talsavel.framework.Graphics;
import com.talsavel.framework.ListListener;
import com.talsavel.framework.Platform;
import com.talsavel.framework.ScrollableList;
import com.talsavel.framework.Strings;
import com.talsavel.framework.TextView;
import unnamed.Feed;
import unnamed.MenuItem;
import unnamed.Settings;
import unnamed.Stats;
import unnamed.Texts;

public final class MainScreen extends BaseScreen implements ListListener, CommandListener {

	private int state;

	private boolean exitConfirmShown;

	private static final int STATE_SPLASH = 1;

	private static final int STATE_MENU = 2;

	private static final int STATE_NET_RETRY = 3;

	private static final int STATE_NET_CANCEL = 4;

	private static final int STATE_FINISH = 6;

	private static final int REQUEST_NONE = 0;

	private static final int REQUEST_GETCATALOG = 1;

	private static final int REQUEST_GETID = 3;

	private static final int REQUEST_GETMSG = 4;

	private static final int REQUEST_SUCCESSFUL_RECV = 5;

	private static final int REQUEST_GETACCOUNT = 6;

	private static final int SCREEN_ARTICLE = 1;

	private static final int SCREEN_LIST = 7;

	private int requestType;

	private int catalogLoaded;

	private boolean configFetched;

	private boolean useAltEndpoint;

	public MainScreen(AppHost host) {
		super(host);
		state = STATE_SPLASH;
		exitConfirmShown = false;
		requestType = REQUEST_NONE;
		catalogLoaded = -1;
		configFetched = false;
		useAltEndpoint = false;
	}

	public void enterMenu() {
		if (state == STATE_SPLASH) {
			setState(STATE_SPLASH);
			setSoftKeys(Strings.get("SFK_SELECT"), Strings.get("SFK_EXIT"));
		}
		connection = null;
		timer = 5;
		setTitle(Strings.get("MENU_TITLE"));
		if (menu == null) {
			menu = new ScrollableList(this, fonts.small, fonts.small);
			menu.addItem(1, "1. " + Strings.get("CHANEL_TITLE"));
			menu.addItem(2, "2. " + Strings.get("MENU_ACC"));
			menu.addItem(4, "3. " + Strings.get("MENU_HELP"));
			menu.addItem(5, "4. " + Strings.get("MENU_ABOUT"));
			menu.setCursorColor(0xC1EDF4);
			menu.setSeparatorColor(0xA8DCE4);
			menu.hideSeparators(false);
			menu.setExtraRowHeight(7);
			menu.textInset = 10;
		}
		if (landscape) {
			menu.setBounds(0, Layout.margin, getWidth(), getHeight() - Layout.margin - Layout.margin);
		} else {
			menu.setBounds(0, 0, getWidth(), getHeight());
		}

		setSoftKeys(Strings.get("SFK_SELECT"), Strings.get("SFK_EXIT"));
	}

	public void onTick() {
		if (menu != null) {
			menu.commitDigits();
		}

		if (connection != null) {
			connection.update();
		}

		if (state == STATE_SPLASH) {
			if (System.currentTimeMillis() - splashStartTime > 2500) {
				setState(STATE_MENU);
			}
		}

		if (state == STATE_FINISH) {
			if (System.currentTimeMillis() - resultShownAt > 3000) {
				Platform.get().exit();
			}
			return;
		}
	}

	public void paintScene(Graphics g, int baseY) {
		g.setClip(baseY, 0, getWidth(), getHeight());
		g.setColor(0xF5FCFC);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (getHeight() >= 320) {
			if (Platform.get().deviceType == 0 || Platform.get().deviceType == 2) {
				if (landscape) {
					g.drawImage(menuImage, getWidth() / 2 + baseY, getHeight() - Layout.imageOffset, 33);
				} else {
					g.drawImage(menuImage, getWidth() / 2 + baseY, getHeight(), 33);
				}
			}
		}

		paintMenu(g, baseY);
		menu.paintItems(g, baseY, false);
		paintOverlay(g, baseY);
	}

	public void paint(Graphics g) {
		if (suspended != 0) {
			paintBase(g);
			return;
		}

		if (state == STATE_SPLASH) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(logoImage, getWidth() / 2, getHeight(), 33);
			return;
		}
		if (exitConfirmShown) {
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(-1);
			g.fillRect(0, 0, getWidth(), getHeight());
			paintMenu(g, 0);
			g.setColor(0x000000);
			fonts.large.drawText(g, Strings.get("MENU_EXIT_CONF"), getWidth() / 2, getHeight() / 2, 3);
			paintOverlay(g, 0);
			return;
		}
		if (requestType == REQUEST_SUCCESSFUL_RECV) {
			paintBlank(g);
			return;
		}
		if (state == STATE_NET_RETRY || state == STATE_NET_CANCEL) {
			paintBlank(g);
			return;
		}
		if (state == STATE_FINISH) {
			paintBlank(g);
			return;
		}
		// Nothing left to redraw: only the connection overlay is refreshed
		if (timer <= 0) {
			if (connection != null) {
				connection.paint(g);
			}
			return;
		}

		if (state == STATE_MENU) {
			if (timer > 0) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			if (textShown) {
				paintBlank(g);
				return;
			}
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0xF5FCFC);
			g.fillRect(0, 0, getWidth(), getHeight());

			if (getHeight() >= 320) {
				if (Platform.get().deviceType == 0 || Platform.get().deviceType == 2) {
					if (landscape) {
						g.drawImage(menuImage, getWidth() / 2, getHeight() - Layout.imageOffset, 33);
					} else {
						g.drawImage(menuImage, getWidth() / 2, getHeight(), 33);
					}
				}
			}

			menu.paintItems(g, 0, false);
			paintMenu(g, 0);
			paintOverlay(g, 0);

			if (connection != null) {
				if (timer > 0) {
					paintHeader(g);
				}
				connection.paint(g);
			}
			if (menu.isScrolling()) {
				timer++;
			}
		}
		timer--;
	}

	private void paintBlank(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		paintMenu(g, 0);
		textView.paint(g, 0);
		paintOverlay(g, 0);
	}

	public void keyPressed(int keyCode) {
		if (suspended != 0) {
			return;
		}

		if (requestType == REQUEST_SUCCESSFUL_RECV) {
			// Update offer: left soft key (No) loads the catalog, right soft key (Yes) opens the update link
			if (keyCode == -256 || keyCode == -32) {
				requestCatalog();
				textLines.removeAllElements();
			}
			if (keyCode == -64) {
				try {
					Platform.get().getMidlet().platformRequest(updateUrl);
					Platform.get().exit();
				} catch (Throwable th) {
				}
			}
			return;
		}

		if (textShown) {
			if (keyCode == -256 || keyCode == -64) {
				timer = -1;
				textShown = false;
				setTitle(Strings.get("MENU_TITLE"));
				setSoftKeys(Strings.get("SFK_SELECT"), Strings.get("SFK_EXIT"));
				switchTo(SCREEN_LIST);
				return;
			}
			textView.keyPressed(keyCode);
		}
		if (connection != null) {
			connection.keyPressed(keyCode);
			return;
		} else {
			timer = 3;
		}
		if (keyCode == -1048576) {
			Platform.get().reset();
			if (landscape) {
				menu.setBounds(0, Layout.margin, getWidth(), getHeight() - Layout.margin - Layout.margin);
			} else {
				menu.setBounds(0, 0, getWidth(), getHeight());
			}
			showTextPage(requestType, title);
			return;
		}

		if (keyCode == -2097152) {
			toggleLayout();
			return;
		}
		if (exitConfirmShown) {
			if (keyCode != -64 && keyCode != -16) {
				if (keyCode == -32) {
					exitConfirmShown = false;
					setTitle(Strings.get("MENU_TITLE"));
					setSoftKeys(Strings.get("SFK_SELECT"), Strings.get("SFK_EXIT"));
					return;
				}
				return;
			}
			int kbps = Stats.bitrate / 1000;
			if (kbps == 0)
				kbps = 1;
			int kb = Stats.bytes / 1024;
			if (kb <= 0 && Stats.bytes != 0) {
				kb = 1;
			}

			int sec = kb / kbps;
			if (sec <= 0 && kb != 0) {
				sec = 1;
			}
			String text = new StringBuffer(Strings.get("MENU_THK_1")).append("\n \n").append(Strings.get("MENU_THK_2")).append(kb).append("kb\n ").append(Strings.get("MENU_THK_3")).append(sec).append("kbps").toString();
			showTextPage(-1, text);
			resultShownAt = System.currentTimeMillis();
			exitConfirmShown = false;
			state = STATE_FINISH;
			toggleLayout();
			setSoftKeys(" ", " ");
			return;
		}

		if (connection != null) {
			if (connection.done) {
				connection = null;
			}
			return;
		}
		if (state == STATE_SPLASH) {
			setState(STATE_MENU);
			return;
		}
		if (state == STATE_MENU) {
			if (keyCode == -64) {
				exitConfirmShown = true;
				setTitle("");
				setSoftKeys(Strings.get("SFK_NO"), Strings.get("SFK_EXIT"));
				return;
			}
			if (keyCode == -32) {
				menu.setCursor(-16);
				return;
			}

			menu.setCursor(keyCode);
			return;
		}
		if (state == STATE_NET_RETRY || state == STATE_NET_CANCEL) {
			switch (keyCode) {
			// No: back to the menu
			case -64:
				break;
			// Yes: repeat the request
			case -32:
				System.out.println("############: " + requestType);
				if (useAltEndpoint) {
					onMenuItem(-1, 2, menu);
				} else {
					onMenuItem(-1, 1, menu);
				}
				break;
			default:
				textView.keyPressed(keyCode);
				return;
			}
			setState(STATE_MENU);
			textShown = false;
			textLines.removeAllElements();
			return;
		}
	}

	private int pressX;

	private int pressY;

	public void pointerPressed(int x, int y) {
		timer = 3;
		pressX = x;
		pressY = y;
	}

	public void pointerReleased(int x, int y) {

	}

	public void pointerDragged(int x, int y) {
		if (landscape) {
			if (y > getHeight() - Layout.margin) {
				if (x < getWidth() / 2) {
					keyPressed(-32);
					return;
				} else {
					keyPressed(-64);
					return;
				}
			}
		}
		int dx = x - pressX;
		int dy = y - pressY;
		if (state == STATE_MENU) {
			timer = 3;
			if (Math.abs(dy) < 20) {
				menu.handlePress(pressY);
			} else {
				menu.scrollBy(dy);
			}
		}
	}

	private void setState(int state) {
		timer = 3;
		switch (state) {
		case STATE_SPLASH: {
			logoImage = AppHost.loadImage("logo.png");
			AppHost.loadImage("bgr.png");
			splashStartTime = System.currentTimeMillis();
			break;
		}
		case STATE_MENU: {
			menuImage = AppHost.loadImage("menu.png");
			setSoftKeys(Strings.get("SFK_SELECT"), Strings.get("SFK_EXIT"));
			if (catalogLoaded == 1) {
				menu.reset();
			}
			break;
		}
		case STATE_NET_CANCEL:
		case STATE_NET_RETRY: {
			setSoftKeys(Strings.get("SFK_YES"), Strings.get("SFK_NO"));
			break;
		}
		}
		this.state = state;
	}

	private void requestMessages() {
		requestType = REQUEST_GETMSG;
		Hashtable params = new Hashtable();
		params.put("copy_id", UserInfo.current().getCopyId());
		params.put("rid", UserInfo.current().getRid());
		params.put("agent", ((MainMidlet) Platform.get().getMidlet()).getAgent());
		if (connection.retries == -1) {
			connection.retries = 1;
		} else {
			connection.retries++;
		}
		connection.setState(1 << 1);
		connection.request("http://203.0.113.10/bamservice/index.php/data2/getmessage", "POST", false, params);
	}

	private void requestAccount() {
		requestType = REQUEST_GETACCOUNT;
		Hashtable params = new Hashtable();
		params.put("copy_id", UserInfo.current().getCopyId());
		params.put("rid", UserInfo.current().getRid());
		params.put("agent", ((MainMidlet) Platform.get().getMidlet()).getAgent());
		if (connection.retries == -1) {
			connection.retries = 1;
		} else {
			connection.retries++;
		}
		connection.setState(1 << 1);
		connection.request("http://203.0.113.10/bamservice/index.php/data2/getaccount", "POST", false, params);
	}

	public void onMenuItem(int itemID, int userID, Object source) {
		if (source == menu) {

			System.out.println("ItemID=" + userID);
			if (userID == 1) {
				NewsListScreen screen = (NewsListScreen) getScreen(SCREEN_LIST);
				if (screen.list == null) {
					connection = Downloader.shared;
					connection.listener = this;
					connection.retries = -1;
					waiting = true;
					if (!"".equals(UserInfo.current().getCopyId())) {
						useAltEndpoint = false;
						requestMessages();
						return;
					}
					Hashtable params = new Hashtable();
					MainMidlet m = (MainMidlet) Platform.get().getMidlet();
					String buildID = m.getAppProperty("Build-id");
					if (buildID == null || "".equals(buildID.trim())) {
						buildID = "generic_notjad_baomoi";
					} else {
						buildID = buildID.trim();
					}
					params.put("build_id", buildID);
					params.put("version", ((MainMidlet) Platform.get().getMidlet()).getVersion());

					requestType = REQUEST_GETID;
					connection.retries = 1;

					connection.setState(3);
					connection.request("http://203.0.113.10/bamservice/index.php/data2/getid", "POST", false, params);
				} else {
					switchTo(SCREEN_LIST);
					openScreen(SCREEN_LIST, this, 1);
				}

			} else if (userID == 2) {
				if (configFetched) {
					connection = Downloader.shared;
					connection.listener = this;
					connection.retries = 1;
					requestAccount();
				} else {
					connection = Downloader.shared;
					connection.listener = this;
					connection.retries = -1;
					waiting = true;
					useAltEndpoint = true;
					requestMessages();
				}
			} else if (userID == 3) {
				goBack();
			} else if (userID == 4) {
				ArticleCanvas artScr = (ArticleCanvas) getScreen(SCREEN_ARTICLE);
				artScr.setSize(getWidth(), getHeight());
				artScr.setState(-1);
				artScr.open(Strings.get("MENU_HELP"), Texts.help);
				switchTo(SCREEN_ARTICLE);
				openScreen(SCREEN_ARTICLE, this, 1);
			} else if (userID == 5) {
				ArticleCanvas artScr = (ArticleCanvas) getScreen(SCREEN_ARTICLE);
				artScr.setState(-1);
				artScr.setSize(getWidth(), getHeight());
				artScr.open(Strings.get("MENU_ABOUT"), Texts.about);
				switchTo(SCREEN_ARTICLE);
				openScreen(SCREEN_ARTICLE, this, 1);
			}
		} else if (source == null) {
			openLink(new StringBuffer().append(((MenuItem) Feed.current().getItems().elementAt(userID)).getTitle()).append(" ").append(UserInfo.current().getCopyId()).toString(), ((MenuItem) Feed.current().getItems().elementAt(userID)).getUrl(),
			    this);
		}
	}

	private void requestCatalog() {
		connection.retries++;

		connection.request("http://203.0.113.10/bamservice/index.php/data2/getcatalog", "POST", true, true);
		requestType = REQUEST_GETCATALOG;
		catalogLoaded = 1;
	}

	public void onNetworkDone() {
		if (connection == null) {
			return;
		}
		if (connection.done || connection.failed) {
			if (waiting) {
				connection = null;

				showTextPage(-1, Strings.get("MENU_CHECK_CONF"));
				waiting = false;
				setState(STATE_NET_RETRY);
			} else {
				connection = null;
				showTextPage(-1, Strings.get("MENU_RETRY"));
				setState(STATE_NET_RETRY);
			}
		} else if (connection.cancelled) {
			showTextPage(-1, Strings.get("MENU_CANCEL"));
			connection = null;
			setState(STATE_NET_CANCEL);
		} else {
			waiting = false;
			if (requestType == REQUEST_GETCATALOG) {
				byte[] json = connection.getData();
				NewsListScreen screen = (NewsListScreen) getScreen(SCREEN_LIST);
				screen.onDataReceived(json);
				if (infoText != null) {
					textShown = true;
					showTextPage(-1, infoText);
					setTitle(Strings.get("MENU_TITLE_INFO"));
					setSoftKeys("", Strings.get("SFK_BACK"));
				} else {
					switchTo(SCREEN_LIST);
					openScreen(SCREEN_LIST, this, 1);
				}
			} else if (requestType == REQUEST_GETID) {
				try {
					UserInfo.current().parse(connection.getData());
					UserInfo user = UserInfo.current();
					byte[][] data = new byte[][] {
						user.getCopyId().getBytes(),
						user.getRid().getBytes()
					};
					try {
						RecordStore.deleteRecordStore("bamoi_config");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					RecordStore rs = RecordStore.openRecordStore("bamoi_config", true);
					for (int i = 0; i < data.length; i++) {
						rs.addRecord(data[i], 0, data[i].length);
					}
					rs.closeRecordStore();
				} catch (Exception e) {
					connection = null;
					showTextPage(-1, Strings.get("MENU_CONF_INVALID"));
					setState(STATE_NET_RETRY);
					return;
				}

				useAltEndpoint = false;
				requestMessages();
			} else if (requestType == REQUEST_GETMSG) {
				try {
					Settings.open();
					Settings.write(connection.getData());
				} catch (Exception e) {
					connection = null;
					showTextPage(-1, Strings.get("MENU_RETRY"));
					setState(STATE_NET_RETRY);
					return;
				}
				configFetched = true;
				if (useAltEndpoint) {
					requestAccount();
					return;
				}
				Settings.open();
				if (Settings.getEntries() != null) {
					Settings.open();
					if (Settings.getEntries().size() > 0) {
						int i = 0;
						while (true) {
							Settings.open();
							if (i >= Settings.getEntries().size()) {
								break;
							}
							Settings.open();
							Settings set = (Settings) Settings.getEntries().elementAt(i);
							switch (set.getKey()) {
							case 0:
								break;
							case 1:
								updateUrl = set.getValue();
								break;
							case 2:
								infoText = set.getValue();
								break;
							}
							i++;
						}
					}
				}
				if (updateUrl == null) {
					requestCatalog();
				} else {
					requestType = REQUEST_SUCCESSFUL_RECV;
					setTitle(Strings.get("MENU_TITLE_UPDATE"));
					setSoftKeys(Strings.get("SFK_NO"), Strings.get("SFK_YES"));
					showTextPage(REQUEST_SUCCESSFUL_RECV, Strings.get("MENU_UPDATE"));
				}
			} else if (requestType == REQUEST_GETACCOUNT) {
				System.out.println("Accoutn: [" + new String(connection.getData()) + "]");
				ArticleCanvas screen = (ArticleCanvas) getScreen(SCREEN_ARTICLE);
				screen.setSize(getWidth(), getHeight());
				try {
					screen.open(Strings.get("MENU_ACC"), new String(connection.getData(), "UTF-8"));
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
				if (Feed.current().getItems() == null || Feed.current().getItems().size() == 0) {
					screen.setState(-1);
				} else {
					screen.setState(0);
				}
				switchTo(SCREEN_ARTICLE);
				openScreen(SCREEN_ARTICLE, this, 1);
			}
		}
		timer = 3;
	}

	private void toggleLayout() {
		landscape = !landscape;
		if (landscape) {
			menu.setBounds(0, Layout.margin, getWidth(), getHeight() - Layout.margin - Layout.margin);
		} else {
			menu.setBounds(0, 0, getWidth(), getHeight());
		}
	}

	public void onFocus(boolean focus) {
		Platform.get().setTickInterval(50);
	}

	private long resultShownAt;

	private long splashStartTime;

	private Image logoImage;

	private Image menuImage;

	private Vector textLines = new Vector(10);

	private TextView textView;
	private boolean textShown;

	private ScrollableList menu;

	private String title;

	private Downloader connection;

	private String updateUrl = null;

	private String infoText = null;

	private boolean waiting = false;

	public void stopLoad() {
		if (connection != null) {
			connection.stopLoad();
		}
		timer = 2;
	}

	private void showTextPage(int requestType, String text) {
		title = text;
		textLines = wrapText(title, fonts.small, fonts.large, getWidth() - 10);

		this.requestType = requestType;

		if (textView == null) {
			textView = new TextView(fonts.large, fonts.small, 0, Layout.margin + 1, getWidth(), getHeight() - Layout.margin * 2);
		}
		int totalHeight = fonts.large.getHeight() * textLines.size();
		int y = 0;
		System.out.println(totalHeight);
		if (landscape) {
			if (totalHeight < getHeight() - Layout.margin * 2) {
				y = (getHeight() - Layout.margin * 2 - totalHeight) / 2 + Layout.margin;
			} else {
				y = Layout.margin;
			}
			textView.setBounds(0, y, getWidth(), getHeight() - Layout.margin - Layout.margin);
		} else {
			if (totalHeight < getHeight()) {
				y = (getHeight() - totalHeight) / 2;
			}
			textView.setBounds(0, y, getWidth(), getHeight());
		}

		textView.setText(text);
	}

}
