package com.talsavel.framework;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.TextMetrics;

/**
 * A scrolling list of ListItem rows. The selected row scrolls its text when it is too wide, and
 * one or two digit keys jump to an item.
 */
public class ListView {
    private static int rowSpacing = 2;
    protected int padding = 1;
    protected int textInset = 4;

    private int marqueeOffset = 0;
    private long marqueeStart = 0;

    private int normalColor = 0xffffff;

    /**
     * Màu phần tử alternative
     */
    private int altColor = 0xedf3fe;

    protected TextMetrics textRenderer;
    protected TextMetrics accentRenderer;

    /**
     * Holds ListItem here, but String lines in WrappedTextView; each subclass casts to its own
     * element type.
     */
    public Vector items = new Vector();

    protected int originX;
    protected int originY;
    protected int width;
    protected int height;

    private int focusColor = 0x1cb2e4;
    protected int visibleCount = 0;
    protected int topIndex = 0;
    private int selectedIndex = 0;
    /**
     * Set by paintItems once a row passes the bottom, and never cleared in this class. scrollPage
     * does nothing until it is true.
     */
    protected boolean overflowed = false;
    private IntervalTimer timer = new IntervalTimer(1 * 1000);

    private SelectionListener listener;

    private long lastKeyTime;
    /**
     * Digits typed so far. Two digits select at once; a single digit is selected by
     * commitTypedDigits after 1 s without a key.
     */
    private String typedDigits = "";

    public ListView() {
    }

    public ListView(SelectionListener listener, TextMetrics textRenderer, TextMetrics accentRenderer) {
        this.textRenderer = textRenderer;
        this.accentRenderer = accentRenderer;
        this.listener = listener;
    }

    public final void setSelection(int index) {

        this.selectedIndex = index;
        // Puts the selection 4 rows below the top when possible, e.g. index 10 gives topIndex 6.
        topIndex = selectedIndex - 4 ;

        if (topIndex < 0) {
            topIndex = 0;
        }
        // Clamped only when the list is longer than the view. For example, 20 items, visibleCount
        // 6 and index 19 give 15, which becomes 14.
        if ((items.size() > visibleCount) && ((topIndex + visibleCount) > items.size())) {
            topIndex = (items.size() - visibleCount);
        }
    }

    public int rowHeight = 0;

    public void setBounds(int left, int top, int width, int height) {
        this.originX = left;
        this.originY = top;
        this.width = width;
        this.height = height;

        if (accentRenderer != null) {
            // Must run after the renderers are set, and at least one must be non-null.
            // accentRenderer takes priority.
            rowHeight = accentRenderer.textHeight() + rowSpacing;
        } else {
            rowHeight = textRenderer.textHeight() + rowSpacing;
        }
        // Example: height 100, padding 1, rowHeight 16 give (100 - 2 - 4) / 16 = 5 rows.
        visibleCount = (this.height - 2 * padding - 4) / rowHeight;
    }

    public void clearItems() {
        items.removeAllElements();
    }

    /**
     * Reset View container
     */
    public final void resetScroll() {
        topIndex = 0;
        selectedIndex = 0;
    }

    /**
     * Thêm 1 phần tử trong ListView. Sau khi thêm phần tử được chọn chuyển về 0
     * @param command int
     * @param txt String
     */
    public final void addItem(int command, String txt) {
        items.addElement(new ListItem(this, command, txt));

        // Every add resets the selection to the first item.
        selectedIndex = 0;
    }

    /**
     * Vẽ nền của thành phần list view
     * @param g Painter
     */
    public final void paintBackground(Painter g, int dx, int color) {
        g.setClip(dx + originX, originY, width, height);
        g.setColor(color);
        g.fillRect(dx + originX, originY, width, height);
    }

    /**
     * Draw scrollbar
     * @param g Painter
     * @param dx int
     */
    public void paintScrollBar(Painter g, int dx) {
        int sbHeight = height - (2 * (padding));
        int percentageH = 0;

        if (items.size() > 0) {
            // Thumb size as a percent of the track, clamped to 4..100. For example, 5 visible of
            // 50 items gives 10%.
            percentageH = (visibleCount * 100) / items.size();

            if (percentageH < 4) {
                percentageH = 4;
            }

            if (percentageH > 100) {
                percentageH = 100;
            }
        }
        // With height 100 and padding 1, the track is 98 px, so 10% gives a 9 px thumb. topIndex
        // 20 of 50 puts it 39 px down.
        int sbRectHeight = (sbHeight * percentageH) / 100;
        int scrollPos = (items.size() > 0) ? (topIndex * 100) / items.size() : 0;
        int thumbY = originY + padding + (sbHeight * scrollPos) / 100;

        // A 6 px grey strip at the right edge, with a 4 px thumb inside its right part.
        g.setClip(dx + originX + width - 4 - 2, originY, 6, height);
        //set scroll bar
        g.setColor(0xc0c0c0);
        g.fillRect(dx + originX + width - 4 - 2, originY + padding, 6, originY + padding + height);
        g.setColor(0x1cb2e4);
        g.fillRect(dx + originX + width - 4, thumbY, 4, sbRectHeight);

    }

    public void paint(Painter g, int dx) {
        paintItems(g, dx, true);
    }

    public final void commitTypedDigits() {
        // Chọn phần tử theo số đã gõ sau 1 giây không nhấn phím
        if (System.currentTimeMillis() - lastKeyTime > 1 * 1000 && !"".equals(typedDigits)) {
            // typedDigits only ever holds digit characters, so parseInt gets a number. "3" selects
            // index 2.
            selectIndex(Integer.parseInt(typedDigits) - 1);
            typedDigits = "";
        }
    }

    /**
     * Vẽ các phần tử, phần tử được chọn chạy chữ nếu quá dài
     * @param g        : Graphics
     * @param dx        : độ lệch ngang khi vẽ
     * @param isActive    : không dùng
     *
     */
    public final void paintItems(Painter g, int dx, boolean isActive) {
        // Init canvas
        paintBackground(g, dx, normalColor);

        // The marquee clock starts on the first paint.
        if (marqueeStart == 0) {
            marqueeStart = System.currentTimeMillis();
        }

        int textX = originX + dx + textInset, rowY = originY + padding, textAreaWidth = width - 4 - 2;

        // When everything fits, no scroll bar strip is reserved; instead the inset is taken off
        // both sides.
        if (visibleCount >= items.size()) {
            textAreaWidth = width - 2 * textInset;
        }

        g.setClip(textX, rowY, textAreaWidth, height - padding);

        for (int i = topIndex; i < items.size(); i++) {
            ListItem item = (ListItem) items.elementAt(i);

            String txt = item.text;

            if (i == selectedIndex) {
                int selectedPanelWidth = textAreaWidth;

                g.setColor(focusColor);
                // The highlight uses accentRenderer, so selected rows need it to be non-null.
                g.fillRect(textX, rowY + 1, selectedPanelWidth, accentRenderer.textHeight());

                // Effect ; <-- BEGIN
                int itemTextWidth = accentRenderer.textWidth(txt);
                boolean scrollEnabled = itemTextWidth > selectedPanelWidth;

                if (scrollEnabled) {
                    if (timer.isExpired()) {

                        int elapsedTime = (int) (System.currentTimeMillis() - marqueeStart);

                        if (elapsedTime > 0) {
                            // Scrolls at 30 px per second, e.g. 2000 ms elapsed gives offset 60.
                            marqueeOffset = (elapsedTime * 30 /*Framerate*/) / 1000;
                        }
                        // Past 2 * textWidth + 100 - width, the clock is moved back so the offset
                        // restarts at width - 50. For example, text 300 and width 200 restart
                        // after 500, back to 150.
                        if (marqueeOffset > (itemTextWidth + 50) + itemTextWidth - width + 50) {
                            marqueeStart = System.currentTimeMillis() - (((width - 50) * 1000) /
                                30 /*Framerate*/);
                        }
                    } else {
                        // While the timer does not fire, the text stays at its start and the clock
                        // keeps restarting.
                        scrollEnabled = false;
                        marqueeOffset = 0;
                        marqueeStart = System.currentTimeMillis();
                    }
                } else {
                    scrollEnabled = false;
                    marqueeOffset = 0;
                    marqueeStart = (System.currentTimeMillis());
                }
                final int SPACING = 50;
                if (scrollEnabled) {
                    // Effect; <-- END

                    // Vẽ chữ 2 lần nối tiếp để chạy vòng
                    g.setColor(0xffffff);
                    accentRenderer.drawTextAligned(g, item.text, textX - marqueeOffset, rowY,
                        Graphics.TOP | Graphics.LEFT);

                    // A second copy follows 50 px after the first, so the loop looks continuous.
                    accentRenderer.drawTextAligned(g, item.text, textX - marqueeOffset + (itemTextWidth +
                        SPACING), rowY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0xffffff);
                    accentRenderer.drawTextAligned(g, item.text, textX - marqueeOffset,
                        rowY, Graphics.TOP | Graphics.LEFT);
                }

            } else {

                // 1. Paint nền
                int color = normalColor;
                // Odd rows use altColor for striping.
                if (i % 2 == 1) {
                    color = altColor;
                }
                g.setColor(color);
                g.fillRect(textX, rowY, textAreaWidth, rowHeight);

                // 2. Paint text
                g.setColor(0x000000);
                textRenderer.drawTextAligned(g, item.text, textX, rowY, Graphics.TOP | Graphics.LEFT);

            }

            // Tested before rowY advances, so the row that crosses the bottom is still drawn. Then
            // the scroll bar is turned on.
            if (rowY > (originY + padding + this.height)) {
                overflowed = true;
                break;
            }

            rowY += rowHeight;
            g.setColor(0xffffff);
            // A 1 px white separator across the full width under each row.
            g.drawRect(dx + originX, rowY - 1, width, 1);
        }

        if (overflowed) {
            this.paintScrollBar(g, dx);
        }
    }

    public boolean handleKey(int keyCode) {
        // Hack: BEGIN
        /**
         *  Nhận phím số + lưu thời gian nhấn
         */
        lastKeyTime = System.currentTimeMillis();

        switch (keyCode) {
        // Codes -1024 to -262144 append "1" to "9", and -524288 appends "0".
        case -524288:
            typedDigits += "0";
            break;

        case -1024:
            typedDigits += "1";
            break;
        case -2048:
            typedDigits += "2";
            break;
        case -4096:
            typedDigits += "3";
            break;
        case -8192:
            typedDigits += "4";
            break;
        case -16384:
            typedDigits += "5";
            break;
        case -32768:
            typedDigits += "6";
            break;
        case -65536:
            typedDigits += "7";
            break;
        case -131072:
            typedDigits += "8";
            break;
        case -262144:
            typedDigits += "9";
            break;

        // Any non-digit key, arrows included, drops pending digits.
        default:
            // Nhận phím không phải số
            typedDigits = "";
            break;
        }

        // A second digit selects at once, e.g. "12" picks index 11. The arrow handling below is
        // skipped.
        if (typedDigits.length() == 2) {
            selectIndex(Integer.parseInt(typedDigits) - 1);
            return true;
        }
        // Hack: END

        marqueeOffset = 0;

        // -2: xuống, -1: lên, -16: chọn
        if (keyCode == -2 || keyCode == -1 || keyCode ==
            -16) {
            switch (keyCode) {
            case -2:
                selectedIndex++;
                timer.restart();
                break;
            case -1:
                selectedIndex--;
                timer.restart();
                break;
            case -16:
                // Guards the empty list and the -1 index.
                if ((selectedIndex >= 0) && (selectedIndex < items.size())) {
                    ListItem item = (ListItem) items.elementAt(selectedIndex);
                    listener.onEvent(5551, item.command, this);
                }

                break;
            default:
                break;
            }

            // Selection wraps: up from the first item goes to the last, and down from the last
            // goes to the first.
            if (selectedIndex < 0) {
                // scroll vong tu item dau -> cuoi
                selectedIndex = (items.size() - 1);
            }

            if (selectedIndex >= items.size()) {
                // scroll vong tu cuoi ve dau
                selectedIndex = 0;
            }

            // item hien tai co nam trong khung view khong?
            if (topIndex > selectedIndex) {
                topIndex = selectedIndex;
            }
            // An empty list keeps the selection at -1, but the top row stays at 0.
            if (topIndex < 0) {
                topIndex = 0;
            }

            // kiem tra canh duoi (bottom index)
            if ((topIndex + visibleCount) <= selectedIndex) {
                // Keeps the selection on the last visible row. For example, visibleCount 5,
                // topIndex 0 and selection 5 give topIndex 1.
                topIndex = (selectedIndex - visibleCount) + 1;
            }
            return true;
        }
        return false;
    }

    /**
     * Chọn phần tử theo số đã bấm
     * @param index int
     */
    private void selectIndex(int index) {

        // Numbers outside the list, e.g. "99" on 20 items, are ignored and their digits dropped.
        if ((index < 0) || (index >= items.size())) {
            typedDigits = "";
            return;
        }

        selectedIndex = index;

        if (selectedIndex < 0) {
            // scroll vong tu item dau -> cuoi
            selectedIndex = (items.size() - 1);
        }

        if (selectedIndex >= items.size()) {
            // scroll vong tu cuoi ve dau
            selectedIndex = 0;
        }

        // item hien tai co nam trong khung view khong?
        if (topIndex > selectedIndex) {
            topIndex = selectedIndex;
        }

        // kiem tra canh duoi (bottom index)
        if ((topIndex + visibleCount) <= selectedIndex) {
            topIndex = (selectedIndex - visibleCount) + 1;
        }

        typedDigits = "";

        // Fires the select event by going through handleKey with -16. This also sets lastKeyTime
        // and clears typedDigits.
        handleKey(-16);

    }

    public void handlePointer(int x, int y) {
        if ((originY < y && y < originY + height)) {
            // Maps y to a row. For example, originY 20, rowHeight 16, y 60 and topIndex 3 give 40
            // / 16 + 3 = 5. Taps below the last item pick the last item.
            selectedIndex = (y - originY) / rowHeight + topIndex;
            if (selectedIndex >= items.size()) {
                selectedIndex = items.size() - 1;
            }
            if ((selectedIndex >= 0) && (selectedIndex < items.size())) {
                ListItem item = (ListItem) items.elementAt(selectedIndex);
                listener.onEvent(5551, item.command, this);
            }
        }
    }

    /**
     * Xử lý paging: cuộn 1 trang
     */
    public final void scrollPage(int direction) {
        // Paging only works after paintItems has marked the list as overflowed.
        if (!overflowed) {
            return;
        }

        if (direction < 0) {
            // A negative direction pages forward, capped so a full page remains. For example, 30
            // items, visibleCount 5 and selection 22 give 25.
            selectedIndex = selectedIndex + visibleCount;
            timer.restart();

            if (selectedIndex + visibleCount >= items.size()) {
                selectedIndex = (items.size() - visibleCount);
            }

            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
        } else {
            selectedIndex = selectedIndex - visibleCount;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }

            timer.restart();
        }

        // After paging, the selected item is always the top row.
        topIndex = selectedIndex;
    }
}
