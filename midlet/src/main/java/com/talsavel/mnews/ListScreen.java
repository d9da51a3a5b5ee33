/*
 * Shows a titled block of text in a ScrollingTextView, sized to leave room for the title and
 * softkey bars when they are enabled. setContent creates the text view, so it must run before
 * paint or onKey. Keys scroll the text, and -64, -256 or -4 slide back to screen 0. Pointer taps
 * and swipes are turned into the same key codes.
 */
package com.talsavel.mnews;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Painter;
import com.talsavel.framework.Resources;
import com.talsavel.framework.ScrollingTextView;

/** Simple screen that displays a scrollable block of text. */
public final class ListScreen extends BaseScreen
{
    private int offset = 0;
    private ScrollingTextView textView;
    
    public ListScreen(Assets assets)
    {
        super(assets);
    }

    public void onEnter()
    {
        setButtons("", Resources.getString("SFK_BACK"));
    }

    public void onExit()
    {
    }

    public void setContent(String title, String text)
    {
        // The bounds given to the constructor are replaced at once by the setBounds call below,
        // which depends on drawEnabled.
        int topPadding = Layout.barHeight + 1;
    	
    	int bottomPadding = Layout.barHeight;
    	if (!drawEnabled) {
    		bottomPadding = 0;
    	}

    	textView = new ScrollingTextView(assets.contentFont, assets.menuFont, 0, topPadding, getWidth(), getHeight() - Layout.barHeight - bottomPadding);
    	if (drawEnabled) {
    		textView.setBounds(0, Layout.barHeight, getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
        } else {
        	textView.setBounds(0, 0, getWidth(), getHeight());
        }
    	setTitle(title);
    	textView.setText(text);
    }

    /** Paint the text at the given horizontal offset. */
    public void paintContent(Painter g, int xOffset)
    {
        // The slide version of paint draws at xOffset and draws the bars only when they are
        // enabled.
        g.setClip(xOffset, 0, getWidth(), getHeight());
        if (drawEnabled) paintHeader(g, xOffset);
		textView.drawText(g, xOffset);
        if (drawEnabled) paintFooter(g, xOffset);
    }

    public void paint(Painter g)
    {
    	// While the screen slides, paintScrolling does the drawing.
    	if (scrollOffset != 0) {
    		super.paintScrolling(g);
    		return;
    	}
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        paintHeader(g, 0);
        textView.drawText(g, 0);
        paintFooter(g, 0);
    }

    /** Process keyboard input. */
    public void onKey(int key)
    {
    	// Screen rotated
    	if (key == -1048576) {
			// After rotating, the text view is refitted to the current bar setting.
			GameLoop.getInstance().rotateScreen();
			if (drawEnabled) {
				textView.setBounds(0, Layout.barHeight, getWidth(),
						getHeight() - Layout.barHeight - Layout.barHeight);
			} else {
				textView.setBounds(0, 0, getWidth(), getHeight());
			}
			return;
		}
    	
		// Title and softkey bars toggled
		if (key == -2097152) {
			drawEnabled = !drawEnabled;
			if (drawEnabled) {
				textView.setBounds(0, Layout.barHeight, getWidth(),
						getHeight() - Layout.barHeight - Layout.barHeight);
			} else {
				textView.setBounds(0, 0, getWidth(), getHeight());
			}
			return;
		}
		
        // The textView sees every key first, then -64, -256 or -4 also return to screen 0.
        textView.scroll(key);
        if (key == -64 || key == -256 || key == -4) {
            BaseScreen.showScreen(0);
            slideTo(0, this, -1);
        }
    }

	private int dragStartX, dragStartY;
	
    public void onPointerPressed(int x, int y) {
    	dragStartX = x;
    	dragStartY = y;
    }
    
    public void onPointerDragged(int x, int y) {
    }

    /**
     * A tap on the bottom bar gives -32 on the left half and -64 on the right. Moves under 20 px
     * count as a -32 tap. A horizontal swipe gives -8 to the left and -4 to the right; a vertical
     * one gives -2 upward and -1 downward. For example, press at (100,100) and release at (40,110)
     * gives dx -60 and so -8.
     */
    public void onPointerReleased(int x, int y) {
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
    
}
