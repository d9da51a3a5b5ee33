package com.talsavel.framework;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.talsavel.mnews.Layout;
import unnamed.TextMetrics;
import unnamed.TextWrapper;

/**
 * Shows wrapped text as one item per line, starting at topRow; "#" items are paragraph gaps
 * and a leading "$" selects the accent font.
 */
public final class ScrollingTextView extends ScrollableList
{
	private int alignment = Graphics.HCENTER | Graphics.TOP;
	//constructor
	public ScrollingTextView(TextMetrics font, TextMetrics accentFont,
							 int x, int y, int width, int height)
	{
		this.rowRenderer    = font;
		this.cursorRenderer = accentFont;
		// The view is always placed at x 0; the horizontal origin is passed to drawText on each
		// paint instead.
		this.setBounds(0, y, width, height);
	}
	
	//draw text
	public final void drawText(Painter g, int x)
	{
		paintBackground(g, x, 0xFFFFFF);

		String item;
		int xPos   = x + originX + textInset - Layout.gap;
		int yPos   = originY + margin;
		int offset = 0;
		int size   = items.size();

		// With HCENTER each line is anchored at its middle, so xPos moves to half the width.
		if ((alignment & Graphics.HCENTER) > 0) {
			xPos += width / 2;
		}
		
		g.setColor(0);
		for (int i = topRow; i < size; i++)
		{
			item = (String)items.elementAt(i);
			// Paragraph gaps advance a third of the font height and skip the bottom check.
			if (item != null && item.equals("#"))
			{
				//draw line break
				yPos += rowRenderer.textHeight()/3;
			}
			else
			{
				// lines starting with '$' use the accent font
				if (item.startsWith("$"))
				{
					cursorRenderer.drawTextAligned(g, item.substring(1), xPos, yPos, alignment);
				}
				else
				{
					rowRenderer.drawTextAligned(g, item, xPos, yPos, alignment);
				}
				yPos += rowHeight;
				// Stops once the next line would start below originY + height; later items are not
				// drawn.
				if (yPos > originY + height)
				{
					break;
				}
			}
		}

		if(visibleRows < items.size()) {
			paintScrollBar(g, x);
		}
	}
	
	public final void setText(String text)
	{
		int wrapWidth = width-textInset-Layout.gap;
		Vector wrappedText = new Vector();
		TextWrapper lineWrapper = new TextWrapper(rowRenderer, cursorRenderer, text, wrapWidth);
		String currentLine;
		while (lineWrapper.hasMoreElements())
		{
			// Lines ending in "\n" lose the newline, are trimmed, and are followed by a "#" gap
			// marker.
			if( ((currentLine = lineWrapper.nextElement().toString()) != null) && currentLine.endsWith("\n") )
				{
					wrappedText.addElement(currentLine.substring(0, currentLine.length()-1).trim());
					// "#" marks a paragraph break
					wrappedText.addElement( "#" );
				}
				else
					wrappedText.addElement(currentLine);
		}
		items       = wrappedText;
		// Back to the first line, since the old index may exceed the new item count.
		topRow = 0;
	}
	
	//scroll
	public final boolean scroll(int keyCode)
	{
		if (visibleRows >= items.size())
		{
			return false;
		}
		
		switch (keyCode)
		{
			// down
			case -2:
				topRow++;
				break;
			// up
			case -1:
				topRow--;
				break;
		}
		
		if (topRow < 0)
		{
			topRow = 0;
		}
		// Keeps the last page full: with 20 items and 8 visible lines the index stops at 12.
		if (topRow + visibleRows > items.size())
		{
			topRow = items.size() - visibleRows;
		}
		
		return false;
	}
}
