package com.talsavel.mnews;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.GfxContext;
import com.talsavel.framework.Resources;
import com.talsavel.framework.WrappedTextView;

/** Simple screen that displays a scrollable block of text. */
public final class ListScreen extends BaseScreen
{
    private int offset = 0;
    private WrappedTextView list;
    
    public ListScreen(AppContext p)
    {
        super(p);
    }

    public void onShow()
    {
        setSoftkeys("", Resources.getString("SFK_BACK"));
    }

    public void onHide()
    {
    }

    public void setContent(String title, String s)
    {
        int topPadding = Dimens.margin + 1;
    	
    	int bottomPadding = Dimens.margin;
    	if (!barsVisible) {
    		bottomPadding = 0;
    	}

    	// These bounds are replaced right away by setBounds below, which depends on whether the
    	// bars are visible.
    	list = new WrappedTextView(style.primaryFont, style.textFont, 0, topPadding, getWidth(), getHeight() - Dimens.margin - bottomPadding);
    	if (barsVisible) {
    		list.setBounds(0, Dimens.margin, getWidth(), getHeight() - Dimens.margin - Dimens.margin);
        } else {
        	list.setBounds(0, 0, getWidth(), getHeight());
        }
    	this.title = title;
    	list.setText(s);
    }

    /** Paint the text at the given horizontal offset. */
    public void paintAt(GfxContext g, int tx)
    {
        g.setClip(tx, 0, getWidth(), getHeight());
        if (barsVisible) paintTitleBar(g, tx);
		list.paint(g, tx);
        if (barsVisible) paintSoftkeyBar(g, tx);
    }

    public void paint(GfxContext g)
    {
    	if (transitionStep != 0) {
    		super.paintTransition(g);
    		return;
    	}
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        paintTitleBar(g, 0);
        list.paint(g, 0);
        paintSoftkeyBar(g, 0);
    }

    /** Process keyboard input. */
    public void onKeyDown(int key)
    {
    	// Screen rotated
    	if (key == -1048576) {
			GameLoop.getInstance().rotateScreen();
			if (barsVisible) {
				list.setBounds(0, Dimens.margin, getWidth(),
						getHeight() - Dimens.margin - Dimens.margin);
			} else {
				list.setBounds(0, 0, getWidth(), getHeight());
			}
			return;
		}
    	
		// Title and softkey bars toggled
		if (key == -2097152) {
			barsVisible = !barsVisible;
			if (barsVisible) {
				list.setBounds(0, Dimens.margin, getWidth(),
						getHeight() - Dimens.margin - Dimens.margin);
			} else {
				list.setBounds(0, 0, getWidth(), getHeight());
			}
			return;
		}
		
        // The list sees every key first, then -64, -256 or -4 also return to screen 0.
        list.handleKey(key);
        if (key == -64 || key == -256 || key == -4) {
            BaseScreen.prepareScreen(0);
            switchScreen(0, this, -1);
        }
    }

	private int dragStartX, dragStartY;
	
    public void setDragOrigin(int x, int y) {
    	dragStartX = x;
    	dragStartY = y;
    }
    
    public void onDragMove(int x, int y) {
    }

    public void handleDrag(int x, int y) {
    	// A touch inside the bottom bar acts as a softkey: the left half sends -32 and the right
    	// half sends -64.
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

    	// The larger axis decides. Under 20 px counts as a tap (-32), a leftward drag sends -8, a
    	// rightward drag -4, an upward drag -2 and a downward drag -1.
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
    
}
