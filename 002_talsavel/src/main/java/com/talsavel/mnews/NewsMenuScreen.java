package com.talsavel.mnews;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import com.talsavel.framework.App;
import com.talsavel.framework.EventListener;
import com.talsavel.framework.ListMenu;
import com.talsavel.framework.Painter;
import com.talsavel.framework.ScrollingTextView;
import com.talsavel.framework.StringTable;
import unnamed.AppInfo;
import unnamed.Category;
import unnamed.CategoryStore;
import unnamed.Record;
import unnamed.ResponseCache;
import unnamed.TrafficStats;

public final class NewsMenuScreen extends BaseScreen implements EventListener, CommandListener {

    private boolean exitConfirm = false;

    private int screenState = STATE_SPLASH;
    private static final int STATE_SPLASH = 1;
    private static final int STATE_INIT = 2;
    private static final int STATE_UPDATED = 3;
    private static final int STATE_INVALID = 4;
    private static final int STATE_THANKS = 6;

    private int loadStep = 0;
    private static final int STEP_CATALOG = 1;
    private static final int STEP_GET_ID = 3;
    private static final int STEP_GET_MESSAGE = 4;
    private static final int STEP_UPDATE = 5;

    private int catalogState = -1;
    private static final int CATALOG_LOADING = 1;

    private static boolean messagesLoaded = false;
    private static int selectedCategory = -1;

    private Image logo;

    private long logoStartTime;

    private DownloadScreen connection;

    private boolean showingNotice;
    private Vector menuItems;
    private String currentText;

    private ScrollingTextView textPanel;

    private String updateUrl;
    private String noticeText;
    private boolean awaitingResponse;

    private long resultTime;

    private ListMenu menu;

    private Command okCommand;
    private Command backCommand;
    private TextBox phoneBox;
    private String phoneNumber;
    private Alert alert;
    private Command returnCommand;
    private Displayable returnScreen;

    private int pressX, pressY;

    public NewsMenuScreen(UiResources resources) {
        super(resources);

        menuItems = new Vector(10);
        updateUrl = null;
        noticeText = null;
        awaitingResponse = false;
        returnCommand = new Command("Quay lai", Command.CANCEL, 1);
    }

    public final void onEnter() {
        if (screenState == STATE_SPLASH) {
            setState(STATE_SPLASH);
            setSoftLabels(StringTable.getString("SFK_SELECT"), StringTable.getString("SFK_EXIT"));
        }

        connection = null;
        scrollSpeed = 5;
        setTitle(StringTable.getString("MENU_TITLE"));

        /* Init menu */
        if (menu == null) {
            menu = new ListMenu(this, resources.titleFont, resources.smallFont);

            menu.addItem(6, 1 + ". " + StringTable.getString("CHANEL_TITLE"));
            menu.addItem(1, 2 + ". " + StringTable.getString("MENU_XOSO"));
            menu.addItem(2, 3 + ". " + StringTable.getString("MENU_BONGDA"));
            menu.addItem(3, 4 + ". " + StringTable.getString("MENU_GIAITRI"));
            menu.addItem(4, 5 + ". " + StringTable.getString("MENU_THITRUONG"));
            menu.addItem(5, 6 + ". " + StringTable.getString("MENU_DOANHNGHIEP"));
            menu.addItem(65281, 7 + ". " + StringTable.getString("MENU_SEND"));
            menu.addItem(65282, 8 + ". " + StringTable.getString("MENU_HELP"));
            menu.addItem(65283, 9 + ". " + StringTable.getString("MENU_ABOUT"));
        }

        if (!drawEnabled) {
            menu.setBounds(0, 0, getScreenWidth(), getScreenHeight());
        } else {
            menu.setBounds(0, SoftKeyBar.height, getScreenWidth(), getScreenHeight() - SoftKeyBar.height - SoftKeyBar.height);
        }

        setSoftLabels(StringTable.getString("SFK_SELECT"), StringTable.getString("SFK_EXIT"));
    }

    public final void onExit() {
        logo = null;
    }

    public final void onPause() {
        if (menu != null) {
            menu.update();
        }

        if (connection != null) {
            connection.onPause();
        }

        if (screenState == STATE_SPLASH &&
                System.currentTimeMillis() - logoStartTime > 2500L) {
            setState(STATE_INIT);
        }

        if (screenState == STATE_THANKS) {
            if (System.currentTimeMillis() - resultTime > 3000) {
                App.getInstance().goBack();
            }
        }
    }

    public final void paintContent(Painter g, int coordType) {
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        paintHeader(g, coordType);

        menu.paintItems(g, coordType);

        paintFooter(g, coordType);
    }

    public final void paint(Painter g) {
        if (scrollOffset != 0) {
            super.paintChild(g);
            return;
        }

        g.setClip(0, 0, getScreenWidth(), getScreenHeight());

        if (screenState == STATE_SPLASH) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            g.drawImage(logo, getScreenWidth() / 2, getScreenHeight() / 2, 3);
            return;
        }

        if (exitConfirm) {
            g.setClip(0, 0, getScreenWidth(), getScreenHeight());

            g.setColor(-1);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());

            paintHeader(g, 0);

            g.setColor(0x000000);
            resources.largeFont.drawCentered(g, StringTable.getString("MENU_EXIT_CONF"), getScreenWidth() / 2,
                    getScreenHeight() / 2, 3);

            paintFooter(g, 0);
            return;
        }

        if (loadStep == STEP_UPDATE) {
            paintTextView(g);
            return;
        }

        if (screenState == STATE_UPDATED || screenState == STATE_INVALID) {
            paintTextView(g);
            return;
        }

        if (screenState == STATE_THANKS) {
            paintTextView(g);
            return;
        }

        if (scrollSpeed <= 0) {
            if (connection != null) {
                connection.paint(g);
            }
            return;
        }

        if (screenState == STATE_INIT) {
            if (scrollSpeed > 0) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            }

            if (showingNotice) {
                paintTextView(g);
                return;
            }

            menu.paintItems(g, 0);

            paintHeader(g, 0);
            paintFooter(g, 0);
            if (connection != null) {
                if (scrollSpeed > 0) {
                    paintBackground(g);
                }
                connection.paint(g);
            }
        }

        scrollSpeed--;
    }

    private void paintTextView(Painter g) {
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());

        g.setColor(0xffffff);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());

        paintHeader(g, 0);

        textPanel.drawText(g, 0);

        paintFooter(g, 0);
    }

    public final void onKey(int key) {
        if (scrollOffset != 0) {
            return;
        }

        if (loadStep == STEP_UPDATE) {
            switch (key) {
                case -256:
                case -32:
                    loadCategory();
                    menuItems.removeAllElements();
                    break;
                case -64:
                    try {
                        App.getInstance().getMidlet().platformRequest(updateUrl);
                        App.getInstance().goBack();
                    } catch (Throwable t) {
                    }
                    break;
            }
            return;
        }

        if (showingNotice && (key == -256 || key == -64)) {
            scrollSpeed = -1;
            showingNotice = false;
            setTitle(StringTable.getString("MENU_TITLE"));
            setSoftLabels(StringTable.getString("SFK_SELECT"), StringTable.getString("SFK_EXIT"));
            showTab(7);
            return;
        }

        if (connection != null) {
            connection.onKey(key);
            return;
        }

        scrollSpeed = 3;

        if (key == -1048576) {
            App.getInstance().reset();
            if (!drawEnabled) {
                menu.setBounds(0, 0, getScreenWidth(), getScreenHeight());
            } else {
                menu.setBounds(0, SoftKeyBar.height, getScreenWidth(), getScreenHeight() - SoftKeyBar.height - SoftKeyBar.height);
            }
            showText(loadStep, currentText);
            return;
        } else if (key == -2097152) {
            drawEnabled = !drawEnabled;

            if (drawEnabled) {
                menu.setBounds(0, SoftKeyBar.height, getScreenWidth(), getScreenHeight() - SoftKeyBar.height - SoftKeyBar.height);
            } else {
                menu.setBounds(0, 0, getScreenWidth(), getScreenHeight());
            }

            return;
        }

        if (exitConfirm) {
            if (key == -64 || key == -16) {
                int time = TrafficStats.elapsedMillis / 1000;
                if (time == 0) {
                    time = 1;
                }

                int size = TrafficStats.totalBytes / 1024;
                if (size <= 0 && TrafficStats.totalBytes != 0) {
                    size = 1;
                }

                int speed = size / time;

                if (speed <= 0 && size != 0) {
                    speed = 1;
                }

                showText(-1, StringTable.getString("MENU_THK_1") + "\n \n" +
                        StringTable.getString("MENU_THK_2") + size + "kb\n " +
                        StringTable.getString("MENU_THK_3") + speed + "kbps");

                resultTime = System.currentTimeMillis();

                exitConfirm = false;

                screenState = STATE_THANKS;

                setSoftLabels(" ", " ");
                return;
            } else if (key == -32) {
                exitConfirm = false;
                setTitle(StringTable.getString("MENU_TITLE"));
                setSoftLabels(StringTable.getString("SFK_SELECT"), StringTable.getString("SFK_EXIT"));
            }
            return;
        }

        if (connection != null) {
            if (connection.failed) {
                connection = null;
            }
            return;
        }

        if (screenState == STATE_SPLASH) {
            setState(STATE_INIT);
            return;
        }

        if (screenState == STATE_INIT) {
            if (key == -64) {
                exitConfirm = true;
                setTitle("");
                setSoftLabels(StringTable.getString("SFK_NO"), StringTable.getString("SFK_EXIT"));
                return;
            }

            if (key == -32) {
                menu.onKey(-16);
            } else {
                menu.onKey(key);
            }
        } else if (screenState == STATE_UPDATED || screenState == STATE_INVALID) {
            switch (key) {
                case -64:
                    break;
                case -32:
                    onEvent(-1, 6, menu, null);
                    break;
                default:
                    textPanel.scroll(key);
                    return;
            }

            setState(STATE_INIT);

            showingNotice = false;
            menuItems.removeAllElements();
        }

    }

    public final void onPointerPressed(int x, int y) {
        scrollSpeed = 3;

        pressX = x;
        pressY = y;
    }

    public final void onPointerReleased(int x, int y) {

    }

    public final void onPointerDragged(int x, int y) {
        if (drawEnabled && y > getScreenHeight() - SoftKeyBar.height) {
            if (x < getScreenWidth() / 2) {
                onKey(-32);
            } else {
                onKey(-64);
            }
        } else {
            int dx = x - pressX;
            int dy = y - pressY;

            if (screenState == STATE_INIT) {
                scrollSpeed = 3;
                if (Math.abs(dy) < 20) {
                    menu.onLocationChanged(pressX, pressY);
                } else {
                    menu.scrollBy(dy);
                }
            }
        }
    }

    private void setState(int state) {
        scrollSpeed = 3;

        switch (state) {
            case STATE_SPLASH:
                logo = UiResources.loadImage("logo.png");
                logoStartTime = System.currentTimeMillis();
                break;
            case STATE_INIT:
                setSoftLabels(StringTable.getString("SFK_SELECT"), StringTable.getString("SFK_EXIT"));
                if (catalogState == CATALOG_LOADING) {
                    menu.reset();
                }
                break;
            case STATE_UPDATED:
            case STATE_INVALID:
                setSoftLabels(StringTable.getString("SFK_YES"), StringTable.getString("SFK_NO"));
                break;
            default:
                break;
        }

        screenState = state;
    }

    public final void onEvent(int eventType, int index, Object source, Object data) {
        if (source == menu) {
            selectedCategory = index;

            if (index < 65281) {
                connection = DownloadScreen.instance;
                connection.screen = this;

                if ("".equals(AccountStore.getInstance().getAccountId())) {
                    System.out.println("GETID");
                    Hashtable params = new Hashtable();
                    MainMidlet midlet = (MainMidlet) App.getInstance().getMidlet();

                    String middId = midlet.getAppProperty("Build-id");
                    if (middId == null || "".equals(middId.trim())) {
                        params.put("build_id", "generic_notjad_mtin");
                    } else {
                        params.put("build_id", middId.trim());
                    }

                    params.put("version", ((MainMidlet) App.getInstance().getMidlet()).getVersion());

                    loadStep = STEP_GET_ID;
                    awaitingResponse = true;
                    connection.page = 1;
                    connection.setSegments(3);
                    connection.startDownload("http://203.0.113.10/mtin/service/index.php/data/getid", "POST", false, params);

                } else if (!messagesLoaded) {
                    System.out.println("GETMESSAGE");
                    loadStep = STEP_GET_MESSAGE;

                    Hashtable params = new Hashtable();
                    params.put("copy_id", AccountStore.getInstance().getAccountId());
                    params.put("rid", AccountStore.getInstance().getRecordId());

                    MainMidlet midlet = (MainMidlet) App.getInstance().getMidlet();
                    String agent = midlet.getAppProperty("Agent");
                    if (agent == null || "".equals(agent.trim())) {
                        agent = "";
                    }
                    params.put("agent", agent);

                    awaitingResponse = true;
                    connection.page = 1;
                    connection.setSegments(2);
                    connection.startDownload("http://203.0.113.10/mtin/service/index.php/data/getmessage", "POST", false, params);
                } else if (ResponseCache.getInstance().get(index) != null) {
                    System.out.println("USED CACHE");

                    ContentScreen2 content = (ContentScreen2) getTab(7);
                    content.setData(ResponseCache.getInstance().get(index));

                    if (content.content != null) {
                        showTab(7);
                        pushChild(7, this, 1);
                    }
                } else {
                    loadCategory();
                }
                ContentScreen2 content = (ContentScreen2) getTab(7);
                String tempData = data + "";

                if (tempData != null) {
                    int i = tempData.indexOf('.');
                    if (i > 0) {
                        tempData = tempData.substring(i + 1);
                    }
                } else {
                    tempData = "mTin";
                }

                content.setCategoryTitle(tempData);
                return;
            } else if (index == 65281) {
                okCommand = new Command("Dong y", Command.OK, 2);
                backCommand = new Command("Quay lai", Command.CANCEL, 1);

                phoneBox = new TextBox("", "", 15, TextField.NUMERIC);
                phoneBox.setCommandListener(this);
                phoneBox.addCommand(okCommand);
                phoneBox.addCommand(backCommand);
                phoneBox.setTitle("Nhap so dien thoai");

                Display.getDisplay(App.getInstance().getMidlet()).setCurrent(phoneBox);
                return;
            } else if (index == 65282) {
                SwipeMenuScreen content = (SwipeMenuScreen) getTab(1);
                content.setSize(getScreenWidth(), getScreenHeight());

                content.showMenu(StringTable.getString("MENU_HELP"), AppInfo.appName +
                        ((AccountStore.getInstance().getAccountId() != null && !"".equals(AccountStore.getInstance().getAccountId())) ? "\n \n$Số tài khoản\n" +
                        AccountStore.getInstance().getAccountId() + "\n" : "") +
                        ((AccountStore.getInstance().getAvatarUrl() != null && !"".equals(AccountStore.getInstance().getAvatarUrl())) ? "\n$Hạn dùng\n" +
                        AccountStore.getInstance().getAvatarUrl() + "\n" : ""));
                showTab(1);
                pushChild(1, this, 1);
                return;
            } else if (index == 65283) {
                SwipeMenuScreen content = (SwipeMenuScreen) getTab(1);
                content.setSize(getScreenWidth(), getScreenHeight());

                content.showMenu(StringTable.getString("MENU_ABOUT"), AppInfo.aboutText);
                showTab(1);
                pushChild(1, this, 1);
                return;
            }
        } else if (source == null) {
            String message = ((Category) CategoryStore.getInstance().getCategories().elementAt(index)).getName() + " "
                    + AccountStore.getInstance().getAccountId();
            submitPhone(((Category) CategoryStore.getInstance().getCategories().elementAt(index)).getId());
        }
    }

    private void loadCategory() {
        System.out.println("LOAD category: " + selectedCategory);
        connection.page++;
        connection.startDownload("http://203.0.113.10/mtin/service/index.php/data/getcatalog/" +
                selectedCategory, "POST", true, true);
        loadStep = STEP_CATALOG;
        catalogState = CATALOG_LOADING;
    }

    public final void onShow() {
        if (connection == null) {
            return;
        }

        if (connection.failed || connection.timedOut) {
            if (awaitingResponse) {
                connection = null;
                showText(-1, StringTable.getString("MENU_CHECK_CONF"));
                awaitingResponse = false;
                setState(STATE_UPDATED);
            } else {
                connection = null;
                showText(-1, StringTable.getString("MENU_RETRY"));
                setState(STATE_UPDATED);
            }

            scrollSpeed = 3;
            return;
        }

        if (connection.cancelled) {
            showText(-1, StringTable.getString("MENU_CANCEL"));
            connection = null;
            setState(STATE_INVALID);

            scrollSpeed = 3;
            return;
        }

        awaitingResponse = false;

        if (loadStep == STEP_CATALOG) {
            byte[] resultData = connection.getData();

            ContentScreen2 content = (ContentScreen2) getTab(7);
            content.setData(resultData);
            if (noticeText != null) {
                showingNotice = true;
                showText(-1, noticeText);
                setTitle(StringTable.getString("MENU_TITLE_INFO"));
                setSoftLabels("", StringTable.getString("SFK_BACK"));
            } else {
                showTab(7);
                pushChild(7, this, 1);
            }

            ResponseCache.getInstance().put(selectedCategory, resultData);
        } else if (loadStep == STEP_GET_ID) {
            try {
                AccountStore.getInstance().parseGetId(connection.getData());

                AccountStore accountInfo = AccountStore.getInstance();
                byte[][] data = new byte[][]{
                    accountInfo.getAccountId().getBytes(),
                    accountInfo.getRecordId().getBytes()
                };

                try {
                    RecordStore.deleteRecordStore("mtin");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                RecordStore rs = RecordStore.openRecordStore("mtin", true);

                for (int i = 0; i < data.length; i++) {
                    rs.addRecord(data[i], 0, data[i].length);
                }
                rs.closeRecordStore();
            } catch (Exception e) {
                connection = null;
                showText(-1, StringTable.getString("MENU_CONF_INVALID"));
                setState(STATE_UPDATED);
                return;
            }

            loadStep = STEP_GET_MESSAGE;

            Hashtable params = new Hashtable();
            params.put("copy_id", AccountStore.getInstance().getAccountId());
            params.put("rid", AccountStore.getInstance().getRecordId());

            connection.page++;
            connection.startDownload("http://203.0.113.10/mtin/service/index.php/data/getmessage",
                    "POST", false, params);
        } else if (loadStep == STEP_GET_MESSAGE) {
            try {
                Record.load();
                Record.parse(connection.getData());

                messagesLoaded = true;
            } catch (Exception e) {
            }

            Record.load();

            if (Record.getRecords() != null) {
                Record.load();
                if (Record.getRecords().size() > 0) {
                    int i = 0;
                    while (true) {
                        Record.load();
                        if (i >= Record.getRecords().size()) {
                            break;
                        }

                        Record.load();
                        Record record = (Record) Record.getRecords().elementAt(i);

                        switch (record.getType()) {
                            case 1:
                                updateUrl = record.getValue();
                                break;
                            case 2:
                                noticeText = record.getValue();
                                break;
                            default:
                                break;
                        }
                        i++;
                    }
                }
            }

            if (updateUrl == null) {
                loadCategory();
            } else {
                loadStep = STEP_UPDATE;

                setTitle(StringTable.getString("MENU_TITLE_UPDATE"));
                setSoftLabels(StringTable.getString("SFK_NO"), StringTable.getString("SFK_YES"));

                showText(STEP_UPDATE, StringTable.getString("MENU_UPDATE"));
            }
        }

        scrollSpeed = 3;
    }

    public final void onVisibilityChanged(boolean visible) {
        App.getInstance().setFrameRate(50);
    }

    public final void update() {
        if (connection != null) {
            connection.update();
        }

        scrollSpeed = 2;
    }

    private void showText(int step, String text) {
        currentText = text;
        menuItems = splitText(currentText, resources.smallFont, resources.largeFont, getScreenWidth() - 10);

        loadStep = step;

        if (textPanel == null) {
            textPanel = new ScrollingTextView(resources.largeFont, resources.smallFont,
                    0, SoftKeyBar.height + 1, getScreenWidth(), getScreenHeight() - (SoftKeyBar.height * 2));
        }

        int height = resources.largeFont.getHeight() * menuItems.size();
        int y = 0;

        System.out.println(height);
        if (!drawEnabled) {
            if (height < getScreenHeight()) {
                y = (getScreenHeight() - height) / 2;
            }
            textPanel.setBounds(0, y, getScreenWidth(), getScreenHeight());
        } else {
            if (height < getScreenHeight() - SoftKeyBar.height * 2) {
                y = (getScreenHeight() - SoftKeyBar.height * 2 - height) / 2 + SoftKeyBar.height / 2;
            } else {
                y = SoftKeyBar.height;
            }

            textPanel.setBounds(0, y, getScreenWidth(), getScreenHeight() - SoftKeyBar.height - SoftKeyBar.height);
        }

        textPanel.setText(currentText);
    }

    public final void commandAction(Command command, Displayable screen) {
        if (command == okCommand) {
            phoneNumber = phoneBox.getString();

            if ("".equals(phoneNumber)) {
                showAlert("Loi", "Vui long nhap so dien thoai hop le", AlertType.ERROR, phoneBox);
                return;
            }

            submitPhone(phoneNumber);
        } else if (command == backCommand) {
            Display.getDisplay(App.getInstance().getMidlet()).setCurrent(App.getInstance().getDisplayable());
        } else if (command == returnCommand) {
            Display.getDisplay(App.getInstance().getMidlet()).setCurrent(returnScreen);
        }
    }

    private void submitPhone(String category) {
        new SmsSendThread(this, category).start();
    }

    private void showAlert(String title, String text, AlertType type, Displayable nextScreen) {
        alert = new Alert(title, text, null, type);
        alert.addCommand(returnCommand);
        alert.setCommandListener(this);

        returnScreen = nextScreen;

        Display.getDisplay(App.getInstance().getMidlet()).setCurrent(alert);
    }

    static void showAlert(NewsMenuScreen screen, String title, String text, AlertType type, Displayable nextScreen) {
        screen.showAlert(title, text, type, nextScreen);
    }
}
