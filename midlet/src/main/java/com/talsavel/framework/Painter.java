/*
 * Wraps the LCDUI Graphics supplied through setGraphics and passes each drawing, clipping, colour
 * and font call on to it. GameCanvas.paint stores the platform Graphics here first and then hands
 * this wrapper to the application. setGraphics must therefore run before any other method, because
 * every method calls through the stored field. Clip and translation state live in the wrapped
 * Graphics, so they carry across calls until that Graphics is replaced.
 */
package com.talsavel.framework;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter
{

	private Graphics graphics;
	
	public final void drawImage(Image img, int x, int y, int anchor)
	{
		graphics.drawImage(img, x, y, anchor);
	}
	
	public final void drawRect(int x, int y, int width, int height)
	{
		graphics.drawRect(x, y, width, height);
	}
	
	public final void fillRoundRect(int x, int y, int width, int height,
									int arcWidth, int arcHeight)
	{
		// Corners always use a 4 by 4 arc, whatever arcWidth and arcHeight are passed;
		// drawRoundRect below does the same.
		graphics.fillRoundRect(x, y, width, height, 4, 4);
	}

	public final void drawRoundRect(int x, int y, int width, int height,
								   int arcWidth, int arcHeight)
	{
		graphics.drawRoundRect(x, y, width, height, 4, 4);
	}
	
	public final void fillRect(int x, int y, int width, int height)
	{
		graphics.fillRect(x, y, width, height);
	}
	
	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}
	
	public final void translate(int x, int y)
	{
		graphics.translate(x, y);
	}
	
	public final int getClipHeight()
	{
		return graphics.getClipHeight();
	}
	
	public final int getClipWidth()
	{
		return graphics.getClipWidth();
	}
	
	public final int getClipX()
	{
		return graphics.getClipX();
	}
	
	public final int getClipY()
	{
		return graphics.getClipY();
	}

	/**
	 * Intersects the given rectangle with the current clip, so the clip can only shrink.
	 */
	public final void clipRect(int x, int y, int width, int height) {
		graphics.clipRect(x, y, width, height);
	}
	
	/**
	 * Replaces the clip outright, so it can widen it again after clipRect.
	 */
	public final void setClip(int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}
	
	public final void drawRegion(Image img, int xSrc, int ySrc, int width, int height,
			int transform, int xDest, int yDest, int anchor) {
		// xSrc, ySrc is the region's corner in img; xDest, yDest is where the anchor point lands.
		graphics.drawRegion(img, xSrc, ySrc, width, height, transform, xDest, yDest, anchor);
	}

	public final void setColor(int color)
	{
		graphics.setColor(color);
	}
	
	public final void setFont(Font font)
	{
		graphics.setFont(font);
	}
	
	/**
	 * Draws the specified string using the current font and color.
	 */
	public final void drawString(String text, int x, int y, int anchor)
	{
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Associates the specified graphics with this wrapper.
	 */
	public final void setGraphics(Graphics g)
	{
		// The reference stays in use until the next call; GameCanvas replaces it on every paint.
		graphics = g;
	}

}
