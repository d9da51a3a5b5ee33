package com.talsavel.framework;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.TextMetrics;

public class ScrollableList {
protected int originX;
protected int originY;
protected int width; // Width of list
protected int height; // Height of list
public int anchorX = 0;
protected int margin = 1; // Vertical space above and below the rows

private int marqueeOffset = 0; // Horizontal offset of the selected text while it scrolls

private int bgColor = 0xffffff;
private int altBgColor = 0xf0ffff;   // for alternating rows

private int separatorColor = 0xc7eeee;

private int cursorColor = 0x42C3E0;
protected int topRow = 0; // Index of first visible row
protected int visibleRows = 0; // Maximum no. of rows visible
public Vector items = new Vector(); // List of strings to display
private int cursor = 0; // Position of cursor.
public static int gap = 4; // Gap between items.
public int textInset = 4;
protected TextMetrics rowRenderer;
protected TextMetrics cursorRenderer;
protected boolean overflowed = false; // True if >visibleRows of lines are present
private SelectionListener listener;

private long marqueeStart = 0; // Start time of the selected text's horizontal scroll

private String digitBuffer = ""; // Digits typed to jump to an item
private long lastInputTime;

public int rowHeight = 0;
private int scrollAnimation; // Pixel offset of the smooth scroll, halved every paint
private int extraRowHeight = 0;

private boolean showSeparators = true;

private IntervalTimer scrollTimer = new IntervalTimer(1000);

public ScrollableList() {
}

public ScrollableList(SelectionListener listener, TextMetrics rowRenderer,
		TextMetrics cursorRenderer) {
	super();
	this.rowRenderer = rowRenderer;
	this.cursorRenderer = cursorRenderer;
	this.listener = listener;
}

public final void setCursor(int index) {
	cursor = index;
	topRow = cursor-4; // keep up to four rows above the cursor visible
	if (topRow < 0) topRow = 0;
	// Keeps the last page full. With 20 items, 6 visible and cursor 19, topRow goes from 15 to 14.
	if (items.size() > visibleRows && topRow + visibleRows > items.size()) topRow = items.size() - visibleRows;
}

public void setBounds(int x, int y, int w, int h) {
	this.originX = x;
	this.originY = y;
	this.width = w;
	this.height = h;
	if (cursorRenderer != null) {
		rowHeight = cursorRenderer.textHeight() + gap + extraRowHeight;
	} else {
		rowHeight = rowRenderer.textHeight() + gap + extraRowHeight;
	}
	// The renderer must be set before this. rowHeight must be non-zero before handlePress,
	// handleDrag or scrollBy, which divide by it.
	// Example: height 100, margin 1, rowHeight 14 gives (100 - 2 - 4) / 14 = 6 rows.
	visibleRows = (height - (margin * 2) - 4) / rowHeight;
}

public void clear() {
	items.removeAllElements();                            
}	

// Put the list back to the beginning
public final void reset() {
	topRow = 0;
	cursor = 0;
	scrollTimer.restart();
}

public final void resetScrollTimer() {
	scrollTimer.restart();
}

public final void addItem(int id, String text) {
	items.addElement(new ListItem(this, id, text));
	// Every added item puts the cursor back on the first row.
	cursor = 0;
}

public final void paintBackground(Painter g, int viewPortX, int col) {
	g.setClip(viewPortX + originX, originY, width, height);
	g.setColor(col);
	g.fillRect(viewPortX + originX, originY, width, height);
}

public void paintScrollBar(Painter g, int viewPortX) {
	// Painting the scroll bar
	int sx, sy, scrollBarLength, thumbLength, thumbPos, thumbPercent;

	scrollBarLength = height - (margin * 2);
	
	// Thumb size and position are percentages of the bar length
	if (items.size() > 0) {
		// Thumb length is visible rows as a percentage of all items, clamped to 4..100. With 5 of
		// 200 items, 2% becomes 4%.
		if ((thumbPercent = visibleRows * 100 / items.size()) < 4)
			thumbPercent = 4;
		if (thumbPercent > 100)
			thumbPercent = 100;
	} else
		thumbPercent = 0;
	thumbLength = thumbPercent * scrollBarLength / 100;
	// Percentages truncate. topRow 50 of 200 items on a 100 px bar puts the thumb 25 px below
	// originY + margin.
	thumbPos = originY + margin + (items.size() > 0 ? topRow * 100 / items.size() : 0) * scrollBarLength / 100;

	sx = viewPortX + originX + width - 4 - 2;
	sy = originY;
	g.setClip(sx, sy, 6, height);
	g.setColor(0x1186A1);
	g.fillRect(sx+1, sy, 6, sy + height);
	g.setColor(0x97C1C1);
	g.fillRect(sx+2, sy, 6, sy + height);
	g.setColor(0xA0EDFF);
	g.fillRect(sx+2, thumbPos, 4, thumbLength);
	g.setColor(0x44C4E1);
	g.fillRect(sx+3, thumbPos, 4, thumbLength-1);
	
	g.setColor(0x1186A1);
	g.drawLine(sx+2, thumbPos, sx+6, thumbPos);
	g.drawLine(sx+2, thumbPos+thumbLength, sx+6, thumbPos + thumbLength);	
}

public void paint(Painter g, int viewPortX) {
	paintItems(g, viewPortX, true);
}

// Selects the typed item number once no key was pressed for a second
public final void commitDigits() {
	// A single pending digit is taken as a 1-based item number.
	if ( (System.currentTimeMillis() - lastInputTime) > 1000 && !"".equals(digitBuffer) ) {
		selectItem( Integer.parseInt(digitBuffer) - 1 );
		digitBuffer = "";
	}
}

public final void paintItems(Painter g, int viewPortX, boolean withBackground) {
	if (withBackground)
		paintBackground(g, viewPortX, 0xF4FFFF);

	if (marqueeStart == 0)
		marqueeStart = System.currentTimeMillis();

	int x = viewPortX + originX + textInset;
	int y = originY + margin;
	int textAreaWidth = width - 4 - 2;
	// When every row fits, no scroll bar is drawn and the text uses the width minus both insets.
	// Otherwise 6 px are reserved for the bar.
	if (visibleRows >= items.size()) textAreaWidth = width - (textInset*2);
	
	// Limit drawing to the list area
	g.setClip(viewPortX, y, width, height - margin);

	// for smooth scroll
	if (scrollAnimation != 0) {
		g.translate(0, scrollAnimation);
		int extraRows = visibleRows;
		if (topRow - extraRows < 0)
			extraRows = topRow;
		int extraRowY = y - extraRows * rowHeight;

		int firstExtraRow = topRow - extraRows;
		// A negative offset shifts the content up, exposing the rows below the window. A positive
		// offset exposes the rows above topRow.
		if (scrollAnimation < 0) {
			firstExtraRow = topRow + visibleRows;
			extraRowY = y + visibleRows * rowHeight;
		}
		
		// No modification of y or topRow
		for (int i = firstExtraRow; ((i < firstExtraRow + extraRows) && (i < items.size())); i++) {
			ListItem li = (ListItem) items.elementAt(i);
			
			// Drawing again the background removing scroll effect artifacts
			int color = bgColor;
			if (i%2 == 1) {
				color = altBgColor;
			}
			g.setColor(color);
			g.fillRect(viewPortX, extraRowY + 1, textAreaWidth, rowHeight - 1);

			g.setColor(0);
			rowRenderer.drawTextAligned(g, li.text, x, extraRowY + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
			extraRowY += rowHeight;
		}
	}
	
	// Painting the content of the list
	for (int i = topRow; i < items.size(); i++) {

		ListItem li = (ListItem) items.elementAt(i);
		
		int currentWidth = width;
		int fixY = y + 1;

		if (i == cursor) {
			// With separators hidden, a 1 px separatorColor border surrounds the cursor fill.
			if (!showSeparators) {
				g.setColor(separatorColor);
				g.fillRect(viewPortX, fixY, currentWidth, rowHeight - 1);
				g.setColor(cursorColor);
				g.fillRect(viewPortX, fixY + 1 , currentWidth, rowHeight - 3);
			} else {
				g.setColor(cursorColor);
				g.fillRect(viewPortX, fixY, currentWidth, rowHeight - 1);
			}
			
			int itemTextWidth = cursorRenderer.textWidth(li.text);
			boolean scrollEnabled = itemTextWidth > textAreaWidth ? true : false; // if it's too long, scroll it
			if (scrollEnabled) {
				// Long text stays still until scrollTimer expires. Until then marqueeStart follows the
				// clock, so scrolling starts from offset 0.
				if (scrollTimer.isExpired()) {
					// Scroll incrementally 
					int elapsedTime = (int)(System.currentTimeMillis() - marqueeStart);
					if (elapsedTime > 0) {
						// Elapsed time since marqueeStart moves the text 50 px per second: 2000 ms
						// gives a 100 px offset.
						marqueeOffset = (elapsedTime * 50) / 1000;
					}
					// Once the offset passes the first copy and the gap, marqueeStart is moved back by
					// (width - 50) * 20 ms, so the next paint resumes at width - 50 px. With width
					// 200, that is 3000 ms back and a 150 px offset, which keeps the loop
					// seamless.
					if (marqueeOffset > (itemTextWidth + 50) + itemTextWidth - width + 50) {
						marqueeStart = System.currentTimeMillis() - (width - 50) * 1000 / 50;
					}
				} else {
					marqueeOffset = 0; 
					scrollEnabled = false;
					marqueeStart = System.currentTimeMillis();
				}
			} else {
				marqueeOffset = 0; 
				scrollEnabled = false;
				marqueeStart = System.currentTimeMillis();
			}
		
			// The second copy trails the first by the text width plus a 50 px gap, so the
			// scrolling text repeats.
			int space = itemTextWidth + 50;
			g.setColor(0xffffff);
			cursorRenderer.drawTextAligned(g, li.text, x + -marqueeOffset, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
			if (scrollEnabled) {
				cursorRenderer.drawTextAligned(g, li.text, x + -marqueeOffset + space,
						y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
			}
		} else {
			int color = bgColor;
			if (i%2 == 1) {
				color = altBgColor;
			}
			g.setColor(color);
			g.fillRect(viewPortX, fixY, textAreaWidth, rowHeight - 1);
			g.setColor(0);
			rowRenderer.drawTextAligned(g, li.text, x, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
		}
		
		// overflowed enables the scroll bar and scrollBy.
		if (y > originY + margin + height) {
			overflowed = true;
			break;
		}
		y += rowHeight;
		
		if (showSeparators) {
			g.setColor(separatorColor);
			g.drawLine(viewPortX,y,viewPortX+width,y);
		}
		
	}
	// for smooth scroll
	if (scrollAnimation != 0) {
		g.translate(0, -scrollAnimation);
		// The offset halves on every paint until it reaches zero: 16, 8, 4, 2, 1, 0. Integer
		// division also brings negative offsets to 0.
		scrollAnimation /= 2;
	}

	if (overflowed && (viewPortX == 0)) {
		paintScrollBar(g, viewPortX);
	}
}

public final boolean isScrolling() {
	if (scrollAnimation != 0)
		return true;
	return false;
}

// Handles keyboard events
public boolean handleKey(int key) {
	// Every key refreshes this time, so commitDigits waits one second after the last key of any
	// kind.
	lastInputTime = System.currentTimeMillis();
	
	// ugly but works
	switch ( key ) {
	case -524288: // key 0
		digitBuffer += "0"; break;
	case -1024: // key 1
		digitBuffer += "1"; break;
	case -2048: // key 2
		digitBuffer += "2"; break;
	case -4096: // key 3
		digitBuffer += "3"; break;
	case -8192: // key 4
		digitBuffer += "4"; break;
	case -16384: // key 5
		digitBuffer += "5"; break;
	case -32768: // key 6
		digitBuffer += "6"; break;
	case -65536: // key 7
		digitBuffer += "7"; break;
	case -131072: // key 8
		digitBuffer += "8"; break;
	case -262144: // key 9
		digitBuffer += "9"; break;
	default:
		digitBuffer = ""; break;
	}
	// A second digit selects at once. Item numbers are 1-based, so "07" picks index 6.
	if ( digitBuffer.length() == 2 ) {
		selectItem ( Integer.parseInt(digitBuffer) - 1 );
		return true;
	}
	
	marqueeOffset = 0;
	// -1 = up, -2 = down, -16 = select
	if (key == -1 || key == -2 || key == -16) { 
		switch (key) {
			case -16:
				if (cursor >= 0 && cursor<items.size()) { // No items in the list?
					ListItem current = (ListItem) items.elementAt(cursor);
					listener.onEvent(5551, current.command, this);
				}
				break;
			case -1:
				cursor--;
				// Moving onto the top row scrolls one row early, so the row above it stays
				// visible.
				if (cursor == topRow && topRow > 0) {
		            topRow--;
		            scrollAnimation = -rowHeight;
				}
				scrollTimer.restart();
				break;
			case -2:
				cursor++;
				scrollTimer.restart();
				break;
			default:
				return false;
		}

	
		// Wrap around to simulate a circular list
		if (cursor < 0) {
			// On an empty list the cursor ends at -1, which the select branch guards against.
			cursor = items.size()-1; //to bottom
		}
		if (cursor >= items.size()) {
			cursor = 0; //back to top
		}
		
		// Simulate scrolling of the list
		if (topRow > cursor) {
			// Keeps the row before the cursor visible when jumping upward, for example after
			// wrapping.
			topRow = cursor-1; // 1 <- top row is the previous one
			if (topRow < 0)
				topRow = 0;
			scrollAnimation = -rowHeight;
		}
		
		if (topRow + visibleRows <= cursor) {
			topRow = cursor - visibleRows + 1;
			scrollAnimation = rowHeight;
		}
		return true;
	}
	
	return false;
}

private void selectItem ( int i ) {
	digitBuffer = "";
	if (i < 0 || i >= items.size()) return;
	
	cursor = i;
	if (cursor < 0) {
		cursor = items.size()-1;
	}
	if (cursor >= items.size()) {
		cursor = 0;
	}
	
	if (topRow > cursor) {
		topRow = cursor;
	}
	if (topRow + visibleRows <= cursor) {
		topRow = cursor - visibleRows + 1;
	}
	
	digitBuffer = "";
	// Fires the same action as the select key for the chosen item.
	handleKey(-16);
}

// This method determines whether the user clicked on the list, and if so which 
// row was clicked.
public void handlePress(int y) {
	if (originY < y && y < originY+height) {
		// Each rowHeight of distance from originY is one row. With y 40 px below originY and
		// rowHeight 16, this is row 2 past topRow.
		cursor = (y-originY) / rowHeight + topRow;
		if (cursor >= items.size()) {
			cursor = items.size()-1;
		}
		if (cursor >= 0 && cursor<items.size()) { // No items in the list?
			ListItem current = (ListItem) items.elementAt(cursor);
			listener.onEvent(5551, current.command, this);
		}
	}
}

public void handleDrag(int x, int y) {
	if (originY < y && y < originY+height) {
		cursor = (y-originY) / rowHeight + topRow;
		if (cursor >= items.size()) {
			cursor = items.size()-1;
		}
	}
}

//	This method scrolls by delta pixels. The signum sign of the speed gives
//	the direction.
public final void scrollBy(int delta) {
	int rows;
	if (!overflowed)
		return;
	// A negative delta moves later rows into view. topRow is clamped to items.size() -
	// visibleRows, so the last page stays full.
	if (delta < 0) {
		rows = -delta / rowHeight;
		if (topRow + rows > (items.size() - visibleRows)) {
			rows = (items.size() - visibleRows - topRow);
		}
		topRow += rows;
		scrollTimer.restart();
		scrollAnimation = rows * rowHeight;
	} else {
		rows = delta / rowHeight;
		if (topRow - rows < 0) {
			rows = topRow;
		}
		scrollAnimation = -rows * rowHeight;
		topRow -= rows;
		scrollTimer.restart();
	}
}

/**
 * A negative direction pages down and any other value pages up, moving the window top to the
 * new selection. Paging down leaves a full page: 30 items, 8 visible, cursor 20 moves to 28
 * and then back to 22.
 */
public final void pageScroll(int direction) {
	if (!overflowed)
		return;

	if (direction < 0) {
		cursor += visibleRows;
		scrollTimer.restart();
		if (cursor + visibleRows >= items.size()) {
			cursor = items.size() - visibleRows;
		}
		if (cursor < 0) {
			cursor = 0;
		}
	} else {
		cursor -= visibleRows;
		if (cursor < 0) {
			cursor = 0;
		}
		scrollTimer.restart();
	}
	topRow = cursor;
}

public final void setCursorColor(int c) {
	cursorColor = c;
}

public final void setExtraRowHeight(int extraHeight) {
	this.extraRowHeight = extraHeight;
}

public final void setSeparatorColor(int c) {
	separatorColor = c;
}

public final void hideSeparators(boolean hide) {
	showSeparators = !hide;
}
}
