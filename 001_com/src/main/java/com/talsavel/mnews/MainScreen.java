package com.talsavel.mnews;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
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
import com.talsavel.framework.GfxContext;
import com.talsavel.framework.ListView;
import com.talsavel.framework.Resources;
import com.talsavel.framework.SelectionListener;
import com.talsavel.framework.WrappedTextView;
import unnamed.HelpText;
import unnamed.NetworkFetcher;
import unnamed.Subscription;
import unnamed.SubscriptionStore;
import unnamed.SystemMessage;

/**
 * Pantalla principal: menu, mensajes del servidor y registro por telefono.
 */
public final class MainScreen extends BaseScreen implements SelectionListener, CommandListener  {
    // event IDs
    public static final int MENU_CHANNELS =		1;
    public static final int MENU_SEND =			2;
    public static final int MENU_HELP =			3;
    public static final int MENU_ABOUT =		4;

    // soft keys
    private static final int KEY_SOFT_LEFT = -32;
    private static final int KEY_SOFT_RIGHT = -64;

    // screen states
    private final static int STATE_SPLASH_LOAD = 1;
    private final static int STATE_SPLASH = 2;
    private final static int STATE_CONF_YES_NO = 3;
    private final static int STATE_MSG = 4;
    private final static int STATE_THANKS = 6;
    
    // state variables
    private boolean exitConfirm = false;
    private int screenState = STATE_SPLASH_LOAD;
    private Image logoImage;

    private ProgressListener loader;
    private int requestStep = 0;
    private static final int REQ_CATALOG = 1;
    private static final int REQ_ID = 3;
    private static final int REQ_MESSAGE = 4;
    private static final int REQ_UPDATE = 5;

    /** estado local de catalogo */
    private int catalogState = -1;

    private ListView menu;
    private WrappedTextView messageList;
    private Vector lines = new Vector(10);
    private Command returnCommand = new Command("Quay lai", Command.CANCEL, 1);
    private boolean showingPrompt;
    private long messageTime;
    private boolean requesting = false;
    private long startTime;
    private String title;
    
    /** url de actualizacion */
    private String downloadUrl = null,
    /** mensaje de info */
            notice = null;

    /**
     * Constructor principal.
     * @param context reference to core midlet
     */
    public MainScreen(AppContext context) {
		super(context);
    }

    public final void showMenu() {
    	if (screenState == STATE_SPLASH_LOAD) {
    		setState(STATE_SPLASH_LOAD);
    		setSoftKeys(Resources.getString("SFK_SELECT"), Resources.getString("SFK_EXIT"));
    	}
        loader = null;
        idleFrames = 5;

        // page title
        setTitle(Resources.getString("MENU_TITLE"));		

        // MAIN MENU setup
        if (menu == null) {
            menu = new ListView(this, styles.textRenderer, styles.iconRenderer);
            menu.addItem(MENU_CHANNELS, (1) + ". " + Resources.getString("CHANEL_TITLE"));
            menu.addItem(MENU_SEND, (2) + ". " +  Resources.getString("MENU_SEND"));
            menu.addItem(MENU_HELP, (3) + ". " + Resources.getString("MENU_HELP")); //help
            menu.addItem(MENU_ABOUT, (4) + ". " + Resources.getString("MENU_ABOUT"));
        }
        if (fullscreen)
        	menu.setBounds(0, ListView.padding, this.screenWidth(), this.screenHeight() - ListView.padding - ListView.padding);
        else
        	menu.setBounds(0, 0, this.screenWidth(), this.screenHeight());
        setSoftKeys(Resources.getString("SFK_SELECT"), Resources.getString("SFK_EXIT"));
    }

    public final void releaseLogo() {
        logoImage = null;
    }

    public final void update() {
        if (menu != null)
            menu.commitTypedDigits();
        if (loader != null)
            loader.update();
        //update splash
        if (screenState == STATE_SPLASH_LOAD) {
            if (System.currentTimeMillis() - startTime > 2500)
                setState(STATE_SPLASH);			
        }
        // thanks message, then exit
        if (screenState == STATE_THANKS) {					
            if (System.currentTimeMillis() - messageTime > 3000)	
                GameLoop.getInstance().exitApp();
        }
    }

    public final void paint(GfxContext gfx, int offset) {
        gfx.setClip(offset, 0, this.screenWidth(), this.screenHeight());
        paintHeader(gfx, offset);
        menu.paint(gfx, offset);
        paintFooter(gfx, offset);
    }

    public final void paint(GfxContext gfx) {
        if (suspended != 0) {
            super.paintBase(gfx);
            return;
        }
        gfx.setClip(0, 0, this.screenWidth(), this.screenHeight());
        if (screenState == STATE_SPLASH_LOAD) {
            gfx.setColor(0xffffff);
            gfx.fillRect(0, 0, this.screenWidth(), this.screenHeight());
            gfx.drawImage(
                    logoImage,
                    this.screenWidth() / 2,
                    this.screenHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        } else {
        	if (exitConfirm) {
                gfx.setClip(0, 0, this.screenWidth(), this.screenHeight());
                gfx.setColor(-1);
                gfx.fillRect(0, 0, this.screenWidth(), this.screenHeight());
                paintHeader(gfx, 0);                
                gfx.setColor(0);
                styles.font.drawAnchored(gfx, Resources.getString("MENU_EXIT_CONF"),  this.screenWidth() / 2, this.screenHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                paintFooter(gfx, 0);
        	} else if (requestStep == REQ_UPDATE )
                paintList(gfx);
            else if (screenState == STATE_MSG || screenState == STATE_CONF_YES_NO)
                paintList(gfx);
            else if (screenState == STATE_THANKS) {            	
                paintList(gfx);
            } else {
                if (idleFrames <= 0) {
                    if (loader != null)
                        loader.paint(gfx);
                    return;
                }
                if (screenState == STATE_SPLASH) {
                    if (idleFrames > 0) {
                        gfx.setColor(0xffffff);
                        gfx.fillRect(0, 0, this.screenWidth(), this.screenHeight());
                    }
                    if (showingPrompt) {
                        paintList(gfx);
                        return;
                    } else {
                        menu.paint(gfx, 0);
                        paintHeader(gfx, 0);
                        paintFooter(gfx, 0);
                        if (loader != null) {
                            if (idleFrames > 0)
                                this.paintOverlay(gfx);
                            loader.paint(gfx);
                        }
                    }
                }
                idleFrames--;
            }
        }
    }
    
    private void paintList(GfxContext gfx) {
        gfx.setClip(0, 0, this.screenWidth(), this.screenHeight());
        gfx.setColor(0xffffff);
        gfx.fillRect(0, 0, this.screenWidth(), this.screenHeight());
        paintHeader(gfx, 0);  
        messageList.paint(gfx, 0);
        paintFooter(gfx, 0);
    }

    // ========================================================================
    // keys and touch
    // ========================================================================
    public final void onKeyPressed(int code) {
    	if (suspended != 0) return;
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
        if (showingPrompt && (code == -256 || code == KEY_SOFT_RIGHT)) {
            idleFrames = -1;
            showingPrompt = false;            
            setTitle(Resources.getString("MENU_TITLE"));
            setSoftKeys(Resources.getString("SFK_SELECT"), Resources.getString("SFK_EXIT"));
            switchTo(SCR_NEWS);
            return;
        }
        // passthrough keys while loading
        if (loader != null) {
            loader.handleKey(code);
            return;
        }
        // force a few repaints
        idleFrames = 3;
        // *** menu part ***
        if (code == -1048576) {
            // rotate/relayout
            GameLoop.getInstance().rotateScreen();	
            if (fullscreen)
            	menu.setBounds(0, ListView.padding, this.screenWidth(), this.screenHeight() - ListView.padding - ListView.padding);
            else
            	menu.setBounds(0, 0, this.screenWidth(), this.screenHeight());
            showList(requestStep, title);
            return;
        }
        if (code == -2097152) {
            fullscreen = !fullscreen;
            if (fullscreen)
            	menu.setBounds(0, ListView.padding, this.screenWidth(), this.screenHeight() - ListView.padding - ListView.padding);
            else
            	menu.setBounds(0, 0, this.screenWidth(), this.screenHeight());
            return; 
        }
        // *** below are state-dependent options ***
        if (exitConfirm) {
            if (code == KEY_SOFT_RIGHT || code == -16) {
            	int time =  NetworkFetcher.totalTimeMs / 1000;
            	if (time == 0)
            		time = 1;
            	int size = NetworkFetcher.totalBytes / 1024;
            	if (size <= 0 && NetworkFetcher.totalBytes != 0)
            		size = 1;
            	int speed = size / time;
            	if (speed <= 0 && size != 0)
            		speed = 1;
            	showList(-1, Resources.getString("MENU_THK_1") + "\n \n" + Resources.getString("MENU_THK_2") 
            			+ size + "kb\n " + Resources.getString("MENU_THK_3") + speed + "kbps");
                messageTime = System.currentTimeMillis();
            	exitConfirm = false;
            	screenState = STATE_THANKS;
            	setSoftKeys(" ", " ");
            } else if (code == KEY_SOFT_LEFT) {
            	exitConfirm = false;
            	setTitle(Resources.getString("MENU_TITLE"));
                setSoftKeys(Resources.getString("SFK_SELECT"), Resources.getString("SFK_EXIT"));
            }
            return;
        }
        if (loader != null) {
            if (loader.interrupted)
                loader = null;
            return;
        }
        if (screenState == STATE_SPLASH_LOAD) {
            setState(STATE_SPLASH);
            return;
        }
        if (screenState == STATE_SPLASH) {
            if (code == KEY_SOFT_RIGHT) {
                exitConfirm = true;
                setTitle("");
                setSoftKeys(Resources.getString("SFK_NO"), Resources.getString("SFK_EXIT"));
            } else if (code == KEY_SOFT_LEFT) { // select event
                menu.handleKey(-16);
                return;
            } else {
                menu.handleKey(code);
                return;
            }
        }
        if (screenState == STATE_CONF_YES_NO || screenState == STATE_MSG) {
            switch (code) {
                case KEY_SOFT_LEFT: // select event
                    onEvent(-1, 1, menu); // retry channels request
                    break;
                case KEY_SOFT_RIGHT:
                    break;
                default: {
	                messageList.handleKey(code);
	                return;
                }
            }
            setState(STATE_SPLASH);
            showingPrompt = false;
            lines.removeAllElements();
        }
    }

    private int touchStartX, touchStartY;
    
    public final void setTouchStart(int x, int y) {    	
    	idleFrames = 3;
    	touchStartX = x;
    	touchStartY = y;
    }

    public final void onPointerPressed(int x, int y) {
    
    }
    
    public final void onPointerDragged(int x, int y) {
    	if (fullscreen && y > screenHeight() - ListView.padding) {
			if (x < screenWidth() / 2)
				onKeyPressed(KEY_SOFT_LEFT);
			else
				onKeyPressed(KEY_SOFT_RIGHT);
			return;
    	}
    	int dx = x - touchStartX;
    	int dy = y - touchStartY;
    	
    	if (screenState == STATE_SPLASH) {
    		idleFrames = 3;
    		if (Math.abs(dy) < 20) {
    			menu.handlePointer(touchStartX, touchStartY);
    		} else {
    			menu.scrollPage(dy);
    		}
    	}
    }
    
    /** Switches the screen state and forces a few repaints. */
    private void setState(int newState) {
        idleFrames = 3;
        switch (newState) {
            // *** "splash" page states ***
            case STATE_SPLASH_LOAD:
                // logo bg
                logoImage = AppContext.loadImage("logo.png");
                AppContext.loadImage("bgr.png");
                startTime = System.currentTimeMillis();
                break;                
            // main menu state
            case STATE_SPLASH:
                setSoftKeys(Resources.getString("SFK_SELECT"), Resources.getString("SFK_EXIT"));
                if (catalogState == 1)
                    menu.resetScroll();
                break;
            // yes/no prompts and errors
            case STATE_CONF_YES_NO:
            case STATE_MSG:
                setSoftKeys(Resources.getString("SFK_YES"), Resources.getString("SFK_NO"));
                break;
        }
        screenState = newState;
    }

    public final void onEvent(int event, int action, Object selectable) {
        if (selectable == menu) {
            if (action == MENU_CHANNELS) {
            	NewsListScreen nls = ((NewsListScreen) getScreen(SCR_NEWS));
            	if (nls.list != null) {
            		switchTo(SCR_NEWS);
                    openScreen(SCR_NEWS, this, 1);
                    return;
            	}
                loader = ProgressListener.instance;
                loader.listener = this;
                // trick: si tenemos copy id, pedir los mensajes
                if (!"".equals(AppSettings.getInstance().getCopyId())) {
                	requestStep = REQ_MESSAGE;
                	Hashtable params = new Hashtable();
                	params.put("copy_id", AppSettings.getInstance().getCopyId());
        			params.put("rid", AppSettings.getInstance().getRid());
        			MainMidlet main = (MainMidlet)GameLoop.getInstance().getMidlet();
        			String agent = main.getAppProperty("Agent");
        			if (agent == null || "".equals(agent.trim()))
        				agent = "";
        			params.put("agent", agent);
        			requesting = true;
        			loader.retries = 1;
        			loader.setStage(2);
        			loader.request("http://203.0.113.1/bamservice/index.php/data/getmessage", "POST", false, params);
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
                	params.put("version", main1.getAppProperty("MIDlet-Version"));
                	requestStep = REQ_ID;
                	requesting = true;
                	loader.retries = 1;
                	loader.setStage(3);
                	loader.request("http://203.0.113.1/bamservice/index.php/data/getid", "POST", false, params);
                }
            } else if (action == MENU_SEND) {
            	okCommand = new Command("Dong y", Command.OK, 2);
            	backCommand = new Command("Quay lai", Command.CANCEL, 1);
            	phoneBox = new TextBox("", "", 15, TextField.NUMERIC);
            	phoneBox.setCommandListener(this);
            	phoneBox.addCommand(okCommand);
            	phoneBox.addCommand(backCommand);
            	phoneBox.setTitle("Nhap so dien thoai");
            	Display.getDisplay(GameLoop.getInstance().getMidlet()).setCurrent(phoneBox);
            } else if (action == MENU_HELP) {
            	ListScreen help = (ListScreen) BaseScreen.getScreen(BaseScreen.SCR_HELP);
        		help.setSize(this.screenWidth(), this.screenHeight());
        		help.setContent(Resources.getString("MENU_HELP"), HelpText.controlsHelp);
                switchTo(SCR_HELP);
                openScreen(SCR_HELP, this, 1);
            } else if (action == MENU_ABOUT) {
            	ListScreen help = (ListScreen) BaseScreen.getScreen(BaseScreen.SCR_HELP);
        		help.setSize(this.screenWidth(), this.screenHeight());
        		help.setContent(Resources.getString("MENU_ABOUT"), HelpText.aboutText);
                switchTo(SCR_HELP);
                openScreen(SCR_HELP, this, 1);
            }
        } else if (selectable == null) { // channel menu
        	 new StringBuffer().append(((Subscription)SubscriptionStore.getInstance().getSubscriptions().elementAt(action)).getName())
             .append(" ").append(AppSettings.getInstance().getCopyId()).toString();
        	startRegistration(((Subscription)SubscriptionStore.getInstance().getSubscriptions().elementAt(action)).getId());
        }		
    }

    // ========================================================================
    // network operations
    // ========================================================================
    
    private void requestCatalog() {
    	loader.retries++;
    	loader.request("http://203.0.113.1/bamservice/index.php/data/getcatalog", "POST", true, true);
        requestStep = REQ_CATALOG;
        catalogState = 1;
    }

    public final void onResponse() {
    	if (loader == null) return;
        if (loader.loading || loader.interrupted) {
        	if (requesting) {
        		loader = null;
                showList(-1, Resources.getString("MENU_CHECK_CONF"));
                requesting = false;
                setState(STATE_CONF_YES_NO);
        	} else {
        		loader = null;
        		showList(-1, Resources.getString("MENU_RETRY"));
        		setState(STATE_CONF_YES_NO);
        	}
        } else {
            if (loader.failed) {
                showList(-1,Resources.getString("MENU_CANCEL"));
                loader = null;
                setState(STATE_MSG);
            } else {
                requesting = false;
                if (requestStep == REQ_CATALOG) {
                    byte[] data = loader.getData();
                    ((NewsListScreen) getScreen(SCR_NEWS)).showNews(data);
                    if (notice != null) {
                    	 showingPrompt = true;
                         showList(-1, notice);
                         setTitle(Resources.getString("MENU_TITLE_INFO"));
                         setSoftKeys("", Resources.getString("SFK_BACK"));
                    } else {
                    	 switchTo(SCR_NEWS);
                    	 openScreen(SCR_NEWS, this, 1);  
                    }                	
                } else if (requestStep == REQ_ID) {
                	try {
                		AppSettings.getInstance().parseSettings(loader.getData());
                		AppSettings settings = AppSettings.getInstance();
	        			byte[][] data = new byte[][] { 
	        					settings.getCopyId().getBytes(),
	        					settings.getRid().getBytes()
	        			};
	        			// reconstructing record store
	        			try {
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
	            		showList(-1, Resources.getString("MENU_CONF_INVALID"));
	            		setState(STATE_CONF_YES_NO);
	            		return;
	            	}
					requestStep = REQ_MESSAGE;
	            	Hashtable params = new Hashtable();
	            	params.put("copy_id", AppSettings.getInstance().getCopyId());
				   	params.put("rid", AppSettings.getInstance().getRid());
				   	loader.retries++;
				   	loader.request("http://203.0.113.1/bamservice/index.php/data/getmessage", "POST", false, params);
                } else if (requestStep == REQ_MESSAGE) {
                	try {
                		SystemMessage.getInstance().parseMessages(loader.getData());
                	} catch (Exception e) {
                		
                	}
                	if (SystemMessage.getInstance().getMessages() != null 
                			&& SystemMessage.getInstance().getMessages().size() > 0) {
                		for (int i = 0; i < SystemMessage.getInstance().getMessages().size(); i++) {
                			SystemMessage msg = (SystemMessage)SystemMessage.getInstance().getMessages().elementAt(i);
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
                	if (downloadUrl == null) {
                		requestCatalog();
                	} else {
                		requestStep = REQ_UPDATE;
                		setTitle(Resources.getString("MENU_TITLE_UPDATE"));
                		setSoftKeys(Resources.getString("SFK_NO"), Resources.getString("SFK_YES"));
    		            showList(REQ_UPDATE, Resources.getString("MENU_UPDATE"));
                	}
                }
            }
        }
        idleFrames = 3;
    }

    public final void onVisibilityChanged(boolean visible) {
        GameLoop.getInstance().setFrameDelay(50);
    }

    public final void pause() {
        if (loader != null)
            loader.cancel();
        idleFrames = 2;
    }
    private void showList(int requestStep, String text) {
		title = text;
		lines = wrapText(title, styles.textRenderer, styles.font, this.screenWidth() - 10);
		this.requestStep = requestStep;
		if (messageList == null) {
			messageList = new WrappedTextView(styles.font, styles.textRenderer, 0, ListView.padding + 1, this.screenWidth(), this.screenHeight() - 2 * ListView.padding);
		}
		int listH = styles.font.getLineHeight() * lines.size();
		int y = 0;
		System.out.println(listH);
		if (fullscreen) {
			if (listH < this.screenHeight() - 2*ListView.padding)
				y = (this.screenHeight() - 2*ListView.padding - listH) / 2 + ListView.padding;
			else
				y = ListView.padding;
			messageList.setBounds(0, y, this.screenWidth(), this.screenHeight() - ListView.padding - ListView.padding);
		} else {
			if (listH < this.screenHeight())
				y = (this.screenHeight() - listH) / 2;
			else
				y = 0;
			messageList.setBounds(0, y, this.screenWidth(), this.screenHeight());
		}
		messageList.setText(text);
	}

	// ========================================================================
	// notices
	// ========================================================================
	private Command okCommand;
	private Command backCommand;
	private TextBox phoneBox;
	private String phoneNumber;
	private Alert alert;
	
	public final void commandAction(Command command, Displayable displayable) {		
		if (command == okCommand) {
			phoneNumber = phoneBox.getString();
			if ("".equals(phoneNumber)) {
				showAlert("Loi", "Vui long nhap so dien thoai hop le", AlertType.ERROR, phoneBox);
				return;
			}
			startRegistration(phoneNumber);
		} else if (command == backCommand) {
			Display.getDisplay(GameLoop.getInstance().getMidlet()).setCurrent(GameLoop.getInstance().getCanvas());
		} else if (command == returnCommand) {
    		Display.getDisplay(GameLoop.getInstance().getMidlet()).setCurrent(returnScreen);
		}
	}
	
	private void startRegistration(String phoneNumber) {
		new RegistrationThread(this, phoneNumber).start();
	}

	private void showAlert(String title, String message, AlertType type, Displayable nextDisplayable) {
		alert = new Alert(title, message, null, type);
		alert.addCommand(returnCommand);
		alert.setCommandListener(this);
		returnScreen = nextDisplayable;
		Display.getDisplay(GameLoop.getInstance().getMidlet()).setCurrent(alert);
	}

	static void displayAlert(MainScreen screen, String title, String message, AlertType type, Displayable nextDisplayable) {
		screen.showAlert(title, message, type, nextDisplayable);
	}
	private Displayable returnScreen;
}
