package com.talsavel.mnews;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.talsavel.framework.BaseCanvas;
import com.talsavel.framework.Graphics;
import com.talsavel.framework.ResultListener;
import com.talsavel.framework.Strings;
import com.talsavel.framework.TextPane;
import com.talsavel.framework.TextStyle;

import unnamed.Article;
import unnamed.ArticleList;
import unnamed.Service;
import unnamed.ServiceRegistry;
import unnamed.XmlNode;
import unnamed.XmlParser;

public class ArticleScreen extends MenuScreen implements ResultListener {

    private static int instanceCount = 0;
    private int selectedIndex = -1;
    /**
     * Collection of articles to navigate among.
     */
    ArticleList articles;
    Article article;
    /**
     * Index of the current article <br/>
     * P/s A duplicate of <code>articles.indexOf(article)</code>.
     */
    int index;
    ArticleView content = null;
    ArticleLoader loader;
    private Vector lines = new Vector(10);
    private TextPane pane;
    private MessageBox dialog;
    private boolean extendWarned = false;
    private int menuState;
    private String title2;
    private static Image rightArrow;
    private static Image leftArrow;
    private int touchX, touchY;

    public ArticleScreen(Assets assets) {
        super(assets);
    }

    public void createScreen() {
        if (rightArrow == null) {
            try {
                rightArrow = Image.createImage("/icon/rarrow.png");
                leftArrow = Image.createImage("/icon/larrow.png");
            } catch (Exception e) {
            }
        }
        if (content == null) {
            content = new ArticleView(this, assets.contentFont, assets.menuFont);
        }
        if (drawEnabled) {
            content.setBounds(0, Layout.lineHeight + 1, getWidth(), getHeight() - Layout.lineHeight - Layout.lineHeight);
        } else {
            content.setBounds(0, 0, getWidth(), getHeight());
        }
        setTitle(articles.getTitle());
        setButtons(Strings.get("SFK_DETAIL"), Strings.get("SFK_BACK"));
        content.setContent(article.title, article.summary + "", article.getInfo());
    }

    public void onFocusChanged(boolean gainedFocus) {
        super.state = 1;
        BaseCanvas.getInstance().setTickInterval(50);

    }

    public void tick() {
        if (loader != null) {
            loader.tick();
        }
    }

    public void paintContent(Graphics g, int yOffset) {
        paintAll(g, yOffset);
        content.paint(g, yOffset);
    }

    public void paint(Graphics g) {
        if (scrollOffset != 0) {
            paintScrolling(g);
            paintAll(g, scrollOffset);
            content.paint(g, scrollOffset);
        } else if (active) {
            assets.contentFont.drawString(g, "Đang gửi tin...", getWidth() / 2, getHeight() / 2, 3);
        } else if (super.state < 0) {
            if (loader != null) {
                loader.paint(g);
            }
        } else {
            paintFill(g, 0, -1);
            if (selectedIndex != 0 && menuState != 8 && menuState != 7 && menuState != 6) {
                paintAll(g, 0);
                content.paint(g, 0);
                if (content.isAnimating()) {
                    super.state++;
                }
                if (loader != null) {
                    paintShadow(g);
                    loader.paint(g);
                }
                super.state--;
            } else {
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
                paintTitleBar(g, 0);
                pane.paint(g, 0);
                paintFooter(g, 0);
            }
        }
    }

    final void refresh() {
        BaseCanvas.getInstance().updateSize();
        if (drawEnabled) {
            content.setBounds(0, Layout.lineHeight, getWidth(), getHeight() - Layout.lineHeight - Layout.lineHeight);
        } else {
            content.setBounds(0, 0, getWidth(), getHeight());
        }
        if (selectedIndex == 0 || menuState == 8 || menuState == 7 || menuState == 6) {
            layoutContent(menuState, title2);
        }
    }

    final void toggleOrientation() {
        drawEnabled = !drawEnabled;
        if (drawEnabled) {
            content.setBounds(0, Layout.lineHeight, getWidth(), getHeight() - Layout.lineHeight - Layout.lineHeight);
        } else {
            content.setBounds(0, 0, getWidth(), getHeight());
        }
    }

    public void onAction(int keys) {
        if (scrollOffset != 0) {
            return;
        } else if (this.active) {
            return;
        } else if (loader != null) {
            loader.onAction(keys);
            return;
        }
        if (keys == -1 << 20) {
            refresh();
            super.state = 1;
            return;
        } else {
            super.state = 1;
        }
        if (keys == -1 << 21) {
            toggleOrientation();
        } else if (menuState == 8 || menuState == 7 || menuState == 6) {
            switch (keys) {
                case -1 << 22:
                case -32:
                case -16: {
                    Service service = (Service) ServiceRegistry.getInstance().getServices().elementAt(0);
                    sendRequest(service.getKeyword() + " " + ConfigStore.getInstance().getId(), service.getAddress(), this);
                    setTitle(Strings.get("MENU_TITLE"));
                    break;
                }
                case -64:
                    if (menuState == 8) {
                        BaseCanvas.getInstance().exitApp();
                    }
                    setButtons(Strings.get("SFK_SELECT"), Strings.get("SFK_BACK"));
                    if (menuState == 7) {
                        menuState = 0;
                        onAction(-16);
                    }
                    menuState = 0;
                    setTitle(Strings.get("MENU_TITLE"));
                    break;
                default:
                    pane.handleKey(keys);
                    break;
            }
        } else if (selectedIndex != 0 && menuState != 8 && menuState != 7 && menuState != 6) {
            content.handleKey(keys);
            if (keys == -16 || keys == -32) {
                ArticleScreen detail = (ArticleDetailScreen) getScreen(6);
                boolean isCached = article.id.equals(detail.article != null ? detail.article.id : "");
                if (isCached) {
                    MenuScreen.showScreen(6);
                    slideTo(6, this, 1);
                } else if (!ConfigStore.getInstance().isSecondary() || ConfigStore.getInstance().getMode() == 0 || ConfigStore.getInstance().getMode() == 1 && extendWarned) {
                    loadArticle();
                } else if (ConfigStore.getInstance().getMode() == 2) {
                    layoutContent(6, ConfigStore.getInstance().getKey());
                    setTitle(Strings.get("TITLE_EXTEND"));
                    setButtons(Strings.get("SFK_SELECT"), Strings.get("SFK_NO"));
                } else if (ConfigStore.getInstance().getMode() == 1) {
                    layoutContent(7, ConfigStore.getInstance().getKey());
                    setTitle(Strings.get("TITLE_EXTEND"));
                    setButtons(Strings.get("SFK_SELECT"), Strings.get("SFK_NO"));
                    extendWarned = true;
                } else if (ConfigStore.getInstance().getMode() == 3) {
                    layoutContent(8, ConfigStore.getInstance().getKey());
                    setTitle(Strings.get("TITLE_ERROR"));
                    setButtons("", Strings.get("SFK_EXIT"));
                }
            } else if (keys == -256 || keys == -64) {
                MenuScreen.showScreen(2);
                slideTo(2, this, -1);
                ((ArticleListScreen) getScreen(2)).selection = index;
            } else if (keys == -4 || keys == -8) {
                turnPage(keys == -8);
            }
        } else {
            if (keys == -32) {
                selectedIndex = -1;
                onAction(-16);
            } else if (keys == -256 || keys == -64) {
                selectedIndex = -1;
                setButtons(Strings.get("SFK_DETAIL"), Strings.get("SFK_BACK"));
            } else {
                pane.handleKey(keys);
            }
        }
    }

    private void layoutContent(int type, String message) {
        this.title2 = message;
        lines = wrapText(title2, assets.menuFont, assets.contentFont, getWidth() - 10);
        menuState = type;
        if (pane == null) {
            pane = new TextPane(assets.contentFont, assets.menuFont,
                    0, Layout.lineHeight + 1, getWidth(), getHeight() - Layout.lineHeight - Layout.lineHeight);
        }
        int contentH = (assets.contentFont.getHeight() + TextStyle.lineSpacing) * lines.size();
        System.out.println("ContentH=" + (contentH));
        // Center the message vertically when it fits on the screen
        if (drawEnabled) {
            int y;
            if (contentH < getHeight() - Layout.lineHeight - Layout.lineHeight) {
                y = (getHeight() - Layout.lineHeight - Layout.lineHeight - contentH) / 2 + Layout.lineHeight;
            } else {
                y = Layout.lineHeight;
            }
            pane.setBounds(0, y, getWidth(), getHeight() - Layout.lineHeight - Layout.lineHeight);
        } else {
            int y;
            if (contentH < getHeight()) {
                y = (getHeight() - contentH) / 2;
            } else {
                y = 0;
            }
            pane.setBounds(0, y, getWidth(), getHeight());
        }
        pane.setText(message);
    }
    
    
    private void loadArticle() {
        if (loader != null) {
            try {
                loader.cancel();
            } catch (Exception ex) {
            }
        }
        ArticleDetailScreen next;
        next = (ArticleDetailScreen) getScreen(6);

        // Clear cached article
        next.headline = null;
        next.body = null;
        next.info = null;
        System.gc();

        loader = ArticleLoader.instance;
        loader.setPageCount(1);
        loader.listener = this;
        String url = "http://203.0.113.10/news/service/index.php/data/getcontent/" + article.id;
        Hashtable header;
        header = new Hashtable();
        header.put("copy_id", ConfigStore.getInstance().getId());
        header.put("token", ConfigStore.getInstance().getStatus());
        loader.request(url, "POST", true, header);
    }

    public void setTouchOrigin(int x, int y) {
        touchX = x;
        touchY = y;
    }

    public void handlePointerMove(int x, int y) {
    }

    public void handlePointerDrag(int x, int y) {
        if (drawEnabled && y > getHeight() - Layout.lineHeight) {
            if (x < getWidth() / 2) {
                onAction(-32);
            } else {
                onAction(-64);
            }
        } else {
            int dx = x - touchX;
            int dy = y - touchY;
            if (Math.abs(dx) > Math.abs(dy)) {
                if (Math.abs(dx) < 20) {
                    onAction(-32);
                } else if (dx < 0) {
                    onAction(-8);
                } else if (dx > 0) {
                    onAction(-4);
                }
            } else if (Math.abs(dy) < 20) {
                onAction(-32);
            } else if (dy < 0) {
                onAction(-2);
            } else {
                onAction(-1);
            }
        }
    }

    final void turnPage(boolean isPrevious) {
        if (isPrevious && index == articles.getArticles().size() - 1 || !isPrevious && index == 0) {
            return;
        }
        final Article next;
        if (isPrevious) {
            next = (Article) articles.getArticles().elementAt(++index);
        } else {
            next = (Article) articles.getArticles().elementAt(--index);
        }
        System.out.println("Next: " + index + " " + isPrevious);
        
        // Screens 4 and 5 take turns showing the article
        final ArticleScreen[] items = {(ArticleScreen) MenuScreen.getScreen(4), (ArticleScreen) MenuScreen.getScreen(5)};
        final ArticleScreen next2;
        final int s;
        if (this == items[0]) {
            next2 = items[1];
            s = 5;
        } else {
            next2 = items[0];
            s = 4;
        }
        showScreen(s);
        next2.articles = articles;
        next2.article = next;
        next2.index = index;
        slideTo(s, this, isPrevious ? 1 : -1);
    }

    public void onExit() {
        super.state = 2;
        selectedIndex = -1;
        if (loader.failed || loader.cancelled) {
            loader = null;
            layoutContent(-1, Strings.get("MENU_RETRY"));
            setButtons(Strings.get("SFK_YES"), Strings.get("SFK_NO"));
            selectedIndex = 0;
            return;
        } else if (loader.finished) {
            loader = null;
            return;
        }
        String content;
        content = "";
        try {
            String result = "UTF-8";
            byte[] myData = loader.getData();
            XmlNode response = XmlParser.parse(new ByteArrayInputStream(myData), result);
            content = response.getChild("content").getText();
        } catch (Throwable e) {
        }

        ArticleDetailScreen next;
        next = (ArticleDetailScreen) getScreen(6);
        next.articles = articles;
        next.article = article;
        next.index = index;
        String sep = "";
        if (article.summary.length() > 0
                && article.summary.charAt(article.summary.length()-1) != '\n'
                && !content.startsWith("\n")) {
            sep = "\n";
        }
        String title = article.title, body = article.summary + sep + content, info = article.getInfo();
        next.headline = title;
        next.body = body;
        next.info = info;
        if (article.imageCount > 0) {
            next.imageUrl = "http://203.0.113.10/news/service/index.php/data/getimage/" + article.id + "/" + "0/" + (getWidth() - 20) + "/" + getHeight();
        } else {
            next.imageUrl = null;
        }
        showScreen(6);
        slideTo(6, this, 1);
        loader = null;
        System.gc();
    }

    public void onResult(int source, int id, Object param) {
        if (source == 1) {
            if (id == 1) {
                ConfigStore.getInstance().setMode("0");
                menuState = -1;
                loadArticle();
            }
        } else if (param == null) {
            dialog = null;
            setButtons(Strings.get("SFK_SELECT"), Strings.get("SFK_BACK"));
            switch (source) {
                case 0:
                    // Reset mode
                    ConfigStore.getInstance().setMode("0");
                    onAction(-16);
                    break;
            }
        }
    }

    public final void stop() {
        if (loader != null) {
            loader.stop();
        }
        super.state = 2;
    }

    public final void setSize(int newWidth, int newHeight) {
        if (content != null) {
            content.setContent(article.title, article.summary + "", article.getInfo());
        }
    }

    public void paintFooter(Graphics g, int xOffset) {
        if (!drawEnabled) {
            return;
        }
        super.paintFooter(g, xOffset);
        if (BaseCanvas.getInstance().orientation == 0 && getWidth() >= 176 && rightArrow != null) {
            if (this.index > 0) {
                g.drawImage(leftArrow, getWidth() / 2 - 2 + xOffset, getHeight() - (Layout.lineWidth / 2), 10);
            }
            if (this.index < this.articles.getCount() - 1) {
                g.drawImage(rightArrow, getWidth() / 2 + 2 + xOffset, getHeight() - (Layout.lineWidth / 2), 6);
            }
        }
    }
}
