/*
 * Base class for the app's screens. It paints tiled title and button bars, with softkey labels
 * placed by the GameLoop rotation, slides one screen over another, centres a list of lines, and
 * drives the phone-number box, alerts and SMS sending. A slide starts with slideTo on the outgoing
 * screen, which primes the target's previous screen, offset and start time. The target's
 * paintScrolling then moves the offset to zero frame by frame and swaps focus when it lands.
 */
package com.talsavel.mnews;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Painter;
import com.talsavel.framework.Resources;
import com.talsavel.framework.SelectionListener;
import com.talsavel.framework.Widget;

import unnamed.TextMetrics;
import unnamed.TextWrapper;

public class BaseScreen extends Widget implements CommandListener {

    /**
     * Shared by every screen, and each new BaseScreen overwrites it. The paint methods read fonts
     * and images from it, so loadResources must have run before painting.
     */
    static Assets assets;
    public boolean sendingSms;
    protected String leftText;
    protected String rightText;
    int pendingRepaints = 2;
    private long startTime;
    private BaseScreen previous = null;
    private String title;
    private String truncatedTitle;
    static boolean drawEnabled = true;
    public int scrollOffset = 0;
    private int startOffset = 0;

    /** Slot of the category list, and of the text page that shows help and about. */
    public static final int SCR_NEWS = 7;
    public static final int SCR_HELP = 1;

    public BaseScreen(Assets assets) {
        super(assets.getWidth(), assets.getHeight());
        BaseScreen.assets = assets;
    }

    /**
     * Without a previous screen there is nothing to slide from, so the offset snaps to zero and
     * nothing is painted here.
     */
    public final void paintScrolling(final Painter g) {
    	if(previous == null) {
    		scrollOffset = 0;
    		return;
    	}

        final long currentTime = System.currentTimeMillis();
        // Elapsed milliseconds become pixels travelled: after 100 ms the screen has moved
        // 100*100/500 = 20 px, and after 200 ms 80 px.
        int diff = (int)(currentTime - startTime);
        // the slide distance grows with the square of the elapsed time
        diff = diff * diff / 500;
        int previousX = 0;
        // A positive offset means this screen enters from the right and falls to zero. The
        // previous screen is drawn one width plus 2 px to its left, so with width 240 and offset
        // 160 it sits at -82.
        if(scrollOffset > 0) {
        	scrollOffset = startOffset - diff;
        	if(scrollOffset < 0) scrollOffset = 0;
        	previousX = scrollOffset - getWidth() - 2;
        } else if(scrollOffset < 0) {
        	scrollOffset = startOffset + diff;
        	if(scrollOffset > 0) scrollOffset = 0;
        	previousX = getWidth() + scrollOffset + 2;
        }
        previous.paintContent(g, previousX);
        paintContent(g, scrollOffset);
    	// Focus passes from the previous screen to this one once the offset reaches zero.
    	if(scrollOffset == 0) {
        	previous.onFocusChanged(false);
    		onFocusChanged(true);
    	}
    }
    
    public void paintContent(final Painter g, final int xOffset) {
    }
    
    public void onFocusChanged(final boolean gained) {
    }
    
    /**
     * Clears the screen to white and draws the header. It then draws the items centred
     * horizontally and roughly vertically between the bars.
     */
    public final void paintItems(final Painter g, final Vector items) {
    	g.setClip(0, 0, getWidth(), getHeight());
    	g.setColor(0xFFFFFF);
    	g.fillRect(0, 0, getWidth(), getHeight());

        paintHeader(g, 0);

        g.setColor(0x000000);
        // Lines that fit between the bars, less 10 px, minus the item count, halved, gives the
        // blank lines above. With height 320, barHeight 25 and font height 20, 13 lines fit, so 5
        // items start at y = 4*20 = 80.
        final int totalLines = (getHeight() - 2 * Layout.barHeight - 10) / assets.contentFont.textHeight();
        int extraLines = totalLines - items.size();
        extraLines /= 2;
        int y = extraLines * assets.contentFont.textHeight();
        // When the items fill the space, y would land under the header, so it is pushed just below
        // the bar. For example, 13 items give y 0, which is moved to 27.
        if(y < Layout.barHeight) y = Layout.barHeight + 2;
        
        for(int i = 0; i < items.size(); i++) {
        	assets.contentFont.drawTextAligned(g, (String)items.elementAt(i), getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
        	y += assets.contentFont.textHeight();
        }
        
        paintFooter(g, 0);
    }

    /**
     * Called on the outgoing screen, and the sign of direction picks the side. The target starts
     * one full width away (direction 1 on width 240 gives offset 240) and shares its start time
     * with this screen. This screen's own offset origin resets to zero, and the frame delay drops
     * to 5 for the animation.
     */
    public final void slideTo(final int screenId, final BaseScreen previous, final int direction) {
        final BaseScreen nextScreen = (BaseScreen)getScreen(screenId);
        nextScreen.previous = previous;
        nextScreen.scrollOffset = direction * nextScreen.getWidth();
        nextScreen.startOffset = nextScreen.scrollOffset;
        nextScreen.startTime = System.currentTimeMillis();
        startTime = nextScreen.startTime;
        startOffset = 0;
        GameLoop.getInstance().setFrameDelay(5);
    }

    public final void paintBars(final Painter g, final int xOffset) {
        paintHeader(g, xOffset);
        paintFooter(g, xOffset);
    }

    public void onPause() {
        pendingRepaints = 5;
    }

    /**
     * Tiles the bar image along the bottom band, and for rotations 1 and 3 the title background
     * along the top band as well. It then writes leftText and rightText in white.
     */
    public void paintFooter(final Painter g, final int xOffset) {
        if(!drawEnabled) return;
        
        g.setClip(0, 0, getWidth(), getHeight());
        // Whole tiles plus one clipped extra tile cover the width. Width 240 with a 100 px bar
        // gives 2 tiles and a remainder of 40, so a third tile starts at x 200 and is cut by the
        // clip.
        int tileCount = getWidth() / assets.bar.getWidth();
        final int remainder = getWidth() - tileCount * assets.bar.getWidth();

        g.setClip(0, getHeight() - Layout.barHeight, getWidth(), Layout.barHeight);

        int i = 0;
        for(; i < tileCount; i++) {
            g.drawImage(assets.bar, xOffset + i * assets.bar.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        }
        if(remainder != 0) g.drawImage(assets.bar, xOffset + i * assets.bar.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);

        if(GameLoop.getInstance().rotation == 1 || GameLoop.getInstance().rotation == 3) {
        	tileCount = getWidth() / assets.titleBackground.getWidth();
        	final int titleRemainder = getWidth() - tileCount * assets.titleBackground.getWidth();
        	g.setClip(0, 0, getWidth(), Layout.barHeight);
        	for(i = 0; i < tileCount; i++) {
	        	g.drawImage(assets.titleBackground, xOffset + i * assets.titleBackground.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
        	}
        	if(titleRemainder != 0) g.drawImage(assets.titleBackground, xOffset + i * assets.titleBackground.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
        }

        g.setColor(0xFFFFFF);
        g.setClip(0, 0, getWidth(), getHeight());
        // Rotation 0 puts the labels bottom-left and bottom-right, 1 bottom-right and top-right, 2
        // top-right and top-left, and 3 top-left and bottom-left. Null or empty labels are
        // skipped.
        switch(GameLoop.getInstance().rotation) {
            case 0: 
                if(leftText != null && leftText.length() > 0) assets.titleFont.drawTextAligned(g, leftText, xOffset + 2, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
                if(rightText != null && rightText.length() > 0) assets.titleFont.drawTextAligned(g, rightText, xOffset + getWidth() - 3, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case 1: 
                if(leftText != null && leftText.length() > 0) assets.titleFont.drawTextAligned(g, leftText, xOffset + getWidth() - 3, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
                if(rightText != null && rightText.length() > 0) assets.titleFont.drawTextAligned(g, rightText, xOffset + getWidth() - 3, 2, Graphics.RIGHT | Graphics.TOP);
                break;
            case 2:
                if(leftText != null && leftText.length() > 0) assets.titleFont.drawTextAligned(g, leftText, xOffset + getWidth() - 3, 2, Graphics.RIGHT | Graphics.TOP);
                if(rightText != null && rightText.length() > 0) assets.titleFont.drawTextAligned(g, rightText, xOffset + 2, 2, Graphics.LEFT | Graphics.TOP);
                break;
            case 3:
                if(leftText != null && leftText.length() > 0) assets.titleFont.drawTextAligned(g, leftText, xOffset + 2, 2, Graphics.LEFT | Graphics.TOP);
                if(rightText != null && rightText.length() > 0) assets.titleFont.drawTextAligned(g, rightText, xOffset + 2, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
                break;
        }

        g.setClip(xOffset, 0, getWidth(), getHeight());
    }
    
    /**
     * Draws nothing when no title is set. Otherwise it tiles the title background like the footer
     * and writes the title centred in white, except below width 176 in rotations 1 and 3, where
     * truncatedTitle is left-aligned.
     */
    public final void paintHeader(final Painter g, final int xOffset) {
    	if(title == null || !drawEnabled) return;

        int tileCount = getWidth() / assets.titleBackground.getWidth();
        final int remainder = getWidth() - tileCount * assets.titleBackground.getWidth();

        g.setClip(0, 0, getWidth(), Layout.barHeight);

        int i = 0;
        for(; i < tileCount; i++) {
        	g.drawImage(assets.titleBackground, xOffset + i * assets.titleBackground.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
        }
        if(remainder != 0) g.drawImage(assets.titleBackground, xOffset + i * assets.titleBackground.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
        
        g.setColor(0xFFFFFF);
        
        // mode 2 on narrow screens draws no title text
    	if(GameLoop.getInstance().rotation == 2 && getWidth() <= 176);
    	else if(getWidth() < 176 && (GameLoop.getInstance().rotation == 3 || GameLoop.getInstance().rotation == 1)) {
    		int tokenWidth = 0;
    		if(GameLoop.getInstance().rotation == 1) {
    			assets.titleFont.drawTextAligned(g, truncatedTitle, xOffset + 2, 1, Graphics.LEFT | Graphics.TOP);
    		} else {
    			// In rotation 3 the title starts 4 px right of the leftText label, and if that
    			// label measures zero width the full title is centred instead.
    			tokenWidth = assets.titleFont.textWidth(leftText);
    			if(tokenWidth == 0) assets.titleFont.drawTextAligned(g, title, xOffset + getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
    			else
    			assets.titleFont.drawTextAligned(g, truncatedTitle, xOffset + assets.titleFont.textWidth(leftText) + 4, 1, Graphics.LEFT | Graphics.TOP);
    		}
    	} else {
	        assets.titleFont.drawTextAligned(g, title, xOffset + getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
    	}

        g.setClip(xOffset, 0, getWidth(), getHeight());
    }

    public void setButtons(final String leftText, final String rightText) {
        this.leftText = leftText;
        this.rightText = rightText;
    }

    /**
     * Keeps the full title and also builds truncatedTitle. The width limit is the canvas height
     * less the width of the "Quay lai " label.
     */
    public final void setTitle(final String title) {
        this.title = title;
        
        String wTitle = title;
        final int backLabelWidth = assets.titleFont.textWidth("Quay lai ");
        final int maxWidth = GameLoop.getInstance().getCanvas().getHeight() - backLabelWidth;
        if(assets.titleFont.textWidth(wTitle) > maxWidth) {
        	final StringBuffer truncated = new StringBuffer();
        	int i = 0;
        	int usedWidth = 0;
        	final int ellipsisWidth = assets.titleFont.textWidth("...");
	        // Characters are copied while their summed width stays under the limit less the
	        // ellipsis width, and then "..." is appended. With a limit of 100 and an ellipsis of
	        // 9, copying stops once the sum reaches 91.
	        while(usedWidth < maxWidth - ellipsisWidth && i < wTitle.length()) {
	        	final char c = wTitle.charAt(i++);
	            truncated.append(c);
	            usedWidth += assets.titleFont.charWidth(c);
	        }
	        truncated.append("...");
	        wTitle = truncated.toString();
        }
        truncatedTitle = wTitle;
    }

    /**
     * Ids 0 through 7 index AppController.screens and queue that screen as the next one; any other
     * id is ignored.
     */
    public static void showScreen(final int screenId) {
        final AppController controller = (AppController)GameLoop.getInstance();
        if(screenId >= 0 && screenId < 8) {
            controller.setNextScreen(controller.screens[screenId]);
        }
    }

    public static Widget getScreen(final int screenId) {
        final AppController controller = (AppController)GameLoop.getInstance();
        if(screenId >= 0 && screenId < 8) {
            return controller.screens[screenId];
        }
        return null;
    }

    /**
     * Called by the download overlay (ArticleLoader) when its request is done, failed or cancelled.
     */
    public void onResponse() {
    }

    /**
     * Loads the shadow image on first use and tiles it over the whole screen. One extra row and
     * column cover partial tiles, so width 240 with a 50 px tile gives 5 columns reaching 250.
     */
    public final void paintShadow(final Painter g) {
        if(assets.shadow == null) {
            assets.shadow = Assets.loadImage("shadow.png");
        }

        g.setClip(0, 0, getWidth(), getHeight());
        final int columns = getWidth() / assets.shadow.getWidth() + 1;
        final int rows = getHeight() / assets.shadow.getHeight() + 1;

        int x, y = 0;
        for(int i = 0; i < rows; i++) {
            x = 0;
            for(int j = 0; j < columns; j++) {
                g.drawImage(assets.shadow, x, y, Graphics.LEFT | Graphics.TOP);
                x += assets.shadow.getWidth();
            }
            y += assets.shadow.getHeight();
        }
    }

    public final void paintFill(final Painter g, final int xOffset, final int color) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(color);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public static Vector wrapText(final String text, final TextMetrics boldFont, final TextMetrics textFont, final int width) {
        final Vector texts = new Vector();
        final TextWrapper wrapper = new TextWrapper(textFont, boldFont, text, width);
        texts.removeAllElements();
        while(wrapper.hasMoreElements()) {
            texts.addElement(wrapper.nextElement().toString());
        }
        return texts;
    }
    
    /**
     * Sending runs on a new SmsSendThread, so the caller returns at once; commandAction passes a
     * null callback.
     */
    public final void sendSms(final String text, final String number, final SelectionListener callback) {
    	new SmsSendThread(this, text, number, callback).start();
    }
    
    /**
     * The alert's only command is alertBack, and the screen to return to is kept in returnScreen
     * for commandAction.
     */
    public final void showAlert(final String title, final String text, final AlertType type, final Displayable returnScreen) {
		alert = new Alert(title, text, null, type);
		alert.addCommand(alertBack);
		alert.setCommandListener(this);
		this.returnScreen = returnScreen;
		Display.getDisplay(GameLoop.getInstance().getMidlet()).setCurrent(alert);
    }
    
    /**
     * Commands are compared by identity, so okCommand and backCommand match only after
     * showPhoneInput has created them.
     */
    public void commandAction(final Command c, final Displayable d) {
    	if(c == okCommand) {
			phoneNumber = phoneInput.getString();
			// An empty number shows an error alert that returns to the phone box; any other number
			// is sent the SHARE_CLIENT resource text.
			if("".equals(phoneNumber)) {
				showAlert("Loi", "Vui long nhap so dien thoai hop le", AlertType.ERROR, phoneInput);
			} else {
				sendSms(Resources.getString("SHARE_CLIENT"), phoneNumber, null);
			}
    	} else if(c == backCommand) {
    		Display.getDisplay(GameLoop.getInstance().getMidlet()).setCurrent(GameLoop.getInstance().getCanvas());
    	} else if(c == alertBack) {
    		Display.getDisplay(GameLoop.getInstance().getMidlet()).setCurrent(returnScreen);
    	}
    }
    
	private Command okCommand;
	private Command backCommand;
	private TextBox phoneInput;
	private String phoneNumber;
	
	private Alert alert;
	private Command alertBack = new Command("Quay lai", Command.CANCEL, 1);
	private Displayable returnScreen;
	
	/**
	 * Builds fresh OK and back commands and a numeric box of up to 15 characters on each call,
	 * then shows it.
	 */
	public final void showPhoneInput() {
		okCommand = new Command("Dong y", Command.OK, 2);
		backCommand = new Command("Quay lai", Command.CANCEL, 1);
		phoneInput = new TextBox("", "", 15, TextField.NUMERIC);
		phoneInput.setCommandListener(this);
		phoneInput.addCommand(okCommand);
		phoneInput.addCommand(backCommand);
		phoneInput.setTitle("Nhap so dien thoai");
		Display.getDisplay(GameLoop.getInstance().getMidlet()).setCurrent(phoneInput);
	}
}
