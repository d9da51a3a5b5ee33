/*
 * Base class for full-size screens that draw a tiled title bar with a title, a tiled bottom bar
 * with two soft key labels, and content supplied by subclasses through paintContent. setTitle and
 * setLabels store the text, and paintTopBar and paintBottomBar draw it, placing labels and title
 * by the game loop's rotation value. slideIn prepares a target screen, and animate then paints it
 * and the previous screen side by side each frame until the offset reaches zero and activation
 * passes to the target. The Assets instance and the chrome switch are static, so every screen
 * shares them.
 */
package com.talsavel.mnews;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Painter;
import com.talsavel.framework.Widget;

import unnamed.TextMetrics;
import unnamed.TextWrapper;

public class TitledScreen extends Widget {

    /**
     * Shared by every screen; each constructor call replaces it with its own argument.
     */
    static Assets res;
    int stage = 2;
    String titleText;
    private String truncatedTitle;
    private String leftText;
    private String rightText;
    /**
     * Static, so turning it off hides both bars on every screen at once.
     */
    static boolean chromeEnabled = true;

    public TitledScreen(Assets r) {
        super(r.getWidth(), r.getHeight());
        res = r;
    }

    public void paintContent(Painter g, int xOffset) {
    }

    /**
     * Horizontal position of this screen during a slide; zero means in place. Its sign decides the
     * side previousScreen is drawn on.
     */
    public int slideOffset = 0;
    private int slideStart = 0;
    private long slideStartTime;
    private TitledScreen previousScreen = null;

    /**
     * Paints this screen and previousScreen together while a slide runs. With no previousScreen it only
     * resets the offset to zero. Once the offset reaches zero, this screen becomes active and
     * previousScreen inactive.
     */
    public final void animate(Painter g) {
        if (this.previousScreen == null) {
            this.slideOffset = 0;
            return;
        }
        // Elapsed milliseconds since slideIn. After 200 ms, delta is 200 * 200 / 500 = 80 px.
        int s = (int) (System.currentTimeMillis() - this.slideStartTime);
        int previousX = 0;
        // the slide distance grows quadratically with elapsed time
        int delta = s * s / 500;
        if (this.slideOffset > 0) {
            this.slideOffset = this.slideStart - delta;
            if (this.slideOffset < 0) {
                this.slideOffset = 0;
            }
            // previousScreen is drawn one view width plus a 2 px gap to the left. With a 176 px view
            // and slideOffset 100, it sits at -78.
            previousX = this.slideOffset - getWidth() - 2;
        } else if (this.slideOffset < 0) {
            // A negative offset moves right toward zero, with previousScreen to the right. With a
            // 176 px view and offset -100, previousScreen sits at 78.
            this.slideOffset = this.slideStart + delta;
            if (this.slideOffset > 0) {
                this.slideOffset = 0;
            }
            previousX = this.slideOffset + getWidth() + 2;
        }
        this.previousScreen.paintContent(g, previousX);
        this.paintContent(g, this.slideOffset);
        // An offset that starts at zero skips both branches, so both screens are painted at x 0
        // and activation switches on the first frame.
        if (this.slideOffset == 0) {
            this.previousScreen.setActive(false);
            this.setActive(true);
        }

    }

    public final void drawLines(Painter g, Vector strings) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        this.paintTopBar(g, 0);
        g.setColor(0x000000);
        int lineCount = (getHeight() - 2 * Layout.barHeight - 10) / res.contentFont.textHeight();
        int skip = (lineCount - strings.size()) / 2;
        int ty = skip * res.contentFont.textHeight();
        // More strings than lines make skip negative; the block then starts just below the top
        // bar.
        if (ty < Layout.barHeight) {
            ty = Layout.barHeight + 2;
        }
        for (int i = 0; i < strings.size(); i++) {
            res.contentFont.drawTextAligned(g, (String) strings.elementAt(i), getWidth() / 2, ty, Graphics.TOP | Graphics.HCENTER);
            ty += res.contentFont.textHeight();
        }
        this.paintBottomBar(g, 0);
    }

    public void setActive(boolean active) {
    }

    /**
     * Sets up the screen at index screenId, not this one. A direction of 1 or -1 starts it one full
     * view width to the right or left of its final place.
     */
    public final void slideIn(int screenId, TitledScreen previous, int direction) {

        // Fails on a null result, so screenId must be from 0 to 7.
        TitledScreen scr = (TitledScreen) TitledScreen.getScreen(screenId);
        scr.previousScreen = previous;
        // Direction 0 gives offset 0, which animate finishes on its first frame.
        scr.slideOffset = direction * scr.getWidth();
        scr.slideStart = scr.slideOffset;
        scr.slideStartTime = System.currentTimeMillis();
        // This screen's start time and zero start offset are reset as well.
        this.slideStartTime = scr.slideStartTime;
        this.slideStart = 0;
        // Shortens the frame delay so the slide is redrawn often.
        GameLoop.getInstance().setFrameDelay(5);
    }

    public final void paintChrome(Painter g, int xAdjust) {
        this.paintTopBar(g, xAdjust);
        this.paintBottomBar(g, xAdjust);
    }

    /**
     * Marks the screen's stage as 5; the field starts at 2.
     */
    public void onPause() {
        this.stage = 5;
    }

    public final void paintBottomBar(Painter g, int xAdjust) {
        if (!TitledScreen.chromeEnabled) {
            return;
        }
        g.setClip(0, 0, getWidth(), getHeight());
        // Whole tiles across the width, plus one more when a remainder is left. With width 176 and
        // a 40 px tile: 4 tiles and a fifth at x 160, cut at 176 by the clip.
        int tileCount = getWidth() / res.bar.getWidth();
        int remainder = getWidth() - tileCount * res.bar.getWidth();
        int horiHalf = 0;
        // Limits drawing to the bar strip so the extra tile cannot spill upward.
        g.setClip(0, getHeight() - Layout.barHeight, getWidth(), Layout.barHeight);
        int i = 0;
        for (i = 0; i < tileCount; i++) {
            g.drawImage(res.bar, xAdjust + i * res.bar.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        }
        if (remainder != 0) {
            g.drawImage(res.bar, xAdjust + i * res.bar.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        }

        g.setColor(0xffffff);
        g.setClip(0, 0, getWidth(), getHeight());
        // the soft key labels are placed according to the application's layout mode
        switch (GameLoop.getInstance().rotation) {
            case 0:
                if (this.leftText != null && this.leftText.length() > 0) {
                    res.titleFont.drawTextAligned(g, this.leftText, 2 + xAdjust, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
                }
                if (this.rightText != null && this.rightText.length() > 0) {
                    res.titleFont.drawTextAligned(g, this.rightText, getWidth() - 3 + xAdjust, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
                }
                break;
            case 1:
                if (this.leftText != null && this.leftText.length() > 0) {
                    res.titleFont.drawTextAligned(g, this.leftText, getWidth() - 3 + xAdjust, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
                }
                if (this.rightText != null && this.rightText.length() > 0) {
                    res.titleFont.drawTextAligned(g, this.rightText, getWidth() - 3 + xAdjust, 2, Graphics.RIGHT | Graphics.TOP);
                }
                break;
            case 2:
                if (this.leftText != null && this.leftText.length() > 0) {
                    res.titleFont.drawTextAligned(g, this.leftText, getWidth() - 3 + xAdjust, 2, Graphics.RIGHT | Graphics.TOP);
                }
                if (this.rightText != null && this.rightText.length() > 0) {
                    res.titleFont.drawTextAligned(g, this.rightText, 2 + xAdjust, 2, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 3:
                if (this.leftText != null && this.leftText.length() > 0) {
                    res.titleFont.drawTextAligned(g, this.leftText, 2 + xAdjust, 2, Graphics.LEFT | Graphics.TOP);
                }
                if (this.rightText != null && this.rightText.length() > 0) {
                    res.titleFont.drawTextAligned(g, this.rightText, 2 + xAdjust, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
                }
                break;
            default:
                break;
        }
        // The clip left behind is shifted by xAdjust for later drawing.
        g.setClip(xAdjust, 0, getWidth(), getHeight());
    }

    public final void paintTopBar(Painter g, int xAdjust) {
        // Nothing is drawn until setTitle has run or while chrome is off.
        if (titleText != null) {
            if (!TitledScreen.chromeEnabled) {
                return;
            }
            int tileCount = getWidth() / res.titleBackground.getWidth();
            int remainder = getWidth() - tileCount * res.titleBackground.getWidth();
            int horiHalf = 0;
            g.setClip(0, 0, getWidth(), Layout.barHeight);
            int i = 0;
            for (i = 0; i < tileCount; i++) {
                g.drawImage(res.titleBackground, xAdjust + i * res.titleBackground.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
            }
            if (remainder != 0) {
                g.drawImage(res.titleBackground, xAdjust + i * res.titleBackground.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(0xffffff);
            // Rotations 1 and 3 show the truncated title only when width is below 176; every other
            // case shows the full title centred.
            if (GameLoop.getInstance().rotation == 2 && getWidth() <= 176) {
                // layout mode 2 on narrow screens shows no title
            } else if (getWidth() < 176 && (GameLoop.getInstance().rotation == 1 || GameLoop.getInstance().rotation == 3)) {
                if (GameLoop.getInstance().rotation == 1) {
                    res.titleFont.drawTextAligned(g, this.truncatedTitle, 2 + xAdjust, 1, Graphics.LEFT | Graphics.TOP);
                } else {
                    // With an empty left label, the centred title is shown. Otherwise the truncated
                    // title starts 4 px after the left label's width.
                    if (res.titleFont.textWidth(this.leftText) == 0) {
                        res.titleFont.drawTextAligned(g, this.titleText, xAdjust + getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        res.titleFont.drawTextAligned(g, this.truncatedTitle, xAdjust + res.titleFont.textWidth(this.leftText) + 4, 1, Graphics.LEFT | Graphics.TOP);
                    }
                }

            } else {
                res.titleFont.drawTextAligned(g, this.titleText, xAdjust + getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
            }
            g.setClip(xAdjust, 0, getWidth(), getHeight());
        }
    }

    /**
     * A label no wider than maxWidth is returned unchanged. Otherwise characters are kept while
     * their total width is below maxWidth minus the width of "...", and then "..." is added. Width
     * is checked before each character is added, so the last kept character may pass that limit.
     */
    private static String truncate(String label, int maxWidth) {
        if (res.titleFont.textWidth(label) > maxWidth) {
            StringBuffer sb = new StringBuffer();
            int pos = 0;
            // Example: maxWidth 51, "..." 9 px wide and 6 px characters give a limit of 42; widths
            // 0 to 36 pass, so 7 characters are kept (42 px) plus "..." makes 51.
            for (int usedWidth = 0, limit = maxWidth - res.titleFont.textWidth("..."); usedWidth < limit && pos < label.length(); usedWidth += res.titleFont.charWidth(label.charAt(pos++))) {
                sb.append(label.charAt(pos));
            }
            sb.append("...");
            return sb.toString();
        }
        return label;
    }

    /**
     * A null or empty label is not drawn by paintBottomBar.
     */
    public final void setLabels(String left, String right) {
        this.leftText = left;
        this.rightText = right;
    }

    public final void setTitle(String title) {
        titleText = truncate(title, getWidth());
        // The truncated title leaves room for the "Quay lai " prefix.
        truncatedTitle = truncate(title, GameLoop.getInstance().getCanvas().getHeight() - res.titleFont.textWidth("Quay lai "));
        System.out.println("Settitle: [" + titleText + ";" + truncatedTitle + "]");
    }

    /**
     * Indices outside 0 to 7 are ignored without error. The game loop instance must be an
     * AppController, or the cast fails.
     */
    public static void switchTo(int index) {
        AppController controller = ((AppController) GameLoop.getInstance());
        if (index >= 0 && index < 8) {
            controller.setNextScreen(controller.screens[index]);
        }
    }

    /**
     * Returns null for an index outside 0 to 7.
     */
    public static Widget getScreen(int index) {
        AppController controller = null;
        controller = ((AppController) GameLoop.getInstance());
        if (index >= 0 && index < 8) {
            return controller.screens[index];
        }
        return null;
    }

    public void onResume() {
    }

    public final void paintShadow(Painter g) {
        // The shadow image is loaded on first use and kept in the shared assets.
        if (res.shadow == null) {
            TitledScreen.res.shadow = Assets.loadImage("shadow.png");
        }
        g.setClip(0, 0, getWidth(), getHeight());
        // One extra tile in each direction covers the part left over by integer division. Width
        // 176 with a 16 px tile gives 12 tiles, the last one clipped.
        int cntx = getWidth() / TitledScreen.res.shadow.getWidth() + 1;
        int cnty = getHeight() / TitledScreen.res.shadow.getHeight() + 1;
        int tx = 0;
        int ty = 0;
        for (int y = 0; y < cnty; y++) {
            tx = 0;
            for (int x = 0; x < cntx; x++) {
                g.drawImage(TitledScreen.res.shadow, tx, ty, Graphics.LEFT | Graphics.TOP);
                tx += TitledScreen.res.shadow.getWidth();
            }
            ty += TitledScreen.res.shadow.getHeight();
        }
    }

    /**
     * Fills the whole widget; the two offsets are not used.
     */
    public final void paintBackground(Painter graphic, int xAdjust, int yAdjust) {
        graphic.setClip(0, 0, getWidth(), getHeight());
        graphic.setColor(-1);
        graphic.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Wraps text to the width and returns each wrapped line as a String.
     */
    public static Vector collectStrings(String text, TextMetrics boldFont, TextMetrics textFont, int width) {
        // Each element the wrapper yields becomes one String in the result, in order.
        Vector lines = new Vector();
        // The fonts are passed in the opposite order to this method's parameters, text font first.
        TextWrapper wrapper = new TextWrapper(textFont, boldFont, text, width);
        lines.removeAllElements();
        while (wrapper.hasMoreElements()) {
            lines.addElement(wrapper.nextElement().toString());
        }
        return lines;
    }
}
