package com.talsavel.mnews;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.ListView;
import com.talsavel.framework.Painter;
import com.talsavel.framework.Resources;
import com.talsavel.framework.SelectionListener;
import unnamed.Catalog;
import unnamed.NewsItem;

/**
 * This screen displays a scrollable list of all the news titles from one catalog.
 */
public final class NewsListScreen2
    extends BaseScreen
    implements SelectionListener {
    /**
     * Handle to the listbox that will appear on the screen.
     */
    private ListView newsList;
    Catalog catalog;
    private NewsItem selectedNews = null;

    /**
     * index of the item at the top of the screen.
     */
    private int topIndex;

    /**
     * Initial item to activate on the list.
     */
    public int selectedIndex = 0;

    /**
     * Starts with no list; onEnter creates it on first use.
     */
    public NewsListScreen2(Assets app) {
        super(app);
    }

    /**
     * Fills the list with the catalog's news titles.
     */

    public void onEnter() {
        // Each rebuild starts scrolled to the first item.
        topIndex = 0;

        setButtons(Resources.getString("SFK_READ_NEWS"), Resources
            .getString("SFK_BACK"));

        NewsItem article;

        // The list is created once and reused by later rebuilds; only its bounds and items are
        // refreshed.
        if (newsList == null) {
            newsList = new ListView(this, assets.contentFont, assets.titleFont);

        }
        // With the bars shown the list is inset by Layout.barHeight at top and bottom, e.g. height 320 and
        // margin 30 give a 260 px list at y=30; onPointerReleased treats the bottom strip as soft keys.
        if (drawEnabled) {
            newsList.setBounds(0, Layout.barHeight, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
        } else {
            newsList.setBounds(0, 0, getWidth(), getHeight());
        }

        // Cleared first so a rebuild never appends titles twice.
        newsList.clearItems();

        int idx = 0;

        for (int i = 0; i < catalog.getNews().size(); i++) {
            article = (NewsItem) catalog.getNews().elementAt(i);

            // The item key is the catalog position, which onEvent uses to fetch the article;
            // labels count from 1, so position 0 shows "1. title".
            newsList.addItem(i, "" + (i + 1) + ". " + article.title);

        }

		System.out.println("channel screen: " + selectedIndex);
        newsList.setSelection(selectedIndex);

        setTitle(catalog.getCatalogName());

        // pendingRepaints counts full repaints still owed: 2 means two clear-and-redraw passes before
        // paint falls back to item-only repaints.
        pendingRepaints = 2;
    }

    public void onExit() {

    }

    public void update() {
        newsList.commitTypedDigits();
    }

    public void paint(final Painter gfx) {
        // While sliding only the base is painted and pendingRepaints is left unchanged.
        if (scrollOffset != 0) {

            super.paintScrolling(gfx);
            return;
        }
        if (pendingRepaints <= 0) {
            newsList.paintItems(gfx, 0, false);
        } else {

            gfx.setColor(0xffffff);

            gfx.fillRect(0, 0, getWidth(), getHeight());

            paintBars(gfx, 0);

            newsList.paint(gfx, 0);
        }
        // Keeps counting below zero; any value of zero or less means item-only repaints.
        pendingRepaints--;
    }

    public void paintContent(final Painter gfx, final int offset) {
        // Limits drawing to one screen width starting at offset, so chrome and list can be drawn
        // shifted sideways.
        gfx.setClip(offset, 0, getWidth(), getHeight());

        paintBars(gfx, offset);

        newsList.paint(gfx, offset);
    }

    /**
     * Handles key events.
     *
     * @param action hardware action code for the associated key event.
     */

    public void onKey(final int action) {

        // Keys are ignored while sliding.
        if (scrollOffset != 0) {

            return;
        }

		// screen rotation request
		if (action == -1048576) {
			// After rotation the bounds are recomputed with the same drawEnabled rule as
			// onEnter.
			GameLoop.getInstance().rotateScreen();

			if (drawEnabled) {
				newsList.setBounds(0, Layout.barHeight, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
			} else {
				newsList.setBounds(0, 0, getWidth(), getHeight());
			}

			pendingRepaints = 1;
			return;
		}
        pendingRepaints = 1;

		// full screen mode toggle
		if (action == -2097152) {
			// Flips the inset layout without rotating; only one full repaint is queued.
			drawEnabled = !drawEnabled;

			if (drawEnabled) {
				newsList.setBounds(0, Layout.barHeight, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
			} else {
				newsList.setBounds(0, 0, getWidth(), getHeight());
			}

			return;
		}

        // The list sees every key first; only keys it leaves unhandled reach the screen actions
        // below.
        if (newsList.handleKey(action) == true) {
            return;
        }

        // Both codes return to screen 7 with a backward transition (-1), the opposite direction
        // from opening an article.
        if (action == -256 || action == -64) {
            BaseScreen.showScreen(SCR_NEWS);
            slideTo(SCR_NEWS, this, -1);
        } else if (action == -32) {
            newsList.handleKey(-16);
        }
        // Keys the list consumes return earlier with pendingRepaints at 1; every other key path reaching
        // here gets 2.
        pendingRepaints = 2;
    }

    public void onPointerPressed(final int x, final int y) {
        dragStartX = x;
        dragStartY = y;
    }

    private int dragStartX;
    private int dragStartY;

    public void onPointerDragged(final int x, final int y) {

    }

    /**
     * Works from the drag start point set by onPointerPressed.
     */
    public void onPointerReleased(final int x, final int y) {
        int deltaX = x - dragStartX;
        int deltaY = y - dragStartY;

        if (drawEnabled) {

            // With the bars shown, a drag ending in the bottom margin acts as a soft key: the left half
            // sends -32, the right half -64 (back).
            if (y > getHeight() - Layout.barHeight) {
                if (x < getWidth() / 2) {
                    onKey(-32);
                } else {
                    onKey(-64);
                }
                return;
            }

        }

        // Vertical movement under 20 px counts as a tap at the start point; larger movement
        // scrolls by deltaY.
        if (Math.abs(deltaY) < 20) {
            newsList.handlePointer(dragStartX, dragStartY);

            return;
        }
        newsList.scrollPage(deltaY);
    }

    public void onEvent(int eventType, int event, Object source) {
        //event - index of selected list item
        System.out.println(event);
        pendingRepaints = 2;
        // 5551 identifies list selections; event is the item key added in onEnter.
        if (eventType == 5551) {
            // Checked against getNewsCount so an out-of-range key opens nothing.
            if (event >= 0 && event < catalog.getNewsCount()) {

                selectedNews = (NewsItem) catalog.getNews().elementAt(event);

                // The article screen is loaded with catalog, item and position before it is
                // opened.
                final ArticleScreen2 screen = (ArticleScreen2) BaseScreen.getScreen(5);
                screen.feed = catalog;
                screen.article = selectedNews;

                screen.articleIndex = event;

                BaseScreen.showScreen(5);
                slideTo(5, this, 1);
            }

        }
        // Overrides the 2 set above, queuing four full repaints after any event.
        pendingRepaints = 4;
    }

	public void onFocusChanged(boolean visible) {
        pendingRepaints = 1;
        // Frame delay is reset to 50 whether the screen is shown or hidden.
        GameLoop.getInstance().setFrameDelay(50);
    }
}
