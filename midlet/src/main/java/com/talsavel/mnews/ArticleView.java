/*
 * Lays out and paints an article as a list of wrapped lines, with an optional image drawn over
 * blank rows reserved at the top, and animates page-sized scrolling. setContent wraps the heading,
 * body and footer into items and clears layoutDone. The next paint then rebuilds the layout once:
 * it strips leading null rows, reserves rows for the image and inserts "#" spacers after
 * paragraph-ending lines. handleKey measures how many rows one page covers and sets a direction.
 * Each later paint moves topIndex by scrollStep until that count is used up, and shortens the game
 * loop's frame delay while it does.
 */
package com.talsavel.mnews;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.ListView;
import com.talsavel.framework.Painter;
import com.talsavel.framework.SelectionListener;
import unnamed.TextMetrics;

/** A list view for displaying the Article screen. Supports scrolling one
  * page up/down at a time and displaying an image at the top. */
public final class ArticleView extends ListView
{
    /** Scroll dir. */
    private int scrollDirection;
    /** Amount to scroll. */
    private int scrollRemaining, scrollStep;

    /** Image to draw. */
    private Vector images = null;
    /** Index where the text should start. */
    private int imageRows;

    /**
     * Kept so setBounds can wrap the same content again when the width changes.
     */
    private String heading;
    private String body;
    private String footer;
    
    /**
     * Index of the last item paint drew; paintScrollBar sizes the bar from it.
     */
    private int lastVisibleIndex;
    
    /**
     * Cleared by setContent and setImage; paint rebuilds image rows and spacers once, then sets
     * it.
     */
    private boolean layoutDone = false;

    /** Construct a article view. */
    public ArticleView(SelectionListener owner, TextMetrics normalStyle, TextMetrics boldStyle)
    {
        super(owner, normalStyle, boldStyle);
        // -1 means idle, 0 scrolls up and 1 scrolls down; handleKey sets it, and paint and
        // isScrolling read it.
        scrollDirection = -1;
        scrollRemaining = 0;
        layoutDone = false;
        imageRows = 0;
        images = null;
    }

    /** Adjust layout. */
    public void setBounds(int x, int y, int w, int h)
    {
        // Wrapping depends on the width, so the content is wrapped again only when the new width
        // differs and content has been set.
        int oldWidth = width;
        super.setBounds(x, y, w, h);
        if (oldWidth != w && body != null) {
            setContent(heading, body, footer);
        }
        // A page scroll moves a third of the visible rows per frame, so it takes about three
        // frames; for example, visibleCount 12 gives a step of 4.
        scrollStep = visibleCount / 3;
    }

    /** Install a new image to be displayed. Replaces existing images. */
    public void setImage(Image image)
    {
        // A null argument keeps whatever image is already installed.
        if (image == null) return;
        if (images == null) {
            images = new Vector(10);
        }
        // Only one image is kept, and paint draws element 0.
        images.removeAllElements();
        images.addElement(image);
        // The next paint recomputes the reserved rows for the new image height.
        layoutDone = false;
    }

    /** Set the list content. Each line in the string is a list element. */
    public void setContent(String heading, String text, String footer)
    {
        items.removeAllElements();
        this.heading = heading;
        this.body = text;
        this.footer = footer;
        // The "$" prefix makes paint draw the heading and footer lines with accentRenderer instead
        // of textRenderer.
        text = "$" + heading + "\n" + text + "\n$" + footer;
        // The wrap width is the view width minus textInset on both sides; for example, width 240
        // with inset 5 gives 230.
        items = BaseScreen.wrapText(text, accentRenderer, textRenderer, width - 2 * textInset);
        // New content always starts scrolled to the top.
        topIndex = 0;
        layoutDone = false;
    }

    /** Paint the list content. */
    public void paint(Painter g, int tx)
    {
        if (!layoutDone) {
            layoutDone = true;
            imageRows = 0;
            
    		// Null rows left by an earlier layout pass are removed, so a new image does not stack
    		// extra rows on the old ones.
    		while (items.size() > 0 && items.elementAt(0) == null) {
                items.removeElementAt(0);
            }
            
            if (images != null) {
                for (int i = 0; i < images.size(); i++) {
                    Image img = (Image) images.elementAt(i);
                    // Integer division gives the rows the image covers, and the tallest image
                    // wins; for example, a 100 px image with 16 px lines needs 6 rows, and the 2
                    // added below give 8.
                    int rows = img.getHeight() / accentRenderer.textHeight();
                    if (rows > imageRows) {
                        imageRows = rows;
                    }
                }
               imageRows += 2;
            }
            // Reserve empty rows at the top for the image
            for (int i = 0; i < imageRows; i++) {
                // Null items draw nothing but still take a line height, which leaves a blank band
                // for the image.
                items.insertElementAt(null, 0);                
            }
            
            // Lines ending a paragraph are followed by a "#" spacer
            for (int i = 0; i < items.size(); i++) {
                // The trailing newline is cut off and a "#" spacer is inserted after the line; ++i
                // steps past the spacer so it is not examined again.
                if (items.elementAt(i) != null && items.elementAt(i).toString().endsWith("\n")) {
                    items.setElementAt(items.elementAt(i).toString().substring(0, items.elementAt(i).toString().length() - 1), i);
                    items.insertElementAt("#", ++i);
                }
            }
        }
        
        // Use a short frame delay while scrolling. The end-of-scroll check below restores 50.
        if (scrollDirection != -1) {
            GameLoop.getInstance().setFrameDelay(10);
        }
        // If the last step overshoots, the negative remainder is taken back; for example, 5 rows
        // with step 4 move topIndex by -4, then -4+3, for a total of 5.
        if (scrollDirection == 0 && scrollRemaining > 0) {
            scrollRemaining -= scrollStep;
            topIndex -= scrollStep;
            if (scrollRemaining < 0) {
                topIndex -= scrollRemaining;
            }
        }
        if (scrollDirection == 1 && scrollRemaining > 0) {
            scrollRemaining -= scrollStep;
            topIndex += scrollStep;
            if (scrollRemaining < 0) {
                topIndex += scrollRemaining;
            }
        }
        // Once the rows are used up, the view goes idle and the normal 50 ms frame delay returns.
        if (scrollDirection != -1 && scrollRemaining <= 0) {
            scrollDirection = -1;
            GameLoop.getInstance().setFrameDelay(50);
        }

        paintBackground(g, tx, 0xFFFFFF);
		g.setClip(tx + originX, originY, width, height);
        int x = tx + originX + textInset;
        int y = originY + padding;
        int lineHeight = accentRenderer.textHeight();
        // The image is drawn only while one of its reserved rows is visible. It moves up by
        // topIndex rows so it scrolls with the text, and is centred on the reserved band at x =
        // (originX + width) / 2.
        if (this.images != null && topIndex < imageRows) {
            Image image = (Image) images.elementAt(0);
            y -= topIndex * lineHeight;
            g.drawImage(image, tx + (originX + width) / 2, y + lineHeight * imageRows / 2, Graphics.VCENTER | Graphics.HCENTER);            
        }
        // Text always starts at the top; rows above topIndex are skipped by the loop, not by
        // moving y.
        y = originY + padding;

	        g.setColor(0);
	        String text;
	        for (int i = topIndex; i < items.size(); i++) {
                text = (String) items.elementAt(i);
                // A spacer adds only a third of the text height and does not update
                // lastVisibleIndex.
                if (text != null && (text.equals("#"))) {                    
                    y += textRenderer.textHeight() / 3;
                } else {
                    if (text != null) {
                        // A "$" marks a heading or footer line, which is drawn with accentRenderer
                        // and without the marker.
                        if (text.startsWith("$")) {
                            accentRenderer.drawText(g, text.substring(1), x, y);
                        } else {
                            textRenderer.drawText(g, text, x, y);
                        }
                    }
                    // The check comes after drawing, so one clipped line below the bottom edge is
                    // still drawn before the loop stops and marks the content as overflowing.
                    if (y > originY + height) {
                        overflowed = true;
                        break;
                    }
                    // Every row advances by the accentRenderer height, whichever renderer drew it.
                    y += lineHeight;
                    lastVisibleIndex = i;
                }
	        }
	        if (overflowed) {
	            paintScrollBar(g, tx);
	        }
    }

    /**
     * ArticleScreen keeps repainting while this is true, so the scroll animation advances.
     */
    public boolean isScrolling()
    {
        return scrollDirection == 0 || scrollDirection == 1;
    }

    /** Paint the scroll bar. */
    public void paintScrollBar(Painter g, int tx)
    {
        // The bar is skipped while the screen is drawn at a horizontal offset, as during a slide.
        if (tx != 0) return;
        if (items.size() == 0) return;
        int sx = tx + textInset;
        int sw = width - 2 * textInset;
        int sy = originY + height - 4;
        // The bar length is the share of items up to the last visible one, scaled to the track;
        // for example, item 30 of 120 with a 230 px track gives 25 percent, or 57 px. On the last
        // item the bar is full width, and the clip set below trims it to the track.
        int barWidth = (lastVisibleIndex * 100) / items.size();
        barWidth = barWidth * sw / 100;
        if (lastVisibleIndex == items.size() - 1) {
        	barWidth = width;
        }
        // A white strip clears the area first, then the grey track and the blue bar are drawn on
        // it.
        g.setClip(sx - 1, sy - 2, width, height + 2);
        g.setColor(0xFFFFFF);
        g.fillRect(sx - 1, sy - 2, width - 2 * textInset + 2, 6);
        g.setClip(sx, sy - 2, width - 2 * textInset, height + 2);
        g.setColor(0xC0C0C0);
        g.fillRect(sx, sy - 1, width - 2 * textInset, 5);
        g.setColor(0x1CB2E4);
        g.fillRect(sx, sy - 1, barWidth, 4);
    }

    /** Key input handling. */
    public boolean handleKey(int keyCode)
    {
        // When all items fit, keys do nothing.
        if (visibleCount >= items.size()) return false;
        switch (keyCode) {
        case -1:
        	//UP
            scrollRemaining = visibleCount - 1;
            scrollDirection = 0;
            break;

        case -2:
        	//DOWN
            scrollRemaining = visibleCount - 1;
            scrollDirection = 1;
            break;

        default:
        	// Ignore
            break;
        }
        // This clamp keeps the estimate within the list; the height walk below then replaces it.
        if (scrollDirection == 0 && topIndex - scrollRemaining < 0) {
            scrollRemaining = topIndex;
        }
        if (scrollDirection == 1 && topIndex + scrollRemaining + visibleCount > items.size()) {
            scrollRemaining = items.size() - visibleCount - topIndex;
        }

        // The walk goes up from topIndex, adding rowHeight per line and a third of the text height
        // per spacer, until a page (height minus 4) is full; the rows passed become
        // scrollRemaining, and it stops at index 0.
        if (scrollDirection == 0) {
            int i = topIndex;
            int usedHeight = 0;
            String item;
            while (i > 0) {
                item = (String) items.elementAt(i);
                if (item != null && (item.equals("#"))) {
                    usedHeight += textRenderer.textHeight() / 3;
                    i--;
                } else {
                    usedHeight += rowHeight;
                    if (usedHeight > this.height - 4) {
                        break;
                    }
                    i--;
                }                
            }
            scrollRemaining = topIndex - i;
        } else if (scrollDirection == 1) {
            // The same walk goes down from topIndex.
            int i = topIndex;
            int usedHeight = 0;
            String item;
            while (i < items.size()) {
                item = (String) items.elementAt(i);
                if (item != null && (item.equals("#"))) {
                    usedHeight += textRenderer.textHeight() / 3;
                    i++;
                } else {
                    usedHeight += rowHeight;
                    if (usedHeight > this.height - 4) {
                        break;
                    }
                    i++;
                }
            }
            scrollRemaining = i - topIndex;
            // If the end of the list comes before a page fills, nothing is scrolled, so the last
            // page stays in place.
            if (usedHeight < this.height - 4) {
            	scrollRemaining = 0;
            }
        }

        // The result is always false, whichever key came in.
        return false;
    }
    
    public void handlePointer(int x, int y)
    {
    }

    public void clearItems()
    {
    	// The image and its reserved row count are dropped with the items.
    	super.clearItems();
        images = null;
        imageRows = 0;
    }
}
