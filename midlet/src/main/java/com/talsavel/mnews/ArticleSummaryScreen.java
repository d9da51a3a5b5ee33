/*
 * Shows one article's title, description and date in an ArticleView, and on the detail key either
 * reuses detail screen 6, downloads the full text through ArticleLoader, or shows an account
 * message page chosen by AccountStore's count. While selectedIndex is 0 or menuState is 6, 7 or 8,
 * painting and keys go to a ScrollingTextView message pane instead of the article view. onResponse
 * parses the XML reply, fills screen 6 and slides to it; a failed, timed-out or unreadable reply
 * shows a retry page instead. turnPage alternates screens 4 and 5, handing each the catalog, item
 * and index before sliding.
 */
package com.talsavel.mnews;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Painter;
import com.talsavel.framework.Resources;
import com.talsavel.framework.ScrollableList;
import com.talsavel.framework.ScrollingTextView;
import com.talsavel.framework.SelectionListener;

import unnamed.AppConfig;
import unnamed.Catalog;
import unnamed.NewsItem;
import unnamed.Subscription;
import unnamed.SubscriptionStore;
import unnamed.XmlNode;
import unnamed.XmlParser;

public class ArticleSummaryScreen extends BaseScreen implements SelectionListener {

    private static int instanceCount = 0;
    /**
     * Stays -1 in normal article mode and is set to 0 only while the retry page from a failed load
     * is shown.
     */
    private int selectedIndex = -1;
    /**
     * Collection of articles to navigate among.
     */
    Catalog articles;
    NewsItem article;
    /**
     * Index of the current article <br/>
     * P/s A duplicate of <code>articles.indexOf(article)</code>.
     */
    int index;
    ArticleView content = null;
    /**
     * Non-null only while a download is pending; update ticks it, paint overlays it and onKey
     * hands it every key.
     */
    ArticleLoader loader;
    private Vector lines = new Vector(10);
    private ScrollingTextView pane;
    private ExpireScreen dialog;
    /**
     * Set once the count-1 warning has been shown, so the next detail press with count 1 loads the
     * article directly.
     */
    private boolean extendWarned = false;
    /**
     * 6, 7 and 8 mark the count-2, count-1 and count-3 message pages; -1 marks the retry page, 0
     * the article view.
     */
    private int menuState;
    private String title2;
    /**
     * Shared by all instances and loaded once; if loading fails they stay null and paintFooter
     * draws no arrows.
     */
    private static Image rightArrow;
    private static Image leftArrow;
    private int touchX, touchY;

    public ArticleSummaryScreen(Assets assets) {
        super(assets);
    }

    public void onEnter() {
        if (rightArrow == null) {
            try {
                rightArrow = Image.createImage("/icon/rarrow.png");
                leftArrow = Image.createImage("/icon/larrow.png");
            } catch (Exception e) {
            }
        }
        // The view is built once and reused when the screen is entered again.
        if (content == null) {
            content = new ArticleView(this, assets.contentFont, assets.menuFont);
        }
        if (drawEnabled) {
            content.setBounds(0, Layout.barHeight + 1, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
        } else {
            content.setBounds(0, 0, getWidth(), getHeight());
        }
        setTitle(articles.getCatalogName());
        setButtons(Resources.getString("SFK_DETAIL"), Resources.getString("SFK_BACK"));
        content.setContent(article.title, article.description + "", "(" + article.date + ")");
    }

    public void onFocusChanged(boolean gainedFocus) {
        // Requests one repaint and puts the frame delay back to 50 ms.
        super.pendingRepaints = 1;
        GameLoop.getInstance().setFrameDelay(50);

    }

    public void update() {
        if (loader != null) {
            loader.tick();
        }
    }

    public void paintContent(Painter g, int yOffset) {
        paintBars(g, yOffset);
        content.paint(g, yOffset);
    }

    public void paint(Painter g) {
        if (scrollOffset != 0) {
            paintScrolling(g);
            paintBars(g, scrollOffset);
            content.paint(g, scrollOffset);
        } else if (sendingSms) {
            assets.contentFont.drawTextAligned(g, "Đang gửi tin...", getWidth() / 2, getHeight() / 2, 3);
        } else if (super.pendingRepaints < 0) {
            if (loader != null) {
                loader.paint(g);
            }
        } else {
            paintFill(g, 0, -1);
            if (selectedIndex != 0 && menuState != 8 && menuState != 7 && menuState != 6) {
                paintBars(g, 0);
                content.paint(g, 0);
                // The increment cancels the decrement below, so frames keep coming until the view
                // stops scrolling.
                if (content.isScrolling()) {
                    super.pendingRepaints++;
                }
                if (loader != null) {
                    paintShadow(g);
                    loader.paint(g);
                }
                super.pendingRepaints--;
            } else {
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
                paintHeader(g, 0);
                pane.drawText(g, 0);
                paintFooter(g, 0);
            }
        }
    }

    /**
     * After rotating, the view is re-bounded and any message page is wrapped again to the new
     * width.
     */
    final void refresh() {
        GameLoop.getInstance().rotateScreen();
        if (drawEnabled) {
            content.setBounds(0, Layout.barHeight, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
        } else {
            content.setBounds(0, 0, getWidth(), getHeight());
        }
        if (selectedIndex == 0 || menuState == 8 || menuState == 7 || menuState == 6) {
            layoutContent(menuState, title2);
        }
    }

    /**
     * Flips whether the title and softkey bars are drawn and resizes the view to match.
     */
    final void toggleOrientation() {
        drawEnabled = !drawEnabled;
        if (drawEnabled) {
            content.setBounds(0, Layout.barHeight, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
        } else {
            content.setBounds(0, 0, getWidth(), getHeight());
        }
    }

    public void onKey(int keys) {
        // Keys are dropped during a slide or SMS send, and a pending loader takes them before any
        // screen logic.
        if (scrollOffset != 0) {
            return;
        } else if (this.sendingSms) {
            return;
        } else if (loader != null) {
            loader.onAction(keys);
            return;
        }
        // -1 << 20 is -1048576 and -1 << 21 is -2097152.
        if (keys == -1 << 20) {
            refresh();
            super.pendingRepaints = 1;
            return;
        } else {
            super.pendingRepaints = 1;
        }
        if (keys == -1 << 21) {
            toggleOrientation();
        } else if (menuState == 8 || menuState == 7 || menuState == 6) {
            switch (keys) {
                case -1 << 22:
                case -32:
                // On a message page the select keys send the first subscription's syntax plus the
                // account id to that subscription's number.
                case -16: {
                    Subscription service = (Subscription) SubscriptionStore.getInstance().getSubscriptions().elementAt(0);
                    sendSms(service.getSyntax() + " " + AccountStore.getInstance().getAccountId(), service.getNumber(), this);
                    setTitle(Resources.getString("MENU_TITLE"));
                    break;
                }
                case -64:
                    if (menuState == 8) {
                        GameLoop.getInstance().exitApp();
                    }
                    setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_BACK"));
                    // Re-running select with menuState 0 reaches the detail branch; since
                    // extendWarned is true and the count is 1, it loads the article.
                    if (menuState == 7) {
                        menuState = 0;
                        onKey(-16);
                    }
                    menuState = 0;
                    setTitle(Resources.getString("MENU_TITLE"));
                    break;
                default:
                    pane.scroll(keys);
                    break;
            }
        } else if (selectedIndex != 0 && menuState != 8 && menuState != 7 && menuState != 6) {
            content.handleKey(keys);
            if (keys == -16 || keys == -32) {
                NewsImageScreen detail = (NewsImageScreen) getScreen(6);
                // A cache hit means screen 6 already holds this newsId; with no article there, the
                // id is compared with the empty string.
                boolean isCached = article.newsId.equals(detail.article != null ? detail.article.newsId : "");
                if (isCached) {
                    BaseScreen.showScreen(6);
                    slideTo(6, this, 1);
                } else if (!AccountStore.getInstance().isCanWrite() || AccountStore.getInstance().getCount() == 0 || AccountStore.getInstance().getCount() == 1 && extendWarned) {
                    loadArticle();
                } else if (AccountStore.getInstance().getCount() == 2) {
                    layoutContent(6, AccountStore.getInstance().getMessage());
                    setTitle(Resources.getString("TITLE_EXTEND"));
                    setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_NO"));
                } else if (AccountStore.getInstance().getCount() == 1) {
                    layoutContent(7, AccountStore.getInstance().getMessage());
                    setTitle(Resources.getString("TITLE_EXTEND"));
                    setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_NO"));
                    extendWarned = true;
                } else if (AccountStore.getInstance().getCount() == 3) {
                    layoutContent(8, AccountStore.getInstance().getMessage());
                    setTitle(Resources.getString("TITLE_ERROR"));
                    setButtons("", Resources.getString("SFK_EXIT"));
                }
            } else if (keys == -256 || keys == -64) {
                // The channel screen's selectedIndex is set after the switch, to this article's
                // index.
                BaseScreen.showScreen(2);
                slideTo(2, this, -1);
                ((ChannelScreen) getScreen(2)).selectedIndex = index;
            } else if (keys == -4 || keys == -8) {
                turnPage(keys == -8);
            }
        } else {
            // In retry mode, -32 clears selectedIndex and re-runs select; with menuState -1 that
            // takes the detail branch and retries the load.
            if (keys == -32) {
                selectedIndex = -1;
                onKey(-16);
            } else if (keys == -256 || keys == -64) {
                selectedIndex = -1;
                setButtons(Resources.getString("SFK_DETAIL"), Resources.getString("SFK_BACK"));
            } else {
                pane.scroll(keys);
            }
        }
    }

    private void layoutContent(int type, String message) {
        this.title2 = message;
        // Lines are wrapped to the screen width minus 10 px, and the pane is created once on first
        // use.
        lines = wrapText(title2, assets.menuFont, assets.contentFont, getWidth() - 10);
        menuState = type;
        if (pane == null) {
            pane = new ScrollingTextView(assets.contentFont, assets.menuFont,
                    0, Layout.barHeight + 1, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
        }
        // Each line takes text height plus the list gap: 5 lines at 14 px with gap 4 give 90 px.
        int contentH = (assets.contentFont.textHeight() + ScrollableList.gap) * lines.size();
        System.out.println("ContentH=" + (contentH));
        // Center the message vertically when it fits on the screen
        if (drawEnabled) {
            int y;
            if (contentH < getHeight() - Layout.barHeight - Layout.barHeight) {
                // Example: height 320, barHeight 30 and contentH 100 give a pane top of (320 - 60
                // - 100) / 2 + 30 = 110.
                y = (getHeight() - Layout.barHeight - Layout.barHeight - contentH) / 2 + Layout.barHeight;
            } else {
                y = Layout.barHeight;
            }
            pane.setBounds(0, y, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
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
        // Any earlier request is cancelled first, and errors from the cancel are ignored.
        if (loader != null) {
            try {
                loader.cancel();
            } catch (Exception ex) {
            }
        }
        NewsImageScreen next;
        next = (NewsImageScreen) getScreen(6);

        // Clear cached article
        next.title = null;
        next.body = null;
        next.byline = null;
        System.gc();

        loader = ArticleLoader.instance;
        loader.setPageCount(1);
        loader.listener = this;
        // The article id goes in the path, and the account id and token go as the copy_id and
        // token headers.
        String url = "http://" + AppConfig.httpHost + "/news/service/index.php/data/getcontent/" + article.newsId;
        Hashtable header;
        header = new Hashtable();
        header.put("copy_id", AccountStore.getInstance().getAccountId());
        header.put("token", AccountStore.getInstance().getToken());
        loader.request(url, "POST", true, header);
    }

    public void onPointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
    }

    public void onPointerDragged(int x, int y) {
    }

    /**
     * A release in the bottom bar acts as the left or right softkey; otherwise the longer axis of
     * the movement decides the key.
     */
    public void onPointerReleased(int x, int y) {
        if (drawEnabled && y > getHeight() - Layout.barHeight) {
            if (x < getWidth() / 2) {
                onKey(-32);
            } else {
                onKey(-64);
            }
        } else {
            int dx = x - touchX;
            int dy = y - touchY;
            if (Math.abs(dx) > Math.abs(dy)) {
                // Movement under 20 px is a tap and selects. Press at (100, 200) and release at
                // (40, 210) gives dx -60 and dy 10, so -8.
                if (Math.abs(dx) < 20) {
                    onKey(-32);
                } else if (dx < 0) {
                    onKey(-8);
                } else if (dx > 0) {
                    onKey(-4);
                }
            } else if (Math.abs(dy) < 20) {
                onKey(-32);
            } else if (dy < 0) {
                onKey(-2);
            } else {
                onKey(-1);
            }
        }
    }

    final void turnPage(boolean isPrevious) {
        // Returns without moving when isPrevious is true at the last index or false at index 0;
        // true advances the index.
        if (isPrevious && index == articles.getNews().size() - 1 || !isPrevious && index == 0) {
            return;
        }
        final NewsItem next;
        if (isPrevious) {
            next = (NewsItem) articles.getNews().elementAt(++index);
        } else {
            next = (NewsItem) articles.getNews().elementAt(--index);
        }
        System.out.println("Next: " + index + " " + isPrevious);
        
        // Screens 4 and 5 take turns showing the article
        final ArticleSummaryScreen[] items = {(ArticleSummaryScreen) BaseScreen.getScreen(4), (ArticleSummaryScreen) BaseScreen.getScreen(5)};
        final ArticleSummaryScreen next2;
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

    public void onResponse() {
        super.pendingRepaints = 2;
        selectedIndex = -1;
        // Failure or timeout clears the loader and shows the retry page with Yes/No buttons; a
        // cancelled request is dropped silently.
        if (loader.failed || loader.timedOut) {
            loader = null;
            layoutContent(-1, Resources.getString("MENU_RETRY"));
            setButtons(Resources.getString("SFK_YES"), Resources.getString("SFK_NO"));
            selectedIndex = 0;
            return;
        } else if (loader.cancelled) {
            loader = null;
            return;
        }
        String content;
        content = "";
        try {
            String result = "UTF-8";
            byte[] myData = loader.getData();
            XmlNode response = XmlParser.parse(new ByteArrayInputStream(myData), result);
            // The article text is the text of the reply's content child.
            content = response.getChild("content").getText();
        } catch (Throwable e) {
            // An unreadable reply is a failed load: the retry page
            loader.failed = true;
            // Marking the load failed and recursing sends an unreadable reply to the retry branch
            // above.
            onResponse();
            return;
        }

        NewsImageScreen next;
        next = (NewsImageScreen) getScreen(6);
        next.articleList = articles;
        next.article = article;
        next.articleIndex = index;
        String sep = "";
        // A newline joins description and content only when the description is non-empty, does not
        // end in one and the content does not start with one: "Intro" and "Body" become
        // "Intro\nBody".
        if (article.description.length() > 0
                && article.description.charAt(article.description.length()-1) != '\n'
                && !content.startsWith("\n")) {
            sep = "\n";
        }
        String title = article.title, body = article.description + sep + content, info = "(" + article.date + ")";
        next.title = title;
        next.body = body;
        next.byline = info;
        if (article.imageCount > 0) {
            // The image is requested 20 px narrower than the screen and at full screen height.
            next.imageUrl = "http://" + AppConfig.httpHost + "/news/service/index.php/data/getimage/" + article.newsId + "/" + "0/" + (getWidth() - 20) + "/" + getHeight();
        } else {
            next.imageUrl = null;
        }
        showScreen(6);
        slideTo(6, this, 1);
        loader = null;
        System.gc();
    }

    public void onEvent(int source, int id, Object param) {
        // Source 1 with id 1 resets the count to "0" and starts the load at once.
        if (source == 1) {
            if (id == 1) {
                AccountStore.getInstance().setCount("0");
                menuState = -1;
                loadArticle();
            }
        } else if (param == null) {
            dialog = null;
            setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_BACK"));
            switch (source) {
                case 0:
                    // Reset mode
                    AccountStore.getInstance().setCount("0");
                    onKey(-16);
                    break;
            }
        }
    }

    public final void onPause() {
        if (loader != null) {
            loader.onPause();
        }
        // Two repaints are queued so the screen is redrawn after the pause.
        super.pendingRepaints = 2;
    }

    public final void onSizeChanged(int newWidth, int newHeight) {
        // Only an already-built view is refilled.
        if (content != null) {
            content.setContent(article.title, article.description + "", "(" + article.date + ")");
        }
    }

    public void paintFooter(Painter g, int xOffset) {
        if (!drawEnabled) {
            return;
        }
        super.paintFooter(g, xOffset);
        // Arrows appear only with the bars shown, rotation 0, a width of at least 176 and the
        // images loaded; left when an earlier article exists, right when a later one does.
        if (GameLoop.getInstance().rotation == 0 && getWidth() >= 176 && rightArrow != null) {
            if (this.index > 0) {
                g.drawImage(leftArrow, getWidth() / 2 - 2 + xOffset, getHeight() - (Layout.footerHeight / 2), 10);
            }
            if (this.index < this.articles.getNewsCount() - 1) {
                g.drawImage(rightArrow, getWidth() / 2 + 2 + xOffset, getHeight() - (Layout.footerHeight / 2), 6);
            }
        }
    }
}
