/*
 * Runs the app's main menu screen: a timed splash logo, a list of news categories plus send, help
 * and about entries, and an exit confirmation that shows traffic totals before quitting. Picking a
 * category starts a chain of requests through the shared ArticleLoader, whose listener is set to
 * this screen; onResponse then advances loadStep from step to step. If no account id is held, one
 * is fetched and written to a record store. Server messages are fetched until they parse once, an
 * update prompt or notice may be shown, and then the category's catalog is loaded, cached by
 * category id and handed to the news list screen. screenState, loadStep, exitConfirm and
 * showingNotice together decide what paint draws and how onKey reacts, while pendingRepaints
 * limits how many frames repaint the full menu.
 */
package com.talsavel.mnews;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Painter;
import com.talsavel.framework.Resources;
import com.talsavel.framework.ScrollableList;
import com.talsavel.framework.ScrollingTextView;
import com.talsavel.framework.SelectionListener;
import unnamed.AppConfig;
import unnamed.HelpText;
import unnamed.Message;
import unnamed.NetworkFetcher;
import unnamed.Subscription;
import unnamed.SubscriptionStore;

public final class NewsMenuScreen extends BaseScreen implements SelectionListener, CommandListener {

    /**
     * Set by the -64 key in menu state; while true, paint shows only the confirmation text and
     * onKey accepts only the confirm and cancel keys.
     */
    private boolean exitConfirm = false;

    /**
     * Screen phase, normally changed through setState; STATE_THANKS is the exception and is set
     * directly in onKey.
     */
    private int screenState = STATE_SPLASH;
    private static final int STATE_SPLASH = 1;
    private static final int STATE_MENU = 2;
    private static final int STATE_RETRY = 3;
    private static final int STATE_CANCELLED = 4;
    private static final int STATE_THANKS = 6;

    /**
     * Which request of the loading chain the next response belongs to; showText also overwrites it
     * with its step argument, so showing an error or thanks text sets it to -1 and the update
     * prompt sets it to STEP_UPDATE.
     */
    private int loadStep = 0;
    private static final int STEP_CATALOG = 1;
    private static final int STEP_GET_ID = 3;
    private static final int STEP_GET_MESSAGE = 4;
    private static final int STEP_UPDATE = 5;

    /**
     * Becomes CATALOG_LOADING once any catalog request has been issued; from then on every return
     * to menu state resets the list.
     */
    private int catalogState = -1;
    private static final int CATALOG_LOADING = 1;

    /**
     * Static, so shared by all instances: messagesLoaded turns true only after server messages
     * parse without error, selectedCategory holds the last chosen menu id, and responseCache maps
     * that id, as an Integer, to the raw catalog bytes so that choosing the same category again
     * skips the network.
     */
    private static boolean messagesLoaded = false;
    private static int selectedCategory = -1;
    private static Hashtable responseCache = new Hashtable();

    private Image logo;

    /**
     * Time the splash began; update leaves the splash once 2500 ms have passed.
     */
    private long logoStartTime;

    /**
     * Non-null while a request chain is active; onKey then forwards keys to it and paint draws it
     * over the menu.
     */
    private ArticleLoader loader;

    /**
     * True while the server notice is shown after a catalog load; the next -256 or -64 key
     * dismisses it and opens the news list.
     */
    private boolean showingNotice;
    private Vector textLines;
    private String currentText;

    private ScrollingTextView textPanel;

    /**
     * updateUrl and noticeText come from server messages of type 1 and 2; a non-null updateUrl
     * turns the next message response into an update prompt instead of a catalog load.
     */
    private String updateUrl;
    private String noticeText;
    /**
     * True from the first request of a chain until a response succeeds; it decides which failure
     * text onResponse shows.
     */
    private boolean awaitingResponse;

    /**
     * Start of the thanks screen, checked by update.
     */
    private long resultTime;

    private ScrollableList menu;

    private Command okCommand;
    private Command backCommand;
    private TextBox phoneBox;
    private String phoneNumber;

    /**
     * Pointer position at press time, compared with the release position to tell a tap from a
     * drag.
     */
    private int pressX, pressY;

    public NewsMenuScreen(Assets assets) {
        super(assets);

        textLines = new Vector(10);
        updateUrl = null;
        noticeText = null;
        awaitingResponse = false;
    }

    /**
     * Builds the menu only on the first entry, since menu stays non-null afterwards; the list
     * fills the whole screen when the bars are hidden and the space between the header and footer
     * bars otherwise.
     */
    public final void onEnter() {
        if (screenState == STATE_SPLASH) {
            setState(STATE_SPLASH);
            setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_EXIT"));
        }

        // Every entry drops any loader reference and asks for five full repaints.
        loader = null;
        pendingRepaints = 5;
        setTitle(Resources.getString("MENU_TITLE"));

        /* Init menu */
        if (menu == null) {
            menu = new ScrollableList(this, assets.titleFont, assets.menuFont);

            // Menu ids 1 to 6 are news categories, with 6 listed first; 65281 to 65283 are the
            // send, help and about entries that onEvent handles separately. The number before the
            // dot is stripped again when the row label becomes the news screen title.
            menu.addItem(6, 1 + ". " + Resources.getString("CHANEL_TITLE"));
            menu.addItem(1, 2 + ". " + Resources.getString("MENU_XOSO"));
            menu.addItem(2, 3 + ". " + Resources.getString("MENU_BONGDA"));
            menu.addItem(3, 4 + ". " + Resources.getString("MENU_GIAITRI"));
            menu.addItem(4, 5 + ". " + Resources.getString("MENU_THITRUONG"));
            menu.addItem(5, 6 + ". " + Resources.getString("MENU_DOANHNGHIEP"));
            menu.addItem(65281, 7 + ". " + Resources.getString("MENU_SEND"));
            menu.addItem(65282, 8 + ". " + Resources.getString("MENU_HELP"));
            menu.addItem(65283, 9 + ". " + Resources.getString("MENU_ABOUT"));
        }

        if (!drawEnabled) {
            menu.setBounds(0, 0, getWidth(), getHeight());
        } else {
            menu.setBounds(0, Layout.barHeight, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
        }

        setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_EXIT"));
    }

    public final void onExit() {
        logo = null;
    }

    public final void update() {
        if (menu != null) {
            menu.commitDigits();
        }

        if (loader != null) {
            loader.tick();
        }

        // Leaves the splash after 2500 ms even without a key press; any key in onKey leaves it
        // sooner.
        if (screenState == STATE_SPLASH &&
                System.currentTimeMillis() - logoStartTime > 2500L) {
            setState(STATE_MENU);
        }

        // The thanks screen stays up for 3000 ms so the traffic summary can be read, then the app
        // exits.
        if (screenState == STATE_THANKS) {
            if (System.currentTimeMillis() - resultTime > 3000) {
                GameLoop.getInstance().exitApp();
            }
        }
    }

    /**
     * Draws the header, menu and footer shifted by xOffset, without the splash, overlay or loader
     * layers that paint adds.
     */
    public final void paintContent(Painter g, int xOffset) {
        g.setClip(0, 0, getWidth(), getHeight());
        paintHeader(g, xOffset);

        menu.paint(g, xOffset);

        paintFooter(g, xOffset);
    }

    /**
     * The checks run in a fixed priority: slide animation, splash, exit confirmation, update
     * prompt, retry or cancel text, thanks text, then the menu. Each earlier match returns before
     * any later layer is drawn.
     */
    public final void paint(Painter g) {
        if (scrollOffset != 0) {
            super.paintScrolling(g);
            return;
        }

        g.setClip(0, 0, getWidth(), getHeight());

        if (screenState == STATE_SPLASH) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }

        if (exitConfirm) {
            g.setClip(0, 0, getWidth(), getHeight());

            g.setColor(-1);
            g.fillRect(0, 0, getWidth(), getHeight());

            paintHeader(g, 0);

            g.setColor(0x000000);
            assets.contentFont.drawTextAligned(g, Resources.getString("MENU_EXIT_CONF"), getWidth() / 2,
                    getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

            paintFooter(g, 0);
            return;
        }

        if (loadStep == STEP_UPDATE) {
            paintTextView(g);
            return;
        }

        if (screenState == STATE_RETRY || screenState == STATE_CANCELLED) {
            paintTextView(g);
            return;
        }

        if (screenState == STATE_THANKS) {
            paintTextView(g);
            return;
        }

        // Once the repaint budget is spent, only the loader is redrawn and the menu pixels from
        // earlier frames stay in place; a key or pointer press refills the budget to 3.
        if (pendingRepaints <= 0) {
            if (loader != null) {
                loader.paint(g);
            }
            return;
        }

        if (screenState == STATE_MENU) {
            if (pendingRepaints > 0) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
            }

            // The notice view returns before the decrement below, so it is repainted on every
            // frame.
            if (showingNotice) {
                paintTextView(g);
                return;
            }

            menu.paint(g, 0);

            paintHeader(g, 0);
            paintFooter(g, 0);
            if (loader != null) {
                if (pendingRepaints > 0) {
                    paintShadow(g);
                }
                loader.paint(g);
            }
        }

        // Each full menu frame spends one repaint from the budget.
        pendingRepaints--;
    }

    /**
     * Shared by the update, retry, cancel, thanks and notice views: a white background, the
     * header, the wrapped text prepared by showText, and the footer.
     */
    private void paintTextView(Painter g) {
        g.setClip(0, 0, getWidth(), getHeight());

        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        paintHeader(g, 0);

        textPanel.drawText(g, 0);

        paintFooter(g, 0);
    }

    /**
     * Keys are handled in priority order and the first matching case returns. For example, while a
     * loader is active the rotate and bar-toggle keys never reach this screen.
     */
    public final void onKey(int key) {
        if (scrollOffset != 0) {
            return;
        }

        if (loadStep == STEP_UPDATE) {
            switch (key) {
                // Declining the update with -256 or -32 goes on to load the chosen catalog. -64
                // hands updateUrl to the platform and quits; if that call throws, the throwable is
                // ignored and the prompt stays up.
                case -256:
                case -32:
                    loadCategory();
                    textLines.removeAllElements();
                    break;
                case -64:
                    try {
                        GameLoop.getInstance().getMidlet().platformRequest(updateUrl);
                        GameLoop.getInstance().exitApp();
                    } catch (Throwable t) {
                    }
                    break;
            }
            return;
        }

        // Setting -1 makes paint skip the menu, since showScreen switches to the news list.
        if (showingNotice && (key == -256 || key == -64)) {
            pendingRepaints = -1;
            showingNotice = false;
            setTitle(Resources.getString("MENU_TITLE"));
            setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_EXIT"));
            showScreen(SCR_NEWS);
            return;
        }

        if (loader != null) {
            loader.onAction(key);
            return;
        }

        pendingRepaints = 3;

        // Rotation changes the width and height, so the list bounds and the wrapped text are
        // rebuilt; showText gets the current loadStep so the step is kept.
        if (key == -1048576) {
            GameLoop.getInstance().rotateScreen();
            if (!drawEnabled) {
                menu.setBounds(0, 0, getWidth(), getHeight());
            } else {
                menu.setBounds(0, Layout.barHeight, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
            }
            showText(loadStep, currentText);
            return;
        } else if (key == -2097152) {
            // Toggles the header and footer bars; the list then uses the full screen or the area
            // between the bars.
            drawEnabled = !drawEnabled;

            if (drawEnabled) {
                menu.setBounds(0, Layout.barHeight, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
            } else {
                menu.setBounds(0, 0, getWidth(), getHeight());
            }

            return;
        }

        if (exitConfirm) {
            if (key == -64 || key == -16) {
                // Builds the farewell summary from the fetcher's totals. Seconds and kilobytes are
                // rounded down, then raised to 1, so a small nonzero transfer never shows as 0 and
                // the division never divides by zero. E.g. 3500 ms and 10240 bytes give time 3,
                // size 10 and speed 10 / 3 = 3; 500 ms and 300 bytes give time 1, size 1 and speed
                // 1.
                int time = NetworkFetcher.totalTimeMs / 1000;
                if (time == 0) {
                    time = 1;
                }

                int size = NetworkFetcher.totalBytes / 1024;
                if (size <= 0 && NetworkFetcher.totalBytes != 0) {
                    size = 1;
                }

                int speed = size / time;

                if (speed <= 0 && size != 0) {
                    speed = 1;
                }

                showText(-1, Resources.getString("MENU_THK_1") + "\n \n" +
                        Resources.getString("MENU_THK_2") + size + "kb\n " +
                        Resources.getString("MENU_THK_3") + speed + "kbps");

                resultTime = System.currentTimeMillis();

                exitConfirm = false;

                // Set directly rather than through setState; update reads resultTime to quit after
                // 3000 ms, and the blank buttons offer no actions.
                screenState = STATE_THANKS;

                setButtons(" ", " ");
                return;
            } else if (key == -32) {
                exitConfirm = false;
                setTitle(Resources.getString("MENU_TITLE"));
                setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_EXIT"));
            }
            return;
        }

        if (loader != null) {
            if (loader.failed) {
                loader = null;
            }
            return;
        }

        // Any key skips the rest of the splash.
        if (screenState == STATE_SPLASH) {
            setState(STATE_MENU);
            return;
        }

        if (screenState == STATE_MENU) {
            // In the menu, -64 opens the exit confirmation; -32 is passed to the list as -16, and
            // every other key passes through unchanged.
            if (key == -64) {
                exitConfirm = true;
                setTitle("");
                setButtons(Resources.getString("SFK_NO"), Resources.getString("SFK_EXIT"));
                return;
            }

            if (key == -32) {
                menu.handleKey(-16);
            } else {
                menu.handleKey(key);
            }
        } else if (screenState == STATE_RETRY || screenState == STATE_CANCELLED) {
            // In the retry or cancel view, -64 returns to the menu and -32 re-runs the selection
            // with menu id 6 before returning; any other key scrolls the text and keeps the view.
            switch (key) {
                case -64:
                    break;
                case -32:
                    onEvent(-1, 6, menu);
                    break;
                default:
                    textPanel.scroll(key);
                    return;
            }

            setState(STATE_MENU);

            // Returning to the menu also drops the notice flag and the wrapped lines.
            showingNotice = false;
            textLines.removeAllElements();
        }

    }

    /**
     * A press refills the repaint budget and records the start point; drags are not tracked, so
     * only the press and release positions matter.
     */
    public final void onPointerPressed(int x, int y) {
        pendingRepaints = 3;

        pressX = x;
        pressY = y;
    }

    public final void onPointerDragged(int x, int y) {

    }

    public final void onPointerReleased(int x, int y) {
        // With the bars shown, a release inside the bottom bar acts as a soft key: the left half
        // sends -32 and the right half -64, through the same path as a key press.
        if (drawEnabled && y > getHeight() - Layout.barHeight) {
            if (x < getWidth() / 2) {
                onKey(-32);
            } else {
                onKey(-64);
            }
        } else {
            // Elsewhere, and only in menu state, less than 20 px of vertical travel counts as a
            // tap at the press y; otherwise the list scrolls by the full travel. E.g. a press at
            // y=100 and a release at y=150 scroll the list by 50.
            int dx = x - pressX;
            int dy = y - pressY;

            if (screenState == STATE_MENU) {
                pendingRepaints = 3;
                if (Math.abs(dy) < 20) {
                    menu.handlePress(pressY);
                } else {
                    menu.scrollBy(dy);
                }
            }
        }
    }

    /**
     * Runs each state's side effects before storing it: the splash loads the logo and starts its
     * timer, the menu restores the select and exit buttons and resets the list once a catalog has
     * been requested, and retry and cancel show yes and no buttons.
     */
    private void setState(int newState) {
        super.pendingRepaints = 3;

        switch (newState) {
            case STATE_SPLASH:
                logo = Assets.loadImage("logo.png");
                logoStartTime = System.currentTimeMillis();
                break;
            case STATE_MENU:
                setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_EXIT"));
                if (catalogState == CATALOG_LOADING) {
                    menu.reset();
                }
                break;
            case STATE_RETRY:
            case STATE_CANCELLED:
                setButtons(Resources.getString("SFK_YES"), Resources.getString("SFK_NO"));
                break;
            default:
                break;
        }

        screenState = newState;
    }

    /**
     * Handles choices from the menu list (source == menu) and subscription picks (source == null,
     * where index points into the subscription list). A category id starts or shortens the request
     * chain; the three high ids open the phone-number box, help or about.
     */
    public final void onEvent(int eventType, int index, Object source) {
        if (source == menu) {
            selectedCategory = index;

            // The first request depends on what is already known. With no account id, getid goes
            // first over three pages (id, messages, catalog). With unparsed messages, getmessage
            // goes first over two pages. A cached response is shown at once; otherwise only the
            // catalog is fetched.
            if (index < 65281) {
                loader = ArticleLoader.instance;
                loader.listener = this;

                if ("".equals(AccountStore.getInstance().getAccountId())) {
                    System.out.println("GETID");
                    Hashtable params = new Hashtable();
                    MainMidlet midlet = (MainMidlet) GameLoop.getInstance().getMidlet();

                    String buildId = midlet.getAppProperty("Build-id");
                    // A missing or blank Build-id application property falls back to a fixed
                    // default, so the request always carries a build_id.
                    if (buildId == null || "".equals(buildId.trim())) {
                        params.put("build_id", "generic_notjad_mtin");
                    } else {
                        params.put("build_id", buildId.trim());
                    }

                    params.put("version", ((MainMidlet) GameLoop.getInstance().getMidlet()).getVersion());

                    loadStep = STEP_GET_ID;
                    awaitingResponse = true;
                    // currentPage counts the chain's steps against setPageCount: 1 for getid here,
                    // raised to 2 before getmessage in onResponse and to 3 by loadCategory.
                    loader.currentPage = 1;
                    loader.setPageCount(3);
                    loader.request("http://" + AppConfig.httpHost + "/mtin/service/index.php/data/getid", "POST", false, params);

                } else if (!messagesLoaded) {
                    System.out.println("GETMESSAGE");
                    loadStep = STEP_GET_MESSAGE;

                    Hashtable params = new Hashtable();
                    params.put("copy_id", AccountStore.getInstance().getAccountId());
                    params.put("rid", AccountStore.getInstance().getRecordId());

                    MainMidlet midlet = (MainMidlet) GameLoop.getInstance().getMidlet();
                    String agent = midlet.getAppProperty("Agent");
                    // A missing or blank Agent property is sent as an empty agent value.
                    if (agent == null || "".equals(agent.trim())) {
                        agent = "";
                    }
                    params.put("agent", agent);

                    awaitingResponse = true;
                    loader.currentPage = 1;
                    loader.setPageCount(2);
                    loader.request("http://" + AppConfig.httpHost + "/mtin/service/index.php/data/getmessage", "POST", false, params);
                } else if (responseCache.get(new Integer(index)) != null) {
                    System.out.println("USED CACHE");

                    NewsListScreen content = (NewsListScreen) getScreen(SCR_NEWS);
                    content.showNews((byte[]) responseCache.get(new Integer(index)));

                    // The list screen opens only if showNews built a list from the cached bytes.
                    if (content.list != null) {
                        showScreen(SCR_NEWS);
                        slideTo(SCR_NEWS, this, 1);
                    }
                } else {
                    loadCategory();
                }
                // The news screen title is set on every category path, including while requests
                // are still running.
                NewsListScreen content = (NewsListScreen) getScreen(SCR_NEWS);
                // The chosen row's label: ids 6, 1..5 were added as rows 0..5.
                String rowLabel = menu.items.elementAt(index == 6 ? 0 : index) + "";

                // If a dot appears after the first character, only the text after it is kept, so a
                // label starting "2. " loses its "2." prefix but keeps the leading space.
                if (rowLabel != null) {
                    int i = rowLabel.indexOf('.');
                    if (i > 0) {
                        rowLabel = rowLabel.substring(i + 1);
                    }
                } else {
                    rowLabel = "mTin";
                }

                content.setTitle(rowLabel);
                return;
            } else if (index == 65281) {
                // The phone box replaces the canvas on the display and accepts at most 15 numeric
                // characters; commandAction handles its two commands.
                okCommand = new Command("Dong y", Command.OK, 2);
                backCommand = new Command("Quay lai", Command.CANCEL, 1);

                phoneBox = new TextBox("", "", 15, TextField.NUMERIC);
                phoneBox.setCommandListener(this);
                phoneBox.addCommand(okCommand);
                phoneBox.addCommand(backCommand);
                phoneBox.setTitle("Nhap so dien thoai");

                Display.getDisplay(GameLoop.getInstance().getMidlet()).setCurrent(phoneBox);
                return;
            } else if (index == 65282) {
                ListScreen content = (ListScreen) getScreen(SCR_HELP);
                content.onSizeChanged(getWidth(), getHeight());

                // The help text is the controls help, followed by the account id and expiry
                // sections, each only when it is non-null and non-empty.
                content.setContent(Resources.getString("MENU_HELP"), HelpText.controlsHelp +
                        ((AccountStore.getInstance().getAccountId() != null && !"".equals(AccountStore.getInstance().getAccountId())) ? "\n \n$Số tài khoản\n" +
                        AccountStore.getInstance().getAccountId() + "\n" : "") +
                        ((AccountStore.getInstance().getExpiry() != null && !"".equals(AccountStore.getInstance().getExpiry())) ? "\n$Hạn dùng\n" +
                        AccountStore.getInstance().getExpiry() + "\n" : ""));
                showScreen(SCR_HELP);
                slideTo(SCR_HELP, this, 1);
                return;
            } else if (index == 65283) {
                ListScreen content = (ListScreen) getScreen(SCR_HELP);
                content.onSizeChanged(getWidth(), getHeight());

                content.setContent(Resources.getString("MENU_ABOUT"), HelpText.aboutText);
                showScreen(SCR_HELP);
                slideTo(SCR_HELP, this, 1);
                return;
            }
        } else if (source == null) {
            // For a subscription pick, the SMS body is the subscription's syntax, a space and the
            // account id, sent to that subscription's number.
            String message = ((Subscription) SubscriptionStore.getInstance().getSubscriptions().elementAt(index)).getSyntax() + " "
                    + AccountStore.getInstance().getAccountId();
            sendSms(message, ((Subscription) SubscriptionStore.getInstance().getSubscriptions().elementAt(index)).getNumber(), null);
        }
    }

    /**
     * Last step of every chain: requests the catalog for selectedCategory and sets loadStep so
     * that onResponse sends the reply to the news screen and the cache; catalogState makes later
     * returns to the menu reset the list.
     */
    private void loadCategory() {
        System.out.println("LOAD category: " + selectedCategory);
        loader.currentPage++;
        loader.request("http://" + AppConfig.httpHost + "/mtin/service/index.php/data/getcatalog/" +
                selectedCategory, "POST", true, true);
        loadStep = STEP_CATALOG;
        catalogState = CATALOG_LOADING;
    }

    /**
     * Routes a finished request by loadStep. Failure and timeout are checked before cancellation,
     * and either one ends the chain by dropping the loader; otherwise awaitingResponse is cleared
     * and the next step is issued.
     */
    public final void onResponse() {
        if (loader == null) {
            return;
        }

        if (loader.failed || loader.timedOut) {
            // A failure on the first request of a chain shows MENU_CHECK_CONF and a later failure
            // shows MENU_RETRY; both end in retry state.
            if (awaitingResponse) {
                loader = null;
                showText(-1, Resources.getString("MENU_CHECK_CONF"));
                awaitingResponse = false;
                setState(STATE_RETRY);
            } else {
                loader = null;
                showText(-1, Resources.getString("MENU_RETRY"));
                setState(STATE_RETRY);
            }

            pendingRepaints = 3;
            return;
        }

        if (loader.cancelled) {
            showText(-1, Resources.getString("MENU_CANCEL"));
            loader = null;
            setState(STATE_CANCELLED);

            pendingRepaints = 3;
            return;
        }

        awaitingResponse = false;

        if (loadStep == STEP_CATALOG) {
            byte[] resultData = loader.getData();

            ((NewsListScreen) getScreen(SCR_NEWS)).showNews(resultData);
            // A pending server notice is shown over the menu before the news list, and dismissing
            // it in onKey opens the list; the bytes are cached in either case.
            if (noticeText != null) {
                showingNotice = true;
                showText(-1, noticeText);
                setTitle(Resources.getString("MENU_TITLE_INFO"));
                setButtons("", Resources.getString("SFK_BACK"));
            } else {
                showScreen(SCR_NEWS);
                slideTo(SCR_NEWS, this, 1);
            }

            responseCache.put(new Integer(selectedCategory), resultData);
        } else if (loadStep == STEP_GET_ID) {
            try {
                // Parsing and saving share one try block: an exception from either the parser or
                // the record store ends the chain with MENU_CONF_INVALID in retry state.
                AccountStore.getInstance().parseGetId(loader.getData());

                AccountStore accountInfo = AccountStore.getInstance();
                byte[][] data = new byte[][]{
                    accountInfo.getAccountId().getBytes(),
                    accountInfo.getRecordId().getBytes()
                };

                // The store is deleted first so it holds only the new account id and record id, in
                // that order; a failed delete, such as when no store exists yet, is only printed.
                try {
                    RecordStore.deleteRecordStore("bamoi_config");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                RecordStore rs = RecordStore.openRecordStore("bamoi_config", true);

                for (int i = 0; i < data.length; i++) {
                    rs.addRecord(data[i], 0, data[i].length);
                }
                rs.closeRecordStore();
            } catch (Exception e) {
                loader = null;
                showText(-1, Resources.getString("MENU_CONF_INVALID"));
                setState(STATE_RETRY);
                return;
            }

            // The chain continues to getmessage with the id just stored, reusing the same loader
            // and moving it to the next page.
            loadStep = STEP_GET_MESSAGE;

            Hashtable params = new Hashtable();
            params.put("copy_id", AccountStore.getInstance().getAccountId());
            params.put("rid", AccountStore.getInstance().getRecordId());

            loader.currentPage++;
            loader.request("http://" + AppConfig.httpHost + "/mtin/service/index.php/data/getmessage",
                    "POST", false, params);
        } else if (loadStep == STEP_GET_MESSAGE) {
            // A parse error is swallowed: messagesLoaded stays false, so the next category pick
            // asks for messages again, and this chain still continues below.
            try {
                Message.getInstance();
                Message.parseMessages(loader.getData());

                messagesLoaded = true;
            } catch (Exception e) {
            }

            Message.getInstance();

            if (Message.getMessages() != null) {
                Message.getInstance();
                if (Message.getMessages().size() > 0) {
                    int i = 0;
                    while (true) {
                        Message.getInstance();
                        if (i >= Message.getMessages().size()) {
                            break;
                        }

                        Message.getInstance();
                        Message record = (Message) Message.getMessages().elementAt(i);

                        // Type 1 carries an update URL and type 2 a notice text; when several
                        // messages share a type the last one wins, and other types are ignored.
                        switch (record.getType()) {
                            case 1:
                                updateUrl = record.getText();
                                break;
                            case 2:
                                noticeText = record.getText();
                                break;
                            default:
                                break;
                        }
                        i++;
                    }
                }
            }

            // Without an update URL the catalog loads at once; otherwise the chain pauses on the
            // update prompt, whose keys in onKey either go on to loadCategory or open the URL.
            if (updateUrl == null) {
                loadCategory();
            } else {
                loadStep = STEP_UPDATE;

                setTitle(Resources.getString("MENU_TITLE_UPDATE"));
                setButtons(Resources.getString("SFK_NO"), Resources.getString("SFK_YES"));

                showText(STEP_UPDATE, Resources.getString("MENU_UPDATE"));
            }
        }

        pendingRepaints = 3;
    }

    /**
     * The frame delay is set to 50 whether the screen became visible or hidden.
     */
    public final void onFocusChanged(boolean visible) {
        GameLoop.getInstance().setFrameDelay(50);
    }

    /**
     * Passes the pause to the active loader and refills the repaint budget to 2.
     */
    public final void onPause() {
        if (loader != null) {
            loader.onPause();
        }

        pendingRepaints = 2;
    }

    /**
     * Wraps the text to the screen width minus 10 px and stores step as loadStep, which is how
     * callers switch to the update prompt (STEP_UPDATE) or leave the chain (-1). The panel is
     * created only once, and its bounds are recomputed on each call to centre short text
     * vertically.
     */
    private void showText(int step, String text) {
        currentText = text;
        textLines = wrapText(currentText, assets.menuFont, assets.contentFont, getWidth() - 10);

        loadStep = step;

        if (textPanel == null) {
            textPanel = new ScrollingTextView(assets.contentFont, assets.menuFont,
                    0, Layout.barHeight + 1, getWidth(), getHeight() - (Layout.barHeight * 2));
        }

        // E.g. with the bars shown, a screen height of 320, barHeight 30 and a text height of 100:
        // 100 < 260, so y = (260 - 100) / 2 + 15 = 95. Text taller than the free space starts just
        // under the header, at barHeight.
        int height = assets.contentFont.textHeight() * textLines.size();
        int y = 0;

        System.out.println(height);
        if (!drawEnabled) {
            if (height < getHeight()) {
                y = (getHeight() - height) / 2;
            }
            textPanel.setBounds(0, y, getWidth(), getHeight());
        } else {
            if (height < getHeight() - Layout.barHeight * 2) {
                y = (getHeight() - Layout.barHeight * 2 - height) / 2 + Layout.barHeight / 2;
            } else {
                y = Layout.barHeight;
            }

            textPanel.setBounds(0, y, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
        }

        textPanel.setText(currentText);
    }

    /**
     * OK with an empty number shows an error alert with the phone box as its next screen; any
     * other number is sent the SHARE_CLIENT text by SMS. Back returns the display to the canvas,
     * and every other command goes to the base class.
     */
    public final void commandAction(Command command, Displayable screen) {
        if (command == okCommand) {
            phoneNumber = phoneBox.getString();

            if ("".equals(phoneNumber)) {
                showAlert("Loi", "Vui long nhap so dien thoai hop le", AlertType.ERROR, phoneBox);
                return;
            }

            submitPhone(phoneNumber);
        } else if (command == backCommand) {
            Display.getDisplay(GameLoop.getInstance().getMidlet()).setCurrent(GameLoop.getInstance().getCanvas());
        } else {
            super.commandAction(command, screen);
        }
    }

    private void submitPhone(String number) {
        sendSms(Resources.getString("SHARE_CLIENT"), number, null);
    }

    /**
     * Static entry point that lets other classes show an alert through a given screen instance.
     */
    static void showAlert(NewsMenuScreen screen, String title, String text, AlertType type, Displayable nextScreen) {
        screen.showAlert(title, text, type, nextScreen);
    }
}
