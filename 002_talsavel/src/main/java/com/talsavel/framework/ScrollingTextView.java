package com.talsavel.framework;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.talsavel.mnews.Layout;
import unnamed.Font2;
import unnamed.WordWrapper;

/**
 * Shows wrapped text as one item per line, starting at scrollIndex; "#" items are paragraph gaps
 * and a leading "$" selects the accent font.
 */
public final class ScrollingTextView extends ListMenu
{
	private int alignment = Graphics.HCENTER | Graphics.TOP;
	//constructor
	public ScrollingTextView(Font2 font, Font2 accentFont,
							 int x, int y, int width, int height)
	{
		this.font       = font;
		this.accentFont = accentFont;
		// The view is always placed at x 0; the horizontal origin is passed to drawText on each
		// paint instead.
		this.setBounds(0, y, width, height);
	}
	
	//draw text
	public final void drawText(Painter g, int x)
	{
		drawBackground(g, x, 0xFFFFFF);

		String item;
		int xPos   = x + topPadding + inset - Layout.gap;
		int yPos   = top + barHeight;
		int offset = 0;
		int size   = items.size();

		// With HCENTER each line is anchored at its middle, so xPos moves to half the width.
		if ((alignment & Graphics.HCENTER) > 0) {
			xPos += width / 2;
		}
		
		g.setColor(0);
		for (int i = scrollIndex; i < size; i++)
		{
			item = (String)items.elementAt(i);
			// Paragraph gaps advance a third of the font height and skip the bottom check.
			if (item != null && item.equals("#"))
			{
				//draw line break
				yPos += font.getHeight()/3;
			}
			else
			{
				// lines starting with '$' use the accent font
				if (item.startsWith("$"))
				{
					accentFont.drawText(g, item.substring(1), xPos, yPos, alignment);
				}
				else
				{
					font.drawText(g, item, xPos, yPos, alignment);
				}
				yPos += lineHeight;
				// Stops once the next line would start below top + bottom; later items are not
				// drawn.
				if (yPos > top + bottom)
				{
					break;
				}
			}
		}

		if(visibleLines < items.size()) {
			drawScrollBar(g, x);
		}
	}
	
	public final void setText(String text)
	{
		int x = width-inset-Layout.gap;
		Vector wrappedText = new Vector();
		WordWrapper words = new WordWrapper(font, accentFont, text, x);
		String currentLine;
		while (words.hasMoreElements())
		{
			// Lines ending in "\n" lose the newline, are trimmed, and are followed by a "#" gap
			// marker.
			if( ((currentLine = words.nextElement().toString()) != null) && currentLine.endsWith("\n") )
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
		scrollIndex = 0;
	}
	
	//scroll
	public final boolean scroll(int keyCode)
	{
		if (visibleLines >= items.size())
		{
			return false;
		}
		
		switch (keyCode)
		{
			// down
			case -2:
				scrollIndex++;
				break;
			// up
			case -1:
				scrollIndex--;
				break;
		}
		
		if (scrollIndex < 0)
		{
			scrollIndex = 0;
		}
		// Keeps the last page full: with 20 items and 8 visible lines the index stops at 12.
		if (scrollIndex + visibleLines > items.size())
		{
			scrollIndex = items.size() - visibleLines;
		}
		
		return false;
	}
}
