/*
 * Runs start-up and the top-level menu: a splash logo for 2.5 seconds, then a five-entry menu
 * whose choices open the news list, the help and about pages, an SMS subscription, or chained
 * server requests through the shared ArticleLoader overlay. Without a stored copy id the chain is
 * getid, which is saved to the "bamoi_config" record store, then getmessage, then getcatalog,
 * whose data goes to the news list screen. requestStep tells onResponse which reply it is reading,
 * and each step's handler starts the next request. Failures, timeouts and cancels become a text
 * page whose soft keys retry or return to the menu. pendingRepaints, shared by paint and the input
 * handlers, counts how many full redraws remain before only the loader overlay is repainted.
 */
package com.talsavel.mnews;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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

/**
 * Pantalla principal: menu, mensajes del servidor, cuenta y registro por telefono.
 */
public final class MainScreen extends BaseScreen implements SelectionListener, CommandListener  {
    // event IDs
    public static final int MENU_CHANNELS =		1;
    public static final int MENU_SEND =			2;
    public static final int MENU_HELP =			3;
    public static final int MENU_ABOUT =		4;
    public static final int MENU_ACCOUNT =		5;

    // soft keys
    private static final int KEY_SOFT_LEFT = -32;
    /**
     * -64 is also the code DownloadScreen treats as cancel; here it confirms exit, answers "no",
     * goes back or opens the update link, depending on the state.
     */
    private static final int KEY_SOFT_RIGHT = -64;

    // screen states
    private final static int STATE_SPLASH_LOAD = 1;
    private final static int STATE_MENU = 2;
    private final static int STATE_CONF_YES_NO = 3;
    private final static int STATE_MSG = 4;
    private final static int STATE_THANKS = 6;
    
    // state variables
    private boolean exitConfirm = false;
    /**
     * Starting at the splash state makes the first onEnter call setState, which loads the logo and
     * starts the splash clock.
     */
    private int screenState = STATE_SPLASH_LOAD;
    private Image logoImage;
    private Image menuImage;

    /**
     * Non-null while a request or its result is in progress; it always points at
     * ArticleLoader.instance, and while set it receives keys and is drawn over the menu.
     */
    private ArticleLoader loader;
    /**
     * Picks how onResponse reads the reply. showText overwrites it with its first argument, so -1
     * marks a plain text page and REQ_UPDATE the update prompt.
     */
    private int requestStep = 0;
    private static final int REQ_CATALOG = 1;
    private static final int REQ_ID = 3;
    private static final int REQ_MESSAGE = 4;
    private static final int REQ_UPDATE = 5;
    private static final int REQ_ACCOUNT = 6;

    /** estado local de catalogo */
    private int catalogState = -1;

    /** los mensajes ya se pidieron una vez */
    private boolean messagesLoaded = false;

    /** la ultima accion de red fue la cuenta (el reintento la repite) */
    private boolean accountRequested = false;

    private ScrollableList menu;
    private ScrollingTextView textView;
    /**
     * Wrapped lines of the last text shown; cleared when a prompt is dismissed.
     */
    private Vector lines = new Vector(10);
    /**
     * True while the server's info notice is shown after the catalog loads; the back key then
     * leaves for the news list.
     */
    private boolean showingNotice;
    /**
     * Start of the thanks page; update exits the app 3 seconds later.
     */
    private long messageTime;
    /**
     * Set when a request starts from the menu and cleared on success; on failure it chooses the
     * MENU_CHECK_CONF text over MENU_RETRY.
     */
    private boolean requesting = false;
    private long splashStartTime;
    /**
     * Kept so the same text can be wrapped again for the new width after a rotation.
     */
    private String messageText;
    
    /** url de actualizacion */
    private String downloadUrl = null,
    /** mensaje de info */
            notice = null;

    /**
     * Constructor principal.
     * @param assets fonts and images
     */
    public MainScreen(Assets assets) {
		super(assets);
    }

    /**
     * Only the splash state is re-entered here; returning from another screen keeps the menu state
     * but drops any loader so no stale overlay is drawn or fed keys.
     */
    public final void onEnter() {
    	if (screenState == STATE_SPLASH_LOAD) {
    		setState(STATE_SPLASH_LOAD);
    		setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_EXIT"));
    	}
        loader = null;
        // Forces several full redraws so the whole menu appears rather than just the overlay.
        pendingRepaints = 5;

        // page title
        setTitle(Resources.getString("MENU_TITLE"));		

        // MAIN MENU setup
        if (menu == null) {
            // Built once and reused. On-screen order differs from the ids: the account entry is
            // third but has id 5, and onEvent dispatches on the id.
            menu = new ScrollableList(this, assets.menuFont, assets.titleFont);
            menu.addItem(MENU_CHANNELS, (1) + ". " + Resources.getString("CHANEL_TITLE"));
            menu.addItem(MENU_SEND, (2) + ". " +  Resources.getString("MENU_SEND"));
            menu.addItem(MENU_ACCOUNT, (3) + ". " + Resources.getString("MENU_ACC"));
            menu.addItem(MENU_HELP, (4) + ". " + Resources.getString("MENU_HELP")); //help
            menu.addItem(MENU_ABOUT, (5) + ". " + Resources.getString("MENU_ABOUT"));
			menu.setCursorColor(0xC1EDF4);
			menu.setSeparatorColor(0xA8DCE4);
			menu.hideSeparators(false);
			menu.setExtraRowHeight(7);
			menu.textInset = 10;
        }
        // With bars shown the menu fills the space between the header bar and the soft-key bar,
        // each Layout.barHeight tall.
        if (drawEnabled)
        	menu.setBounds(0, Layout.barHeight, this.getWidth(), this.getHeight() - Layout.barHeight - Layout.barHeight);
        else
        	menu.setBounds(0, 0, this.getWidth(), this.getHeight());
        setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_EXIT"));
    }

    public final void onExit() {
        // setState loads the logo again whenever the splash state is entered.
        logoImage = null;
    }

    /**
     * Called each frame; advances the loader overlay and the two timed states.
     */
    public final void update() {
        if (menu != null)
            menu.commitDigits();
        if (loader != null)
            loader.tick();
        //update splash
        if (screenState == STATE_SPLASH_LOAD) {
            // The splash ends after 2500 ms even with no key press; any key ends it sooner through
            // onKey.
            if (System.currentTimeMillis() - splashStartTime > 2500)
                setState(STATE_MENU);			
        }
        // thanks message, then exit
        if (screenState == STATE_THANKS) {					
            // The thanks page stays up for 3000 ms, then the app exits.
            if (System.currentTimeMillis() - messageTime > 3000)	
                GameLoop.getInstance().exitApp();
        }
    }

    /**
     * Draws the menu page shifted horizontally by offset, with the same background and image rules
     * as the menu branch of paint.
     */
    public final void paintContent(Painter gfx, int offset) {
        gfx.setClip(offset, 0, this.getWidth(), this.getHeight());
		gfx.setColor(0xF5FCFC);
		gfx.fillRect(0, 0, getWidth(), getHeight());
		// The menu picture is drawn only on screens at least 320 px tall in orientations 0 or 2,
		// anchored at the bottom centre, above the footer when bars are shown.
		if (getHeight() >= 320) {
			if (GameLoop.getInstance().rotation == 0 || GameLoop.getInstance().rotation == 2) {
				if (drawEnabled) {
					gfx.drawImage(menuImage, getWidth() / 2 + offset, getHeight() - Layout.footerHeight, Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					gfx.drawImage(menuImage, getWidth() / 2 + offset, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
				}
			}
		}
        paintHeader(gfx, offset);
        menu.paintItems(gfx, offset, false);
        paintFooter(gfx, offset);
    }

    public final void paint(Painter gfx) {
        ArticleLoader loader = this.loader; // onResponse (network thread) may clear the field meanwhile
        // A non-zero scrollOffset means a slide between screens is running, and the base class
        // draws it.
        if (scrollOffset != 0) {
            super.paintScrolling(gfx);
            return;
        }
        gfx.setClip(0, 0, this.getWidth(), this.getHeight());
        if (screenState == STATE_SPLASH_LOAD) {
            gfx.setColor(0xffffff);
            gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
            if (logoImage != null) // the canvas may paint before onEnter has loaded it
                gfx.drawImage(
                        logoImage,
                        this.getWidth() / 2,
                        this.getHeight() / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
        } else {
        	if (exitConfirm) {
                gfx.setClip(0, 0, this.getWidth(), this.getHeight());
                // -1 keeps only its low 24 bits as the RGB value, which is white.
                gfx.setColor(-1);
                gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
                paintHeader(gfx, 0);                
                gfx.setColor(0);
                assets.contentFont.drawTextAligned(gfx, Resources.getString("MENU_EXIT_CONF"),  this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                paintFooter(gfx, 0);
        	} else if (requestStep == REQ_UPDATE )
                paintTextView(gfx);
            else if (screenState == STATE_MSG || screenState == STATE_CONF_YES_NO)
                paintTextView(gfx);
            else if (screenState == STATE_THANKS) {            	
                paintTextView(gfx);
            } else {
                // Once the counter is spent, only the loader overlay is redrawn over the last
                // frame; returning here skips the decrement, so the counter stays at zero or
                // below.
                if (pendingRepaints <= 0) {
                    if (loader != null)
                        loader.paint(gfx);
                    return;
                }
                if (screenState == STATE_MENU) {
                    if (pendingRepaints > 0) {
                        gfx.setColor(0xffffff);
                        gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
                    }
                    if (showingNotice) {
                        paintTextView(gfx);
                        return;
                    } else {
						gfx.setClip(0, 0, getWidth(), getHeight());
						gfx.setColor(0xF5FCFC);
						gfx.fillRect(0, 0, getWidth(), getHeight());

						if (getHeight() >= 320) {
							if (GameLoop.getInstance().rotation == 0 || GameLoop.getInstance().rotation == 2) {
								if (drawEnabled) {
									gfx.drawImage(menuImage, getWidth() / 2, getHeight() - Layout.footerHeight, Graphics.HCENTER | Graphics.BOTTOM);
								} else {
									gfx.drawImage(menuImage, getWidth() / 2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
								}
							}
						}

                        menu.paintItems(gfx, 0, false);
                        paintHeader(gfx, 0);
                        paintFooter(gfx, 0);
                        // The shadow dims the menu under the overlay only on full redraws, so it
                        // is not stacked frame after frame.
                        if (loader != null) {
                            if (pendingRepaints > 0)
                                this.paintShadow(gfx);
                            loader.paint(gfx);
                        }
						// While the menu scrolls, this increment cancels the decrement below, so
						// full redraws continue until the scroll stops.
						if (menu.isScrolling()) {
							pendingRepaints++;
						}
                    }
                }
                pendingRepaints--;
            }
        }
    }
    
    /**
     * textView is created in showText, and every state that reaches this method has called
     * showText first.
     */
    private void paintTextView(Painter gfx) {
        gfx.setClip(0, 0, this.getWidth(), this.getHeight());
        gfx.setColor(0xffffff);
        gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
        paintHeader(gfx, 0);  
        textView.drawText(gfx, 0);
        paintFooter(gfx, 0);
    }

    // ========================================================================
    // keys and touch
    // ========================================================================
    public final void onKey(int code) {
    	// Keys are ignored while a slide between screens is running.
    	if (scrollOffset != 0) return;
    	// On the update prompt the left key (or -256) skips the update and continues with the
    	// catalog request; the right key hands downloadUrl to the platform and exits.
    	if (requestStep == REQ_UPDATE) {
    		switch(code) {
	    		case -256:
	    		case KEY_SOFT_LEFT: 
	    			requestCatalog();
	    			lines.removeAllElements();
	    			break;
	    		case KEY_SOFT_RIGHT:
	    			try {
						GameLoop.getInstance().getMidlet().platformRequest(downloadUrl);	
						GameLoop.getInstance().exitApp();
					} catch (Throwable e) {
					}
	    	}
    		return;
    	}
        // Closing the notice goes to the news list, which showNews filled before the notice was
        // shown.
        if (showingNotice && (code == -256 || code == KEY_SOFT_RIGHT)) {
            pendingRepaints = -1;
            showingNotice = false;            
            setTitle(Resources.getString("MENU_TITLE"));
            setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_EXIT"));
            showScreen(SCR_NEWS);
            return;
        }
        // other keys scroll the info text
        if (showingNotice)
            textView.scroll(code);
        // passthrough keys while loading
        if (loader != null) {
            loader.onAction(code);
            return;
        }
        // force a few repaints
        pendingRepaints = 3;
        // *** menu part ***
        if (code == -1048576) {
            // rotate/relayout
            GameLoop.getInstance().rotateScreen();	
            if (drawEnabled)
            	menu.setBounds(0, Layout.barHeight, this.getWidth(), this.getHeight() - Layout.barHeight - Layout.barHeight);
            else
            	menu.setBounds(0, 0, this.getWidth(), this.getHeight());
            if (messageText != null) // no message page shown yet
                showText(requestStep, messageText);
            return;
        }
        // Toggles the header and soft-key bars and resizes the menu to match.
        if (code == -2097152) {
            drawEnabled = !drawEnabled;
            if (drawEnabled)
            	menu.setBounds(0, Layout.barHeight, this.getWidth(), this.getHeight() - Layout.barHeight - Layout.barHeight);
            else
            	menu.setBounds(0, 0, this.getWidth(), this.getHeight());
            return; 
        }
        // *** below are state-dependent options ***
        if (exitConfirm) {
            if (code == KEY_SOFT_RIGHT || code == -16) {
            	// Example: totalTimeMs 4500 and totalBytes 10240 give 4 s, 10 kb and 10 / 4 = 2
            	// kbps. Time is at least 1 to avoid dividing by zero, size is at least 1 when any
            	// bytes were moved, and speed is at least 1 when size is non-zero.
            	int time =  NetworkFetcher.totalTimeMs / 1000;
            	if (time == 0)
            		time = 1;
            	int size = NetworkFetcher.totalBytes / 1024;
            	if (size <= 0 && NetworkFetcher.totalBytes != 0)
            		size = 1;
            	int speed = size / time;
            	if (speed <= 0 && size != 0)
            		speed = 1;
            	showText(-1, Resources.getString("MENU_THK_1") + "\n \n" + Resources.getString("MENU_THK_2") 
            			+ size + "kb\n " + Resources.getString("MENU_THK_3") + speed + "kbps");
                messageTime = System.currentTimeMillis();
            	exitConfirm = false;
            	screenState = STATE_THANKS;
            	// Blank soft keys leave no action on the thanks page before the timed exit.
            	setButtons(" ", " ");
            } else if (code == KEY_SOFT_LEFT) {
            	exitConfirm = false;
            	setTitle(Resources.getString("MENU_TITLE"));
                setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_EXIT"));
            }
            return;
        }
        if (loader != null) {
            if (loader.failed)
                loader = null;
            return;
        }
        // Any key ends the splash early.
        if (screenState == STATE_SPLASH_LOAD) {
            setState(STATE_MENU);
            return;
        }
        if (screenState == STATE_MENU) {
            if (code == KEY_SOFT_RIGHT) {
                exitConfirm = true;
                setTitle("");
                setButtons(Resources.getString("SFK_NO"), Resources.getString("SFK_EXIT"));
            } else if (code == KEY_SOFT_LEFT) { // select event
                // The left soft key is passed on as -16, the code the list treats as select.
                menu.handleKey(-16);
                return;
            } else {
                menu.handleKey(code);
                return;
            }
        }
        // Left soft key retries the last menu request; right only dismisses. Either way the screen
        // returns to the menu, while other keys scroll the text.
        if (screenState == STATE_CONF_YES_NO || screenState == STATE_MSG) {
            switch (code) {
                case KEY_SOFT_LEFT: // select event
                    if (accountRequested)
                        onEvent(-1, MENU_ACCOUNT, menu); // retry account request
                    else
                        onEvent(-1, MENU_CHANNELS, menu); // retry channels request
                    break;
                case KEY_SOFT_RIGHT:
                    break;
                default: {
	                textView.scroll(code);
	                return;
                }
            }
            setState(STATE_MENU);
            showingNotice = false;
            lines.removeAllElements();
        }
    }

    private int touchStartX, touchStartY;
    
    public final void onPointerPressed(int x, int y) {    	
    	pendingRepaints = 3;
    	touchStartX = x;
    	touchStartY = y;
    }

    public final void onPointerDragged(int x, int y) {
    
    }
    
    public final void onPointerReleased(int x, int y) {
    	// A tap in the bottom bar acts as the left or right soft key depending on which half of
    	// the width it falls in.
    	if (drawEnabled && y > getHeight() - Layout.barHeight) {
			if (x < getWidth() / 2)
				onKey(KEY_SOFT_LEFT);
			else
				onKey(KEY_SOFT_RIGHT);
			return;
    	}
    	int dx = x - touchStartX;
    	int dy = y - touchStartY;
    	
    	if (screenState == STATE_MENU) {
    		pendingRepaints = 3;
    		// Movement under 20 px counts as a tap at the press position; otherwise the list
    		// scrolls by the drag, e.g. a press at y 100 released at 160 gives pageScroll(60).
    		if (Math.abs(dy) < 20) {
    			menu.handlePress(touchStartY);
    		} else {
    			menu.pageScroll(dy);
    		}
    	}
    }
    
    /** Switches the screen state and forces a few repaints. */
    private void setState(int newState) {
        pendingRepaints = 3;
        switch (newState) {
            // *** "splash" page states ***
            case STATE_SPLASH_LOAD:
                // logo bg
                logoImage = Assets.loadImage("logo.png");
                Assets.loadImage("bgr.png");
                splashStartTime = System.currentTimeMillis();
                break;                
            // main menu state
            case STATE_MENU:
				menuImage = Assets.loadImage("menu.png");
                setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_EXIT"));
                // catalogState becomes 1 once a catalog request has been made, after which
                // returning to the menu resets it.
                if (catalogState == 1)
                    menu.reset();
                break;
            // yes/no prompts and errors
            case STATE_CONF_YES_NO:
            case STATE_MSG:
                // Both message states use yes/no soft keys, which onKey maps to retry or dismiss.
                setButtons(Resources.getString("SFK_YES"), Resources.getString("SFK_NO"));
                break;
        }
        // Set after the switch, so the state-specific loading above runs first.
        screenState = newState;
    }

    public final void onEvent(int event, int action, Object selectable) {
        if (selectable == menu) {
            if (action == MENU_CHANNELS) {
            	// A news list that already holds data is shown at once with no network request.
            	NewsListScreen newsScreen = ((NewsListScreen) getScreen(SCR_NEWS));
            	if (newsScreen.list != null) {
            		showScreen(SCR_NEWS);
                    slideTo(SCR_NEWS, this, 1);
                    return;
            	}
                loader = ArticleLoader.instance;
                loader.listener = this;
                accountRequested = false;
                // trick: si tenemos copy id, pedir los mensajes
                if (!"".equals(AccountStore.getInstance().getAccountId())) {
                	requestStep = REQ_MESSAGE;
                	Hashtable params = new Hashtable();
                	params.put("copy_id", AccountStore.getInstance().getAccountId());
        			params.put("rid", AccountStore.getInstance().getRecordId());
        			MainMidlet main = (MainMidlet)GameLoop.getInstance().getMidlet();
        			// Unlike getAgent, a missing or blank Agent property sends an empty string
        			// here.
        			String agent = main.getAppProperty("Agent");
        			if (agent == null || "".equals(agent.trim()))
        				agent = "";
        			params.put("agent", agent);
        			requesting = true;
        			loader.currentPage = 1;
        			loader.setPageCount(2);
        			loader.request("http://" + AppConfig.httpHost + "/bamservice/index.php/data/getmessage", "POST", false, params);
                } else {
                	// sino, descargamos el identificador de copia
                	Hashtable params = new Hashtable();
                	MainMidlet main = (MainMidlet)GameLoop.getInstance().getMidlet();
                	String build = main.getAppProperty("Build-id");
                	if (build == null || "".equals(build.trim()))
                		build = "generic_notjad_baomoi";
                	else
                		build = build.trim();
                	params.put("build_id", build);
                	MainMidlet main1 = (MainMidlet)GameLoop.getInstance().getMidlet();
                	// The version is sent as read, with no fallback when the attribute is missing.
                	params.put("version", main1.getAppProperty("MIDlet-Version"));
                	requestStep = REQ_ID;
                	requesting = true;
                	loader.currentPage = 1;
                	loader.setPageCount(3);
                	loader.request("http://" + AppConfig.httpHost + "/bamservice/index.php/data/getid", "POST", false, params);
                }
            } else if (action == MENU_SEND) {
            	showPhoneInput();
            } else if (action == MENU_ACCOUNT) {
				// The account page needs the messages fetched first; currentPage -1 makes
				// requestMessages start at page 1, and accountRequested makes the messages reply
				// go on to requestAccount.
				if (messagesLoaded) {
					loader = ArticleLoader.instance;
					loader.listener = this;
					loader.currentPage = 1;
					requestAccount();
				} else {
					loader = ArticleLoader.instance;
					loader.listener = this;
					loader.currentPage = -1;
					requesting = true;
					accountRequested = true;
					requestMessages();
				}
            } else if (action == MENU_HELP) {
            	// Help and about share one ListScreen and only swap its title and text.
            	ListScreen help = (ListScreen) BaseScreen.getScreen(BaseScreen.SCR_HELP);
        		help.onSizeChanged(this.getWidth(), this.getHeight());
        		help.setContent(Resources.getString("MENU_HELP"), HelpText.controlsHelp);
                showScreen(SCR_HELP);
                slideTo(SCR_HELP, this, 1);
            } else if (action == MENU_ABOUT) {
            	ListScreen help = (ListScreen) BaseScreen.getScreen(BaseScreen.SCR_HELP);
        		help.onSizeChanged(this.getWidth(), this.getHeight());
        		help.setContent(Resources.getString("MENU_ABOUT"), HelpText.aboutText);
                showScreen(SCR_HELP);
                slideTo(SCR_HELP, this, 1);
            }
        } else if (selectable == null && action >= 0) { // subscription option: its SMS text and the copy id to its number
			// action indexes the subscription list; the SMS text is the entry's syntax, a space
			// and the copy id, sent to that entry's number.
			sendSms(new StringBuffer().append(((Subscription) SubscriptionStore.getInstance().getSubscriptions().elementAt(action)).getSyntax()).append(" ").append(AccountStore.getInstance().getAccountId()).toString(), ((Subscription) SubscriptionStore.getInstance().getSubscriptions().elementAt(action)).getNumber(),
			    this);
        }		
    }

    // ========================================================================
    // network operations
    // ========================================================================
    
	private void requestMessages() {
		// Uses the data2 endpoint with the agent value. A page counter of -1 restarts at 1;
		// otherwise it moves to the next segment of a 2-segment bar.
		requestStep = REQ_MESSAGE;
		Hashtable params = new Hashtable();
		params.put("copy_id", AccountStore.getInstance().getAccountId());
		params.put("rid", AccountStore.getInstance().getRecordId());
		params.put("agent", ((MainMidlet) GameLoop.getInstance().getMidlet()).getAgent());
		if (loader.currentPage == -1) {
			loader.currentPage = 1;
		} else {
			loader.currentPage++;
		}
		loader.setPageCount(1 << 1);
		loader.request("http://" + AppConfig.httpHost + "/bamservice/index.php/data2/getmessage", "POST", false, params);
	}

	/**
	 * Same parameters and paging as requestMessages but for the account endpoint; it leaves
	 * accountRequested set, so a later retry asks for the account again.
	 */
	private void requestAccount() {
		requestStep = REQ_ACCOUNT;
		Hashtable params = new Hashtable();
		params.put("copy_id", AccountStore.getInstance().getAccountId());
		params.put("rid", AccountStore.getInstance().getRecordId());
		params.put("agent", ((MainMidlet) GameLoop.getInstance().getMidlet()).getAgent());
		if (loader.currentPage == -1) {
			loader.currentPage = 1;
		} else {
			loader.currentPage++;
		}
		loader.setPageCount(1 << 1);
		loader.request("http://" + AppConfig.httpHost + "/bamservice/index.php/data2/getaccount", "POST", false, params);
	}

    /**
     * Moves the bar to the next segment without changing the segment count, so it goes on from the
     * earlier id or message steps.
     */
    private void requestCatalog() {
    	loader.currentPage++;
    	loader.request("http://" + AppConfig.httpHost + "/bamservice/index.php/data/getcatalog", "POST", true, true);
        requestStep = REQ_CATALOG;
        catalogState = 1;
    }

    public final void onResponse() {
    	// After an error, cancel or account fetch cleared the loader, late callbacks are ignored.
    	if (loader == null) return;
        // A failed or timed-out step always ends the chain and shows a yes/no prompt, whose left
        // key retries from the menu.
        if (loader.failed || loader.timedOut) {
        	if (requesting) {
        		loader = null;
                showText(-1, Resources.getString("MENU_CHECK_CONF"));
                requesting = false;
                setState(STATE_CONF_YES_NO);
        	} else {
        		loader = null;
        		showText(-1, Resources.getString("MENU_RETRY"));
        		setState(STATE_CONF_YES_NO);
        	}
        } else {
            // A cancelled download shows the cancel text and returns to the menu on the next soft
            // key.
            if (loader.cancelled) {
                showText(-1,Resources.getString("MENU_CANCEL"));
                loader = null;
                setState(STATE_MSG);
            } else {
                requesting = false;
                // The catalog reply goes to the news list; a pending info notice is shown before
                // switching to it.
                if (requestStep == REQ_CATALOG) {
                    ((NewsListScreen) getScreen(SCR_NEWS)).showNews(loader.getData());
                    if (notice != null) {
                         showText(-1, notice);
                    	 showingNotice = true;
                         setTitle(Resources.getString("MENU_TITLE_INFO"));
                         setButtons("", Resources.getString("SFK_BACK"));
                    } else {
                    	 showScreen(SCR_NEWS);
                    	 slideTo(SCR_NEWS, this, 1);  
                    }                	
                } else if (requestStep == REQ_ID) {
                	// Any exception from parsing the id or writing the store ends the chain with
                	// the invalid-configuration prompt.
                	try {
                		AccountStore.getInstance().parseGetId(loader.getData());
                		AccountStore settings = AccountStore.getInstance();
	        			byte[][] data = new byte[][] { 
	        					settings.getAccountId().getBytes(),
	        					settings.getRecordId().getBytes()
	        			};
	        			// reconstructing record store
	        			try {
	        				// The store is deleted and rebuilt so it always holds exactly two
	        				// records in order, account id then record id; deleting a store that
	        				// does not exist throws and is caught here.
	        				RecordStore.deleteRecordStore("bamoi_config");
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			}
	        			RecordStore store = RecordStore.openRecordStore("bamoi_config", true);
	        			for (int i = 0; i < data.length; i++)
	        				store.addRecord(data[i], 0, data[i].length);
	            		store.closeRecordStore();
	            	} catch (Exception e) {
	            		loader = null;
	            		showText(-1, Resources.getString("MENU_CONF_INVALID"));
	            		setState(STATE_CONF_YES_NO);
	            		return;
	            	}
					// The chain goes on to the messages on the data endpoint, without the agent
					// value, and keeps the 3-segment bar set when the getid request started.
					requestStep = REQ_MESSAGE;
	            	Hashtable params = new Hashtable();
	            	params.put("copy_id", AccountStore.getInstance().getAccountId());
				   	params.put("rid", AccountStore.getInstance().getRecordId());
				   	loader.currentPage++;
				   	loader.request("http://" + AppConfig.httpHost + "/bamservice/index.php/data/getmessage", "POST", false, params);
                } else if (requestStep == REQ_MESSAGE) {
                	try {
                		Message.getInstance().parseMessages(loader.getData());
                	} catch (Exception e) {
						loader = null;
						showText(-1, Resources.getString("MENU_RETRY"));
						setState(STATE_CONF_YES_NO);
						return;
                	}
					// Set even when there are no messages, so later account requests skip straight
					// to the account endpoint.
					messagesLoaded = true;
					if (accountRequested) {
						requestAccount();
						return;
					}
                	// Type 1 holds the update URL and type 2 an info notice; a later message of
                	// the same type replaces an earlier one.
                	if (Message.getInstance().getMessages() != null 
                			&& Message.getInstance().getMessages().size() > 0) {
                		for (int i = 0; i < Message.getInstance().getMessages().size(); i++) {
                			Message msg = (Message)Message.getInstance().getMessages().elementAt(i);
                			switch(msg.getType()) {                        
	                        	case 1: // update
	                        		downloadUrl = msg.getText();
	                        		break;	                        
	                        	case 2: // info
	                        		notice = msg.getText();
	                        		break;
                			}
                		}
                	}
                	// With no update URL the chain goes straight on to the catalog; otherwise the
                	// update prompt waits for a key.
                	if (downloadUrl == null) {
                		requestCatalog();
                	} else {
                		setTitle(Resources.getString("MENU_TITLE_UPDATE"));
                		setButtons(Resources.getString("SFK_NO"), Resources.getString("SFK_YES"));
    		            showText(REQ_UPDATE, Resources.getString("MENU_UPDATE"));
                	}
				} else if (requestStep == REQ_ACCOUNT) {
					System.out.println("Accoutn: [" + new String(loader.getData()) + "]");
					ListScreen screen = (ListScreen) getScreen(SCR_HELP);
					screen.onSizeChanged(getWidth(), getHeight());
					// The account page text is decoded as UTF-8.
					try {
						screen.setContent(Resources.getString("MENU_ACC"), new String(loader.getData(), "UTF-8"));
					} catch (UnsupportedEncodingException ex) {
						ex.printStackTrace();
					}
					showScreen(SCR_HELP);
					slideTo(SCR_HELP, this, 1);
                }
            }
        }
        pendingRepaints = 3;
    }

    public final void onFocusChanged(boolean visible) {
        // The frame delay is set to 50 whether the screen gains or loses focus.
        GameLoop.getInstance().setFrameDelay(50);
    }

    public final void onPause() {
        // Pausing cancels any download, and the overlay's cancel path then reports back through
        // onResponse.
        if (loader != null)
            loader.cancel();
        pendingRepaints = 2;
    }
    /**
     * Besides wrapping and placing the text, this sets requestStep, which decides later key
     * handling and painting.
     */
    private void showText(int requestStep, String text) {
		messageText = text;
		lines = wrapText(messageText, assets.menuFont, assets.contentFont, this.getWidth() - 10);
		if (textView == null) {
			// Created once, with the size at the first call; later calls only move and resize it
			// through setBounds.
			textView = new ScrollingTextView(assets.contentFont, assets.menuFont, 0, Layout.barHeight + 1, this.getWidth(), this.getHeight() - 2 * Layout.barHeight);
		}
		this.requestStep = requestStep;
		int textHeight = assets.contentFont.textHeight() * lines.size();
		int y = 0;
		System.out.println(textHeight);
		// Short text is centred vertically between the bars, e.g. height 320, bars 30 and 5 lines
		// of 16 px give (320 - 60 - 80) / 2 + 30 = 120; longer text starts right under the header.
		if (drawEnabled) {
			if (textHeight < this.getHeight() - 2*Layout.barHeight)
				y = (this.getHeight() - 2*Layout.barHeight - textHeight) / 2 + Layout.barHeight;
			else
				y = Layout.barHeight;
			textView.setBounds(0, y, this.getWidth(), this.getHeight() - Layout.barHeight - Layout.barHeight);
		} else {
			if (textHeight < this.getHeight())
				y = (this.getHeight() - textHeight) / 2;
			else
				y = 0;
			textView.setBounds(0, y, this.getWidth(), this.getHeight());
		}
		textView.setText(text);
	}
}
