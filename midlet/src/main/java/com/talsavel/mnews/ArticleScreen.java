package com.talsavel.mnews;

import javax.microedition.lcdui.Image;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Painter;
import com.talsavel.framework.Resources;
import com.talsavel.framework.SelectionListener;

/** Screen that displays an individual news article. An image may occur at the
  * beginning of the artile. */
public final class ArticleScreen extends ArticleScreen2
    implements SelectionListener
{
    private Image image;
    String imageUrl, heading, body, footer;
    private String loadedArticleId;

    public ArticleScreen(Assets assets)
    {
        super(assets);
    }

    /**
     * When the screen becomes visible, lay out the article and start
     * downloading its image.
     */
    public void onEnter()
    {
        // If the id matches the one from the last show, keep the current layout and only reset the
        // scroll.
        if (article.newsId.equals(loadedArticleId)) {
            articleView.resetScroll();
            return;
        }
        if (articleView == null) {
            // The view is created once and reused on later shows.
            articleView = new ArticleView(this, assets.contentFont, assets.menuFont);
        }

        // Leave room for the title and softkey bars when they are shown
        if (drawEnabled) {
        	articleView.setBounds(0, Layout.barHeight, getWidth(),
					getHeight() - Layout.barHeight - Layout.barHeight);
        } else {
        	articleView.setBounds(0, 0, getWidth(), getHeight());
        }

        // Clear first so the previous article's image and reserved rows are dropped.
        articleView.clearItems();
        articleView.setContent(heading, body, footer);
        image = null;
        if (imageUrl != null) {
            // The loading image shows until onResponse installs the decoded one.
            articleView.setImage(assets.waitingImage);
            loader = ArticleLoader.instance;
            loader.listener = this;
            loader.setPageCount(1);
            loader.request(imageUrl, "POST", false, false);
        } else {
        	articleView.setImage(null);
        }

        setTitle(feed.getCatalogName());
        setButtons("", Resources.getString("SFK_BACK"));
        // paint draws while pendingRepaints >= 0 and decrements it each time, so 1 gives two paints.
        pendingRepaints = 1;

        loadedArticleId = article.newsId;
    }

    public void onExit()
    {
    }

    public void update()
    {
        if (loader != null) {
            loader.tick();
        }
    }

    public void paintContent(Painter g, int tx)
    {
        paintBars(g, tx);
        articleView.paint(g, tx);
    }

    public void paint(Painter g)
    {
    	if (scrollOffset != 0) {
    		super.paintScrolling(g);
    		return;
    	}
        if (pendingRepaints < 0) return;
        paintFill(g, 0, -1);
        paintBars(g, 0);
        articleView.paint(g, 0);
        // While scrolling, this increment cancels the decrement below, so frames keep being drawn.
        if (articleView.isScrolling()) {
            pendingRepaints++;
        }
        pendingRepaints--;
    }

    public void onKey(int key)
    {
        if (scrollOffset != 0) return;
        // Screen rotated
        if (key == -1048576) {
			relayout();
			pendingRepaints = 1;
			return;
		} else {
			// Any other key forces a repaint.
			pendingRepaints = 1;
		}
        // Title and softkey bars toggled
        if (key == -2097152) {
			toggleFullscreen();
			return;
		}

        articleView.handleKey(key);
        if (key == -256 || key == -64) {
        	BaseScreen.showScreen(2);
			slideTo(2, this, -1);
			
			// The list screen's selectedIndex is set after the switch to the current articleIndex.
			NewsListScreen2 front = (NewsListScreen2) BaseScreen.getScreen(2);
			front.selectedIndex = articleIndex;
		}

        if (key == -4 || key == -8) {
            // -8 turns forward (true) and -4 turns back.
            turnPage(key == -8);
        }
    }

	private int dragStartX, dragStartY;
	
    public void onPointerPressed(int x, int y) {
    	dragStartX = x;
    	dragStartY = y;
    }
    
    private boolean dragging;
    
    public void onPointerDragged(int x, int y) {
    	if (!dragging) {
    		dragging = true;
    	}
    }

    public void onPointerReleased(int x, int y) {
    	dragging = false;
    	
    	if (drawEnabled && y > getHeight() - Layout.barHeight) {
    		if (x < getWidth()/2) {
    			onKey(-32);
    		} else {
    			onKey(-64);
    		}
    		return;
    	}
    	
    	int dx = x - dragStartX;
    	int dy = y - dragStartY;

    	if (Math.abs(dx) > Math.abs(dy)) {
    		if (Math.abs(dx) < 20) {
    			onKey(-32);
    		} else if (dx < 0) {
    			onKey(-8);
    		} else if (dx > 0) {
    			onKey(-4);
    		}
    	} else {
    		if (Math.abs(dy) < 20) {
    			onKey(-32);
        	} else if (dy < 0) {
        		onKey(-2);
        	} else {
        		onKey(-1);
        	}
    	}
    }
    
    public void onEvent(int eventType, int eventId, Object source)
    {
        
    }

    public void onResponse()
    {
        pendingRepaints = 2;
        // If decoding fails the error is swallowed and the loading image stays.
        try {
            byte[] data = loader.getData();
            image = Image.createImage(data, 0, data.length);
        } catch (Throwable t) {
        }
        if (image != null) {
            articleView.setImage(image);
        }
        // With the loader cleared, update no longer ticks it.
        loader = null;
    }

    public void onFocusChanged(boolean visible)
    {
         body = null;
         heading = null;
         image = null;
         // Restore the normal frame delay in case a scroll left it at 10.
         GameLoop.getInstance().setFrameDelay(50);
    }
}
