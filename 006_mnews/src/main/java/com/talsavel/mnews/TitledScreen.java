package com.talsavel.mnews;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import com.talsavel.framework.Application;
import com.talsavel.framework.BaseScreen;
import com.talsavel.framework.GraphicsContext;

import unnamed.TextStyle;
import unnamed.TextWrapper;

public class TitledScreen extends BaseScreen {

    /**
     * Shared by every screen. Each constructor overwrites it with the resources it was given.
     */
    static AppResources res;
    int stage = 2;
    String titleText;
    private String backLabel;
    private String leftText;
    private String rightText;
    /**
     * Applies to all screens. When false, neither bar is painted.
     */
    static boolean chromeEnabled = true;

    public TitledScreen(AppResources r) {
        super(r.getWidth(), r.getHeight());
        res = r;
    }

    public void paintContent(GraphicsContext g, int yTop) {
    }

    public int slideOffset = 0;
    private int slideStart = 0;
    private long slideStartTime;
    private TitledScreen nextScreen = null;

    /**
     * Paints this screen and nextScreen together while a slide runs. With no nextScreen it only
     * resets the offset to zero. Once the offset reaches zero, this screen becomes active and
     * nextScreen inactive.
     */
    public final void animate(GraphicsContext g) {
        if (this.nextScreen == null) {
            this.slideOffset = 0;
            return;
        }
        long now = System.currentTimeMillis();
        int s = (int) ((now - this.slideStartTime));
        int t = 500;
        int offset = 0;
        // the slide distance grows quadratically with elapsed time
        int delta = s * s / t;
        // The sign of slideOffset gives the direction. The offset moves toward zero and is clamped
        // there, so the slide cannot overshoot.
        if (this.slideOffset > 0) {
            this.slideOffset = this.slideStart - delta;
            if (this.slideOffset < 0) {
                this.slideOffset = 0;
            }
            // nextScreen is drawn one view width plus a 2 px gap to the left. With a 176 px view
            // and slideOffset 100, it sits at -78.
            offset = this.slideOffset - getViewWidth() - 2;
        } else if (this.slideOffset < 0) {
            this.slideOffset = this.slideStart + delta;
            if (this.slideOffset > 0) {
                this.slideOffset = 0;
            }
            offset = this.slideOffset + getViewWidth() + 2;
        }
        this.nextScreen.paintContent(g, offset);
        this.paintContent(g, this.slideOffset);
        if (this.slideOffset == 0) {
            this.nextScreen.setActive(false);
            this.setActive(true);
        }

    }

    public final void drawLines(GraphicsContext g, Vector strings) {
        g.setClip(0, 0, getViewWidth(), getViewHeight());
        g.setColor(0xffffff);
        g.fillRect(0, 0, getViewWidth(), getViewHeight());
        this.paintTopBar(g, 0);
        g.setColor(0x000000);
        // Counts how many text lines fit between the two bars, less 10 px. The strings are then
        // centred by skipping half of the unused lines. Example: height 320, bar 30, font 20 gives
        // (320-60-10)/20 = 12 lines, so 4 strings skip 4 lines and start at y 80.
        int y = (getViewHeight() - 2 * Layout.barHeight - 10) / res.textFont.getHeight();
        int skip = (y - strings.size()) / 2;
        int ty = skip * res.textFont.getHeight();
        // When there are more strings than fit, skip is zero or negative. The text then starts
        // just below the top bar.
        if (ty < Layout.barHeight) {
            ty = Layout.barHeight + 2;
        }
        for (int i = 0; i < strings.size(); i++) {
            res.textFont.drawString(g, (String) strings.elementAt(i), getViewWidth() / 2, ty, Graphics.TOP | Graphics.HCENTER);
            ty += res.textFont.getHeight();
        }
        this.paintBottomBar(g, 0);
    }

    public void setActive(boolean truth) {
    }

    /**
     * Sets up the screen at index direction, not this one. An offset of 1 or -1 starts it one full
     * view width to the right or left of its final place.
     */
    public final void slideIn(int direction, TitledScreen slave, int offset) {

        TitledScreen scr = (TitledScreen) TitledScreen.getScreen(direction);
        scr.nextScreen = slave;
        scr.slideOffset = offset * scr.getViewWidth();
        scr.slideStart = scr.slideOffset;
        scr.slideStartTime = System.currentTimeMillis();
        this.slideStartTime = scr.slideStartTime;
        this.slideStart = 0;
        Application.getInstance().setState(5);
    }

    public final void paintChrome(GraphicsContext g, int xAdjust) {
        this.paintTopBar(g, xAdjust);
        this.paintBottomBar(g, xAdjust);
    }

    public void initState() {
        this.stage = 5;
    }

    public final void paintBottomBar(GraphicsContext g, int xAdjust) {
        if (!TitledScreen.chromeEnabled) {
            return;
        }
        g.setClip(0, 0, getViewWidth(), getViewHeight());
        // The bar image is tiled across the view. A leftover strip gets one more tile, and the
        // clip cuts that tile off at the view edge.
        int cnt = getViewWidth() / res.bottomBarImage.getWidth();
        int remRight = getViewWidth() - cnt * res.bottomBarImage.getWidth();
        int horiHalf = 0;
        g.setClip(0, getViewHeight() - Layout.barHeight, getViewWidth(), Layout.barHeight);
        int i = 0;
        for (i = 0; i < cnt; i++) {
            g.drawImage(res.bottomBarImage, xAdjust + i * res.bottomBarImage.getWidth(), getViewHeight(), Graphics.LEFT | Graphics.BOTTOM);
        }
        if (remRight != 0) {
            g.drawImage(res.bottomBarImage, xAdjust + i * res.bottomBarImage.getWidth(), getViewHeight(), Graphics.LEFT | Graphics.BOTTOM);
        }

        g.setColor(0xffffff);
        g.setClip(0, 0, getViewWidth(), getViewHeight());
        // the soft key labels are placed according to the application's layout mode
        switch (Application.getInstance().softkeyLayout) {
            case 0:
                if (this.leftText != null && this.leftText.length() > 0) {
                    res.barFont.drawString(g, this.leftText, 2 + xAdjust, getViewHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
                }
                if (this.rightText != null && this.rightText.length() > 0) {
                    res.barFont.drawString(g, this.rightText, getViewWidth() - 3 + xAdjust, getViewHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
                }
                break;
            case 1:
                if (this.leftText != null && this.leftText.length() > 0) {
                    res.barFont.drawString(g, this.leftText, getViewWidth() - 3 + xAdjust, getViewHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
                }
                if (this.rightText != null && this.rightText.length() > 0) {
                    res.barFont.drawString(g, this.rightText, getViewWidth() - 3 + xAdjust, 2, Graphics.RIGHT | Graphics.TOP);
                }
                break;
            case 2:
                if (this.leftText != null && this.leftText.length() > 0) {
                    res.barFont.drawString(g, this.leftText, getViewWidth() - 3 + xAdjust, 2, Graphics.RIGHT | Graphics.TOP);
                }
                if (this.rightText != null && this.rightText.length() > 0) {
                    res.barFont.drawString(g, this.rightText, 2 + xAdjust, 2, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 3:
                if (this.leftText != null && this.leftText.length() > 0) {
                    res.barFont.drawString(g, this.leftText, 2 + xAdjust, 2, Graphics.LEFT | Graphics.TOP);
                }
                if (this.rightText != null && this.rightText.length() > 0) {
                    res.barFont.drawString(g, this.rightText, 2 + xAdjust, getViewHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
                }
                break;
            default:
                break;
        }
        g.setClip(xAdjust, 0, getViewWidth(), getViewHeight());
    }

    public final void paintTopBar(GraphicsContext g, int xAdjust) {
        // With no title set, the top bar is not painted at all.
        if (titleText != null) {
            if (!TitledScreen.chromeEnabled) {
                return;
            }
            int cnt = getViewWidth() / res.topBarImage.getWidth();
            int remRight = getViewWidth() - cnt * res.topBarImage.getWidth();
            int horiHalf = 0;
            g.setClip(0, 0, getViewWidth(), Layout.barHeight);
            int i = 0;
            for (i = 0; i < cnt; i++) {
                g.drawImage(res.topBarImage, xAdjust + i * res.topBarImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
            }
            if (remRight != 0) {
                g.drawImage(res.topBarImage, xAdjust + i * res.topBarImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(0xffffff);
            if (Application.getInstance().softkeyLayout == 2 && getViewWidth() <= 176) {
                // layout mode 2 on narrow screens shows no title
            } else if (getViewWidth() < 176 && (Application.getInstance().softkeyLayout == 1 || Application.getInstance().softkeyLayout == 3)) {
                int offs = 0;
                if (Application.getInstance().softkeyLayout == 1) {
                    res.barFont.drawString(g, this.backLabel, 2 + xAdjust, 1, Graphics.LEFT | Graphics.TOP);
                } else {
                    // With an empty left label, the centred title is shown. Otherwise the back
                    // label starts 4 px after the left label's width.
                    if ((offs = res.barFont.stringWidth(this.leftText)) == 0) {
                        res.barFont.drawString(g, this.titleText, xAdjust + getViewWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        res.barFont.drawString(g, this.backLabel, xAdjust + res.barFont.stringWidth(this.leftText) + 4, 1, Graphics.LEFT | Graphics.TOP);
                    }
                }

            } else {
                res.barFont.drawString(g, this.titleText, xAdjust + getViewWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
            }
            g.setClip(xAdjust, 0, getViewWidth(), getViewHeight());
        }
    }

    private static String truncate(String label, int maxWidth) {
        if (res.barFont.stringWidth(label) > maxWidth) {
            StringBuffer sb = new StringBuffer();
            int pos = 0;
            // A character is appended whenever the width before it is below the limit less the
            // "..." width. The result can therefore reach up to one character past that limit.
            for (int i = 0, i2 = maxWidth - res.barFont.stringWidth("..."); i < i2 && pos < label.length(); i += res.barFont.charWidth(label.charAt(pos++))) {
                sb.append(label.charAt(pos));
            }
            sb.append("...");
            return sb.toString();
        }
        return label;
    }

    public final void setLabels(String left, String right) {
        this.leftText = left;
        this.rightText = right;
    }

    public final void setTitle(String title) {
        titleText = truncate(title, getViewWidth());
        // The back label leaves room for the "Quay lai " prefix.
        backLabel = truncate(title, ((Displayable) (Application.getInstance().getCurrentDisplayable())).getHeight() - res.barFont.stringWidth("Quay lai "));
        System.out.println("Settitle: [" + titleText + ";" + backLabel + "]");
    }

    public static void switchTo(int index) {
        ScreenStack st = ((ScreenStack) Application.getInstance());
        // Only indexes 0 to 7 are accepted. Any other index is ignored.
        if (index >= 0 && index < 8) {
            st.showScreen(st.screens[index]);
        }
    }

    public static BaseScreen getScreen(int index) {
        ScreenStack st = null;
        st = ((ScreenStack) Application.getInstance());
        // Returns null for an index outside 0 to 7.
        if (index >= 0 && index < 8) {
            return st.screens[index];
        }
        return null;
    }

    public void onResume() {
    }

    public final void paintShadow(GraphicsContext g) {
        // The shadow image is loaded on first use and kept in the shared resources.
        if (res.shadowImage == null) {
            TitledScreen.res.shadowImage = AppResources.loadImage("shadow.png");
        }
        g.setClip(0, 0, getViewWidth(), getViewHeight());
        // The extra tile on each axis covers any remainder. Example: a 240 px view with 50 px
        // tiles draws 5 tiles, covering 250 px.
        int cntx = getViewWidth() / TitledScreen.res.shadowImage.getWidth() + 1;
        int cnty = getViewHeight() / TitledScreen.res.shadowImage.getHeight() + 1;
        int tx = 0;
        int ty = 0;
        for (int y = 0; y < cnty; y++) {
            tx = 0;
            for (int x = 0; x < cntx; x++) {
                g.drawImage(TitledScreen.res.shadowImage, tx, ty, Graphics.LEFT | Graphics.TOP);
                tx += TitledScreen.res.shadowImage.getWidth();
            }
            ty += TitledScreen.res.shadowImage.getHeight();
        }
    }

    public final void paintBackground(GraphicsContext graphic, int xAdjust, int yAdjust) {
        graphic.setClip(0, 0, getViewWidth(), getViewHeight());
        graphic.setColor(-1);
        graphic.fillRect(0, 0, getViewWidth(), getViewHeight());
    }

    /**
     * Wraps s to width x and returns each wrapped line as a String.
     */
    public static Vector collectStrings(String s, TextStyle _ts, TextStyle st, int x) {
        Vector estrs = new Vector();
        TextWrapper tw = new TextWrapper(st, _ts, s, x);
        estrs.removeAllElements();
        while (tw.hasMoreElements()) {
            estrs.addElement(tw.nextElement().toString());
        }
        return estrs;
    }
}
