package com.talsavel.mnews;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.GfxContext;
import com.talsavel.framework.ListView;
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
    public int channelIndex = 0;

    /**
     * Starts with no list; buildScreen creates it on first use.
     */
    public NewsListScreen2(AppContext app) {
        super(app);
    }

    /**
     * Fills the list with the catalog's news titles.
     */

    public void buildScreen() {
        // Each rebuild starts scrolled to the first item.
        topIndex = 0;

        setSoftKeys(Resources.getString("SFK_READ_NEWS"), Resources
            .getString("SFK_BACK"));

        NewsItem articleBuffer;

        // The list is created once and reused by later rebuilds; only its bounds and items are
        // refreshed.
        if (newsList == null) {
            newsList = new ListView(this, screen.width, screen.height);

        }
        // In landscape the list is inset by Dimens.margin at top and bottom, e.g. height 320 and
        // margin 30 give a 260 px list at y=30; onDrag treats the bottom strip as soft keys.
        if (landscape) {
            newsList.setBounds(0, Dimens.margin, getWidth(), getHeight() - Dimens.margin - Dimens.margin);
        } else {
            newsList.setBounds(0, 0, getWidth(), getHeight());
        }

        // Cleared first so a rebuild never appends titles twice.
        newsList.clearItems();

        int idx = 0;

        for (int i = 0; i < catalog.getNews().size(); i++) {
            articleBuffer = (NewsItem) catalog.getNews().elementAt(i);

            // The item key is the catalog position, which onEvent uses to fetch the article;
            // labels count from 1, so position 0 shows "1. title".
            newsList.addItem(i, "" + (i + 1) + ". " + articleBuffer.title);

        }

		System.out.println("channel screen: " + channelIndex);
        newsList.setSelection(channelIndex);

        setTitle(catalog.getCatalogName());

        // frames counts full repaints still owed: 2 means two clear-and-redraw passes before
        // paintFrame falls back to item-only repaints.
        frames = 2;
    }

    public void onHide() {

    }

    public void repaintList() {
        newsList.commitTypedDigits();
    }

    public void paintFrame(final GfxContext gfx) {
        // While frozen only the base is painted and frames is left unchanged.
        if (frozen != 0) {

            super.paintBase(gfx);
            return;
        }
        if (frames <= 0) {
            newsList.paintItems(gfx, 0, false);
        } else {

            gfx.setColor(0xffffff);

            gfx.fillRect(0, 0, getWidth(), getHeight());

            drawChrome(gfx, 0);

            newsList.paint(gfx, 0);
        }
        // Keeps counting below zero; any value of zero or less means item-only repaints.
        frames--;
    }

    public void drawWithOffset(final GfxContext gfx, final int offset) {
        // Limits drawing to one screen width starting at offset, so chrome and list can be drawn
        // shifted sideways.
        gfx.setClip(offset, 0, getWidth(), getHeight());

        drawChrome(gfx, offset);

        newsList.paint(gfx, offset);
    }

    /**
     * Handles key events.
     *
     * @param action hardware action code for the associated key event.
     */

    public void handleKey(final int action) {

        // Keys are ignored while frozen.
        if (frozen != 0) {

            return;
        }

		// screen rotation request
		if (action == -1048576) {
			// After rotation the bounds are recomputed with the same landscape rule as
			// buildScreen.
			GameLoop.getInstance().rotateScreen();

			if (landscape) {
				newsList.setBounds(0, Dimens.margin, getWidth(), getHeight() - Dimens.margin - Dimens.margin);
			} else {
				newsList.setBounds(0, 0, getWidth(), getHeight());
			}

			frames = 1;
			return;
		}
        frames = 1;

		// full screen mode toggle
		if (action == -2097152) {
			// Flips the inset layout without rotating; only one full repaint is queued.
			landscape = !landscape;

			if (landscape) {
				newsList.setBounds(0, Dimens.margin, getWidth(), getHeight() - Dimens.margin - Dimens.margin);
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
            BaseScreen.openScreen(7);
            startTransition(7, this, -1);
        } else if (action == -32) {
            newsList.handleKey(-16);
        }
        // Keys the list consumes return earlier with frames at 1; every other key path reaching
        // here gets 2.
        frames = 2;
    }

    public void setDragStart(final int x, final int y) {
        dragStartX = x;
        dragStartY = y;
    }

    private int dragStartX;
    private int dragStartY;

    public void onPointerReleased(final int x, final int y) {

    }

    /**
     * Works from the drag start point set by setDragStart.
     */
    public void onDrag(final int x, final int y) {
        int deltaX = x - dragStartX;
        int deltaY = y - dragStartY;

        if (landscape) {

            // In landscape, a drag ending in the bottom margin acts as a soft key: the left half
            // sends -32, the right half -64 (back).
            if (y > getHeight() - Dimens.margin) {
                if (x < getWidth() / 2) {
                    handleKey(-32);
                } else {
                    handleKey(-64);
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

    public void onEvent(int screenId, int event, Object arg) {
        //event - index of selected list item
        System.out.println(event);
        frames = 2;
        // 5551 identifies list selections; event is the item key added in buildScreen.
        if (screenId == 5551) {
            // Checked against getNewsCount so an out-of-range key opens nothing.
            if (event >= 0 && event < catalog.getNewsCount()) {

                selectedNews = (NewsItem) catalog.getNews().elementAt(event);

                // The article screen is loaded with catalog, item and position before it is
                // opened.
                final ArticleScreen2 screen = (ArticleScreen2) BaseScreen.getScreen(5);
                screen.feed = catalog;
                screen.article = selectedNews;

                screen.articleIndex = event;

                BaseScreen.openScreen(5);
                startTransition(5, this, 1);
            }

        }
        // Overrides the 2 set above, queuing four full repaints after any event.
        frames = 4;
    }

	public void onVisibility(boolean visible) {
        frames = 1;
        // Frame delay is reset to 50 whether the screen is shown or hidden.
        GameLoop.getInstance().setFrameDelay(50);
    }
}
