package com.talsavel.framework;

import java.util.Vector;

import unnamed.TextFont;

/**
 * Vertical list of text rows with one highlighted selection. Long selected text scrolls sideways
 * after a delay, and two keypad digits jump to a 1-based row.
 */
public class ScrollableList {

    private static int rowPadding = 2; //default padding
    protected int margin = 1;
    protected int itemPadding = 4;
    private int scrollOffset = 0;
    private long scrollStartTime = 0;
    private int itemColor = 0xffffff;  //item color
    private int altItemColor = 0xefefef; //alt item color
    protected TextFont font;
    protected TextFont iconFont;

    public Vector items = new Vector();

    protected int originX, originY, width, height;
    private int highlightColor = 0x4488; /* Default highlight background color. */
    protected int visibleCount = 0, scrollIndex = 0;
    private int selectedIndex = 0;
    protected boolean overflow = false;

    private DelayTimer scrollTimer = new DelayTimer(2000);
    private ActionHandler listener;

    private long lastKeyTime;
    private String digitBuffer = "";

    public int rowHeight = 0;

    public ScrollableList() {
    }

    public ScrollableList(ActionHandler listener, TextFont font, TextFont iconFont) {
        this.font = font;
        this.iconFont = iconFont;
        this.listener = listener;
    }

    /**
     * The selection sits about four rows below the top of the window. The window is then pulled
     * back so it never runs past the last item. Example: 20 items, visibleCount 8, index 18 gives
     * scrollIndex 14, clamped to 12.
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
        this.scrollIndex = selectedIndex - 4;
        if (this.scrollIndex < 0) {
            this.scrollIndex = 0;
        }
        if (items.size() > visibleCount) {
            if (scrollIndex + visibleCount > items.size()) {
                scrollIndex = items.size() - visibleCount;
            }
        }

    }

    public void setBounds(int originX, int originY, int width, int height) {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        // Rows are sized by iconFont when present. handlePointer divides by rowHeight, so
        // setBounds must run before any pointer input.
        if (this.iconFont != null) {
            rowHeight = iconFont.getHeight() + rowPadding;
        } else {
            rowHeight = font.getHeight() + rowPadding;
        }
        // Example: height 100, margin 1, rowHeight 14 gives (100 - 2 - 4) / 14 = 6 rows.
        visibleCount = (height - (margin * 2) - 4) / rowHeight; /* 2*:top and bottom. */
    }

    public void clearItems() {
        items.removeAllElements();
    }

    public final void resetScroll() {
        selectedIndex = 0;
        scrollIndex = 0;
    }

    public final void addItem(int contentID, String content) {
        items.addElement(new ListItem(this, contentID, content));
        // Only the selection is reset here; scrollIndex keeps its value.
        selectedIndex = 0;
    }

    public final void paintClipped(GraphicsContext g, int xOffset, int bgColor) {
        g.setClip(xOffset + originX, originY, width, height);
        g.setColor(bgColor);
        g.fillRect(xOffset + originX, originY, width, height);
    }

    public void paintScrollbar(GraphicsContext g, int xOffset) {

        // Thumb length is the visible share of all items, kept between 4% and 100% of the track.
        // Example: 8 visible of 500 items is 1%, raised to 4%.
        int verticalOffset = height - (margin * 2), percent;
        if (items.size() > 0) {
            percent = ((visibleCount * 100) / items.size());
            if (percent < 4) {
                percent = 4;
            }
            if (percent > 100) {
                percent = 100;
            }
        } else {
            percent = 0;
        }
        int barHeight = (percent * verticalOffset) / 100;
        if (items.size() > 0) {
            // Thumb position is the share of items scrolled past the top.
            percent = ((scrollIndex * 100) / items.size());
        } else {
            percent = 0;
        }
        int barOffset = originY + margin + ((percent * verticalOffset) / 100);

        /* Draw background. */
        g.setClip(xOffset + originX + width - 4 - 2, originY, 6, this.height);
        g.setColor(0xc0c0c0);
        g.fillRect(xOffset + originX + width - 4 - 2, originY + margin, 6,
            originY + margin + this.height);
        /* Draw draggable. */
        g.setColor(highlightColor);
        g.fillRect(xOffset + originX + width - 4, barOffset, 4, barHeight);
    }

    public void paint(GraphicsContext g, int xOffset) {
        this.paintItems(g, xOffset, true);
    }

    /**
     * After one second without a key, a pending single digit is taken as a row number: "3" selects
     * index 2. Out-of-range numbers are dropped by selectIndex.
     */
    public final void commitDigits() {
        if (System.currentTimeMillis() - lastKeyTime > 1000 &&
            !"".equals(digitBuffer)) {
            int index = Integer.parseInt(digitBuffer) - 1;
            selectIndex(index);
            digitBuffer = "";
        }
    }

    /* ScrollableList.paint */

    public final void paintItems(GraphicsContext g, int xOffset, boolean forceClip) {

        paintClipped(g, xOffset, 0xffffff);

        /* Scroll. */
        if (scrollStartTime == 0) {
            // Starting scrolling.
            scrollStartTime = System.currentTimeMillis();
        }

        /* Draw items. */
        int xpaddedCoord = xOffset + originX;
        int ypaddedCoord = originY + margin;
        int paintWidth = width - 4 - 2;
        // When every item fits, no scrollbar is drawn, so only the item padding is reserved.
        // Otherwise the 6-pixel bar strip (4 + 2) is kept free.
        if (visibleCount >= items.size()) {
            paintWidth = width - (2 * itemPadding);
        }

        g.setClip(xpaddedCoord, ypaddedCoord, width, height - margin);

        for (int idx = scrollIndex; idx < items.size(); idx++) {
            final ListItem item = (ListItem) items.elementAt(idx);

            if (idx == selectedIndex) {
                g.setColor(highlightColor);
                g.fillRect(xpaddedCoord, ypaddedCoord, width, rowHeight + 1);
                /* Scroll. */
                boolean shouldScroll = true;
                // The selected row is measured and drawn with iconFont, so iconFont must be set
                // whenever a selection is painted.
                int textWidth = iconFont.stringWidth(item.text);
                boolean mustScroll = textWidth > paintWidth;

                if (mustScroll) {
                    // Sideways scrolling starts only once scrollTimer's delay has elapsed, and the
                    // expired flag then stays latched until reset.
                    if (scrollTimer.expired) {
                        // We already waited the timer for scrolling.
                        shouldScroll = true;
                    } else {
                        scrollTimer.expired = (System.currentTimeMillis() - scrollTimer.startTime >= scrollTimer.delay);
                        shouldScroll = scrollTimer.expired;
                    }

                    if (shouldScroll) {
                        final int scrollRate = 30; /* 30 pixels per second scrolling rate. */
                        final int gapWidthPixels = 50; /* Gap between 2 scroll. */
                        int elapsedTime = (int) (System.currentTimeMillis() - scrollStartTime);

                        if (elapsedTime > 0) {
                            // Scroll here
                            scrollOffset = ((elapsedTime * scrollRate) / 1000);
                        }
                        int scrollEnd = textWidth + gapWidthPixels;
                        // Past the wrap point the start time is moved back so scrolling resumes at
                        // (width - 50) pixels. For width 176 that is 4200 ms, or 126 pixels.
                        if (scrollOffset > scrollEnd + textWidth - width + gapWidthPixels) {
                            scrollStartTime = System.currentTimeMillis() - (((width - gapWidthPixels) * 1000) / scrollRate);
                        }
                    } else {
                        // While waiting for the timer, the text stays at its start and the scroll
                        // clock keeps restarting.
                        scrollOffset = 0;
                        mustScroll = false;
                        scrollStartTime = System.currentTimeMillis();
                    }
                } else {
                    scrollOffset = 0;
                    mustScroll = false;
                    scrollStartTime = System.currentTimeMillis();
                }

                // Distance from the first copy of the text to the trailing second copy, so the
                // loop shows the text again after a 50-pixel gap.
                int gapWidthPixels = textWidth + 50;
                g.setColor(0xffffff);

                iconFont.drawString(g, item.text,
                           -scrollOffset + xpaddedCoord + itemPadding,
                           ypaddedCoord,
                           20);
                if (mustScroll) {
                    iconFont.drawString(g, item.text,
                               -scrollOffset + xpaddedCoord +
                               gapWidthPixels + itemPadding,
                               ypaddedCoord,
                               20);
                }
            } else {
                int bolor = this.itemColor;
                // Stripes follow the absolute item index, so each item keeps its colour as the
                // list scrolls.
                if (idx % 2 == 1) {
                    bolor = altItemColor;
                }

                g.setColor(bolor);
                g.fillRect(xpaddedCoord, ypaddedCoord, width, rowHeight);

                /* Draw text. */
                g.setColor(0x000000);

                font.drawString(g,
                          item.text,
                          xpaddedCoord + itemPadding,
                          ypaddedCoord,
                          20);
            }
            /* Cycle. */
            if (ypaddedCoord > margin + height) {
                overflow = true;
                break;
            }
            ypaddedCoord += rowHeight;
        }
        if (overflow) {
            paintScrollbar(g, xOffset);
        }
    }

    /**
     * Each listed key code appends digits 1 to 9 and 0, and any other key clears the buffer. -16
     * fires action 5551 with the selected value, -2 moves down, -1 moves up.
     */
    public boolean handleKey(int key) {
        lastKeyTime = System.currentTimeMillis();
        switch (key) {
        case -1024:
            digitBuffer = new StringBuffer().append(digitBuffer).append('1').
                toString();
            break;
        case -2048:
            digitBuffer = new StringBuffer().append(digitBuffer).append('2').
                toString();
            break;
        case -4096:
            digitBuffer = new StringBuffer().append(digitBuffer).append('3').
                toString();
            break;
        case -8192:
            digitBuffer = new StringBuffer().append(digitBuffer).append('4').
                toString();
            break;
        case -16384:
            digitBuffer = new StringBuffer().append(digitBuffer).append('5').
                toString();
            break;
        case -32768:
            digitBuffer = new StringBuffer().append(digitBuffer).append('6').
                toString();
            break;
        case -65536:
            digitBuffer = new StringBuffer().append(digitBuffer).append('7').
                toString();
            break;
        case -131072:
            digitBuffer = new StringBuffer().append(digitBuffer).append('8').
                toString();
            break;
        case -262144:
            digitBuffer = new StringBuffer().append(digitBuffer).append('9').
                toString();
            break;
        case -524288:
            digitBuffer = new StringBuffer().append(digitBuffer).append('0').
                toString();
            break;
        default:
            digitBuffer = "";
            break;
        }
        // A second digit selects at once: "12" selects index 11.
        if (digitBuffer.length() == 2) {
            int index = Integer.parseInt(digitBuffer) - 1;
            selectIndex(index);
            return true;
        }

        // Every other key restarts sideways scrolling from the left edge.
        scrollOffset = 0;

        // Digit keys also end here and report themselves as unhandled.
        if (key != -2 && key != -1 && key != -16) {
            return false;
        }

        switch (key) {
        case -16:
            /* Send scroll select command event. */
            if (selectedIndex >= 0 && selectedIndex < items.size()) {
                ListItem item = (ListItem) items.elementAt(selectedIndex);
                listener.handleAction(5551, item.value,
                           this);
            }
            break;
        case -2:
            selectedIndex++;
            scrollTimer.reset();
            break;
        case -1:
            selectedIndex--;
            scrollTimer.reset();
            break;
        default:
            break;
        }

        // On an empty list the selection ends at -1.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (selectedIndex >= items.size()) {
            selectedIndex = items.size() - 1;
        }
        // Keeps the selection within [scrollIndex, scrollIndex + visibleCount - 1]. Example:
        // visibleCount 6, scrollIndex 0, selection 6 gives scrollIndex 1.
        if (scrollIndex > selectedIndex) {
            scrollIndex = selectedIndex;
        }
        if (scrollIndex + visibleCount <= selectedIndex) {
            scrollIndex = selectedIndex - visibleCount + 1;
        }

        return true;
    }

    /**
     * Out-of-range rows are ignored, so the wrap checks below never fire. A valid row is selected
     * and then sent through handleKey(-16) as a select action.
     */
    private void selectIndex(int newIndex) {
        if (newIndex < 0 || newIndex >= items.size()) {
            return;
        }
        selectedIndex = newIndex;

        if (selectedIndex < 0) {
            selectedIndex = items.size() - 1;
        }
        if (selectedIndex >= items.size()) {
            selectedIndex = 0;
        }
        if (scrollIndex > selectedIndex) {
            scrollIndex = selectedIndex;
        }
        if (scrollIndex + visibleCount <= selectedIndex) {
            scrollIndex = selectedIndex - visibleCount + 1;
        }
        digitBuffer = "";
        handleKey(-16);
    }

    /* ScrollableList.handlePointer */

    public void handlePointer(int pointerX, int pointerY) {
        if (originY < pointerY && pointerY < originY + height) {
            // Example: originY 20, rowHeight 14, pointerY 50, scrollIndex 3 gives row 2 + 3 = 5.
            // Taps below the last item select the last item.
            selectedIndex = (pointerY - originY) / rowHeight + scrollIndex;

            if (selectedIndex >= items.size()) {
                selectedIndex = items.size() - 1;
            }

            if (selectedIndex >= 0 && selectedIndex < items.size()) {
                ListItem item = (ListItem) items.elementAt(selectedIndex);
                listener.handleAction(5551, item.value,
                           this);
            }
        }
    }

    /**
     * A negative direction pages down and any other value pages up, moving the window top to the
     * new selection. Paging down leaves a full page: 30 items, 8 visible, selection 20 moves to 28
     * and then back to 22.
     */
    public final void pageScroll(int direction) {
        if (!overflow) {
            return;
        }

        if (direction < 0) {
            selectedIndex += visibleCount;
            scrollTimer.reset();
            if (selectedIndex + visibleCount >= items.size()) {
                selectedIndex = items.size() - visibleCount;
            }
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
        } else {
            selectedIndex -= visibleCount;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            scrollTimer.reset();
        }
        scrollIndex = selectedIndex;
    }
}
