/*
 * A ScrollableList that shows one article. setContent wraps title, summary and source into rows,
 * prefixing title and source with "$" so paint draws those rows with cursorRenderer and the rest
 * with rowRenderer. The first paint after new content or a new image strips leading null rows,
 * reserves null rows at the top for the image and turns each trailing newline into a "#" spacer
 * row. Keys never move topRow themselves: handleKey sets scrollDirection and scrollRemaining, and
 * each paint moves topRow by scrollStep at a 10 ms frame delay, returning to 50 once none remain.
 * paint also records lastVisibleRow for the scroll bar and for the -2 key.
 */
package com.talsavel.mnews;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Painter;
import com.talsavel.framework.SelectionListener;
import com.talsavel.framework.ScrollableList;

import unnamed.TextMetrics;

public final class NewsTextView extends ScrollableList {
	/**
	 * Rows moved per paint while animating, a third of visibleRows: 10 visible rows give 3.
	 */
	private int scrollStep;
	private Vector images = null;
	private int imageLines;
	/**
	 * False after new content or a new image; the next paint then redoes the image rows and
	 * paragraph spacers.
	 */
	private boolean layoutDone = false;
	private int scrollOffset = 0;
	// 0 scrolls up, 1 scrolls down, -1 is idle
	private int scrollDirection = -1;
	/**
	 * Rows still to move in scrollDirection; paint counts it down by scrollStep.
	 */
	private int scrollRemaining = 0;

	public NewsTextView(SelectionListener listener, TextMetrics normalStyle, TextMetrics boldStyle) {
		super(listener, normalStyle, boldStyle);

		// initialize
		layoutDone = false;
		imageLines = 0;
		images = null;
		gap = 2;
	}

	/**
	 * A width change rewraps the stored article, which also sends topRow back to 0; after clear,
	 * summary is null and nothing is rewrapped.
	 */
	public final void setBounds(int x, int y, int width, int height) {
		int oldWidth = this.width;
		super.setBounds(x, y, width, height);
		if (oldWidth != width)
			if (summary != null) {
				setContent(title, summary, source);
			}
		scrollStep = visibleRows / 3;

	}

	public final void setImages(Image image) {
		// A null image keeps the previous one. Only one image is kept at a time, and clearing
		// layoutDone forces a new layout pass.
		if (image == null)
			return;

		if (this.images == null)
			this.images = new Vector(2);
		this.images.removeAllElements();
		this.images.addElement(image);
		layoutDone = false;
	}

	private String summary;
	private String title;
	private String source;
	private int lastVisibleRow;

	public final void setContent(String title, String summary, String source) {
		this.items.removeAllElements();
		this.title = title;
		this.summary = summary;
		this.source = source;

		items = BaseScreen.wrapText(new StringBuffer().append("$").append(title).append(
				"\n").append(summary).append("\n").append('$').append(source)
				.toString(), cursorRenderer, rowRenderer, width - 2 * textInset);
		topRow = 0;
		layoutDone = false;
	}

	/**
	 * Paint the list.
	 */
	public final void paint(Painter g, int viewPortX) {
		int x, y;
		String s;

		if (!layoutDone) {
			layoutDone = true;

			// calculate needed image area
			imageLines = 0;

			// delete NULL header line
			while (items.size() > 0 && items.elementAt(0) == null) {
				items.removeElementAt(0);
			}

			if (images != null) {
				Image img;
				int rows;
				for (int j = 0; j < images.size(); j++) {
					img = ((Image) images.elementAt(j));
					// Rows an image needs, by integer division plus one afterwards: 50 px with 12
					// px text gives 4, then 5.
					rows = img.getHeight() / cursorRenderer.textHeight();
					if (rows > imageLines)
						imageLines = rows;
				}

				imageLines++;
			}

			// reserve place for images in list
			for (int i = 0; i < imageLines; i++) {
				items.insertElementAt(null, 0);
			}

			// add blank line at end of paragraph
			for (int i = 0; i < items.size(); i++) {
				if (items.elementAt(i) == null)
					continue;
				// A row ending in a newline loses it and gets a "#" spacer after it; ++i steps
				// past the inserted spacer.
				if (items.elementAt(i).toString().endsWith("\n")) {
					items.setElementAt(items.elementAt(i).toString().substring(0,
							items.elementAt(i).toString().length() - 1), i);
					items.insertElementAt("#", ++i);
				}
			}
		}

		// control the scrolling
		if (scrollDirection != -1) {
			GameLoop.getInstance().setFrameDelay(10);
		}
		if (scrollDirection == 0 && scrollRemaining > 0) {
			// The step may overshoot, and the negative remainder is added back: remaining 2 with
			// step 3 moves topRow up by 3, then down by 1, net 2.
			scrollRemaining -= scrollStep;
			topRow -= scrollStep;
			if (scrollRemaining < 0)
				topRow -= scrollRemaining;
		}
		if (scrollDirection == 1 && scrollRemaining > 0) {
			scrollRemaining -= scrollStep;
			topRow += scrollStep;
			if (scrollRemaining < 0)
				topRow += scrollRemaining;
		}
		if (scrollDirection != -1 && scrollRemaining <= 0) {
			scrollDirection = -1;
			GameLoop.getInstance().setFrameDelay(50);
		}

		paintBackground(g, viewPortX, 0xf4ffff);

		g.setClip(viewPortX + this.originX, originY, width, height);

		// if there is images
		x = viewPortX + this.originX + textInset;
		y = this.originY;
		// The image is drawn while any reserved row is on screen, centred on that block: originY
		// 30, topRow 1, rowHeight 12 and 5 image rows give centre 18 + 30 = 48.
		if (images != null && topRow < imageLines) {
			// find the image to display
			Image currentImage = ((Image) images.elementAt(0));

			int imageTop = y - topRow * rowHeight;
			int imageCenterY = (imageTop + (imageLines * rowHeight) / 2);

			g.drawImage(currentImage, viewPortX + this.originX + width / 2, imageCenterY,
					javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.VCENTER);
		}


		g.setColor(0x000000);

		for (int i = topRow; i < items.size(); i++) {

			s = (String) items.elementAt(i);

			// A spacer advances y by a third of the row text height instead of rowHeight.
			if (s != null && s.equals("#")) {
				y += rowRenderer.textHeight() / 3;
				continue;
			}

			if (s != null) {
				if(s.startsWith("$")) {
					cursorRenderer.drawText(g, s.substring(1), x, y);
				} else {
					rowRenderer.drawText(g, s, x, y);
				}
			}

			y += rowHeight;

			// lastVisibleRow ends as the last row that fit, which the scroll bar and page-down use.
			if (y > originY + height) {
				overflowed = true;
				break;
			} else {
				// overflowed is cleared only while painting from the top, so content that fits
				// drops the scroll bar but a scrolled view keeps it.
				if (topRow == 0) {
					overflowed = false;
				}
				lastVisibleRow = i;
			}
		}

		if (overflowed) {
			paintScrollBar(g, viewPortX);
		}
	}

	public final boolean isPageScrolling() {
		if (scrollDirection == 0 || scrollDirection == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Paint the scroll bar
	 */
	public final void paintScrollBar(Painter g, int viewPortX) {
        if (viewPortX != 0)
            return;

        if (items.size() == 0)
            return;

        int tipHeight = 2;

        int y = originY + height - 4 - 1;
        // Bar length is the share of rows up to lastVisibleRow: row 20 of 50 on a 200 px view
        // gives 40 percent, 80 px; reaching the last row fills it.
        int percent = (lastVisibleRow * 100 / items.size());
        int barWidth = percent * width / 100;


        if (lastVisibleRow == items.size()-1 || barWidth > width)
            barWidth = width;

        // fill the background
        g.setClip(viewPortX, y, (viewPortX +  + width), (4 + 2));

        g.setColor(0x1186A1);
        g.fillRect(viewPortX, y, (viewPortX +  + width), (4 + 2));

        // fill the background
        g.setColor(0x97C1C1);
        g.fillRect(viewPortX + 1, y + 1, (viewPortX +  + width) - 2, (4));

        // fill the foreground
        g.setColor(0xA0EDFF);
        g.fillRect(viewPortX + 1, y + 1, (viewPortX +  + barWidth) - 1, (4));
        g.setColor(0x44C4E1);
        g.fillRect(viewPortX + 1, y + 2, (viewPortX +  + barWidth) - 2, (4 - 1));

        g.setColor(0x1186A1);
        g.drawLine(viewPortX + barWidth, y, (viewPortX +  + barWidth), (y + 4 + tipHeight));
    }

	/**
	 * Does nothing when every row fits; otherwise sets direction and rows to move, returning false
	 * on every path. -131072 and -2048 move two rows, -2 and -1 about a screenful.
	 */
	public final boolean handleKey(int keyCode) {
		if (visibleRows >= items.size()) {
			return false;
		}

		switch (keyCode) {		
		case -131072:
			scrollRemaining = 2;
			scrollDirection = 1;
			break;
		case -2048:
			scrollRemaining = 2;
			scrollDirection = 0;
			break;
		case -2:
			if(lastVisibleRow != items.size()-1) {
			scrollRemaining = visibleRows - 1;
			scrollDirection = 1;
			} else {
				return false;
			}
			break;
		case -1: /* KEY UP*/
			scrollRemaining = visibleRows - 1;
			scrollDirection = 0;
			break;
		}

		if (scrollDirection == 0) {
			// Moving up never passes row 0: topRow 1 limits a two-row step to 1.
			if ((topRow - scrollRemaining) < 0) {
				scrollRemaining = topRow;
			}
		}

		if (scrollDirection == 1) {
			// Moving down stops with the last row at the bottom: 30 items, 10 visible and topRow
			// 19 trim a step of 2 to 1.
			if ((topRow + scrollRemaining + visibleRows) > items.size()) {
				scrollRemaining = items.size() - visibleRows - topRow;
			}	
		}

		// the page keys measure how many rows fit into the view; the two-row keys keep their
		// clamped step
		if (keyCode == -2 || keyCode == -1) {
			//get scrollRemaining
			if(scrollDirection == 0) {
				int newTop = topRow;						
				
				int newHeight = 0;
				// Walks up from topRow, adding rowHeight per row and a third of text height per
				// spacer, until the rows exceed height minus 4; the rows passed become the page.
				while (newTop > 0) {
					String item = (String) items.elementAt(newTop);
					if(item != null && item.equals("#")) {
						newHeight += rowRenderer.textHeight()/3;
						newTop--;
						continue;
					}
					newHeight += rowHeight;

					if (newHeight > height - 4) {
						break;
					}
					newTop--;
				}
				
				//set scrollremaining
				scrollRemaining = topRow - newTop;
				return false;
				
			} else if(scrollDirection == 1) {
				//check from the returend top
				int newTop = topRow;
				int newHeight = 0;

				while (newTop < items.size()) {
					
					//get current line and check for height
					String item = (String) items.elementAt(newTop);
					if(item != null && item.equals("#")) {
						newHeight += rowRenderer.textHeight()/3;
						newTop++;
						continue;
					}
					newHeight += rowHeight;
					
					
					if (newHeight > height - 4) {
						break;
					}
					newTop++;
				}
				scrollRemaining = newTop - topRow;
				
				//newHeight is few and less than visible rows
				if(newHeight < height -4) {
					scrollRemaining = 0;
				}
				return false;
			}
		}
		
		return false;
	}

	public final void clear() {
		super.clear();
		summary = null; // else a width change in setBounds would restore the article
		images = null;
		imageLines = 0;
	}

	private int	anchorY;
	/**
	 * handleDrag records a y; handlePress compares a later y with it, a larger one paging with -1,
	 * a smaller one with -2, an equal one doing nothing.
	 */
	public final void handleDrag(int x, int y) {
		anchorY = y;

	}

	public final void handlePress(int y) {
		if (y > anchorY) {
			handleKey(-1);
		} else if (y < anchorY) {
			handleKey(-2);
		}

	}
}
