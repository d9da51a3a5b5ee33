package com.talsavel.mnews;

import javax.microedition.lcdui.Image;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.GfxContext;
import com.talsavel.framework.Resources;
import com.talsavel.framework.SelectionListener;

/** Screen that displays an individual news article. An image may occur at the
  * beginning of the artile. */
public final class ArticleScreen extends ArticleScreen2
    implements SelectionListener
{
    private Image image;
    String url, heading, body, footer;
    private String loadedScreenId;

    public ArticleScreen(AppContext p)
    {
        super(p);
    }

    /**
     * When the screen becomes visible, lay out the article and start
     * downloading its image.
     */
    public void onShow()
    {
        // If the id matches the one from the last show, keep the current layout and only reset the
        // scroll.
        if (MainScreen.exitConfirm.equals(loadedScreenId)) {
            toolbar.resetScroll();
            return;
        }
        if (toolbar == null) {
            // The view is created once and reused on later shows.
            toolbar = new ArticleView(this, style.primaryFont, style.textFont);
        }

        // Leave room for the title and softkey bars when they are shown
        if (barsVisible) {
        	toolbar.setBounds(0, Dimens.margin, getWidth(),
					getHeight() - Dimens.margin - Dimens.margin);
        } else {
        	toolbar.setBounds(0, 0, getWidth(), getHeight());
        }

        // Clear first so the previous article's image and reserved rows are dropped.
        toolbar.clearItems();
        toolbar.setContent(heading, body, footer);
        image = null;
        if (url != null) {
            // The loading image shows until onLoaded installs the decoded one.
            toolbar.setImage(style.loadingImage);
            loader = ProgressListener.instance;
            loader.listener = this;
            loader.setMode(1);
            loader.request(url, "POST", false, false);
        } else {
        	toolbar.setImage(null);
        }

        setTitle(feed.getTitle());
        setSoftkeys("", Resources.getString("SFK_BACK"));
        // paint draws while dirtyFrames >= 0 and decrements it each time, so 1 gives two paints.
        dirtyFrames = 1;

        loadedScreenId = MainScreen.exitConfirm;
    }

    public void onHide()
    {
    }

    public void pauseLoad()
    {
        if (loader != null) {
            loader.cancel();
        }
    }

    public void paintAt(GfxContext g, int tx)
    {
        paintHeader(g, tx);
        toolbar.paint(g, tx);
    }

    public void paint(GfxContext g)
    {
    	if (transitionStep != 0) {
    		super.paintTransition(g);
    		return;
    	}
        if (dirtyFrames < 0) return;
        paintBackground(g, 0, -1);
        paintHeader(g, 0);
        toolbar.paint(g, 0);
        // While scrolling, this increment cancels the decrement below, so frames keep being drawn.
        if (toolbar.isScrolling()) {
            dirtyFrames++;
        }
        dirtyFrames--;
    }

    public void onKeyDown(int key)
    {
        if (transitionStep != 0) return;
        // Screen rotated
        if (key == -1048576) {
			relayout();
			dirtyFrames = 1;
			return;
		} else {
			// Any other key forces a repaint.
			dirtyFrames = 1;
		}
        // Title and softkey bars toggled
        if (key == -2097152) {
			toggleFullscreen();
			return;
		}

        toolbar.handleKey(key);
        if (key == -256 || key == -64) {
        	BaseScreen.prepareScreen(2);
			switchScreen(2, this, -1);
			
			// The list screen's channelIndex is set after the switch to the current articleIndex.
			NewsListScreen2 front = (NewsListScreen2) BaseScreen.getScreen(2);
			front.channelIndex = articleIndex;
		}

        if (key == -4 || key == -8) {
            // -8 turns forward (true) and -4 turns back.
            turnPage(key == -8);
        }
    }

	private int dragStartX, dragStartY;
	
    public void setDragOrigin(int x, int y) {
    	dragStartX = x;
    	dragStartY = y;
    }
    
    private boolean dragging;
    
    public void onDragMove(int x, int y) {
    	if (!dragging) {
    		dragging = true;
    	}
    }

    public void handleDrag(int x, int y) {
    	dragging = false;
    	
    	if (barsVisible && y > getHeight() - Dimens.margin) {
    		if (x < getWidth()/2) {
    			onKeyDown(-32);
    		} else {
    			onKeyDown(-64);
    		}
    		return;
    	}
    	
    	int dx = x - dragStartX;
    	int dy = y - dragStartY;

    	if (Math.abs(dx) > Math.abs(dy)) {
    		if (Math.abs(dx) < 20) {
    			onKeyDown(-32);
    		} else if (dx < 0) {
    			onKeyDown(-8);
    		} else if (dx > 0) {
    			onKeyDown(-4);
    		}
    	} else {
    		if (Math.abs(dy) < 20) {
    			onKeyDown(-32);
        	} else if (dy < 0) {
        		onKeyDown(-2);
        	} else {
        		onKeyDown(-1);
        	}
    	}
    }
    
    public void onEvent(int ev, int data1, Object source)
    {
        
    }

    public void onLoaded()
    {
        dirtyFrames = 2;
        // If decoding fails the error is swallowed and the loading image stays.
        try {
            byte[] data = loader.getData();
            image = Image.createImage(data, 0, data.length);
        } catch (Throwable t) {
        }
        if (image != null) {
            toolbar.setImage(image);
        }
        // With the loader cleared, pauseLoad no longer cancels anything.
        loader = null;
    }

    public void onVisibilityChanged(boolean visible)
    {
         body = null;
         heading = null;
         image = null;
         // Restore the normal frame delay in case a scroll left it at 10.
         GameLoop.getInstance().setFrameDelay(50);
    }
}
