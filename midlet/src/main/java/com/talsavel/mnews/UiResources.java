/*
 * Loads the fonts and images the screens share and fits the shared Layout sizes to them. Screens
 * wider than 320 px get system fonts; narrower ones try bitmap font files and fall back to system
 * fonts. A missing image leaves its field null.
 */
package com.talsavel.mnews;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import com.talsavel.framework.GameLoop;
import unnamed.BitmapFont;
import unnamed.TextMetrics;
import unnamed.TextPainter;

public final class UiResources {
	private static boolean initialized = false;

	public Image progressBar;
	public Image barImage;
	public Image spareImage;
	public Image waitingImage;
	public Image loadingBackground;
	public Image scrollBackground;

	public int cellWidth;
	public int cellHeight;

	public TextMetrics contentFont;
	public TextMetrics titleFont;
	public TextMetrics menuFont;

	public final int getCellWidth() {
		return this.cellWidth;
	}

	public final int getCellHeight() {
		return this.cellHeight;
	}

	public UiResources() {

		if (GameLoop.getInstance().getScreenWidth() > 320) {
			try {
				this.contentFont = new TextPainter(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				this.titleFont = new TextPainter(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
				this.menuFont = new TextPainter(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
			} catch (Exception e) {
			}
		} else {
			try {
				this.contentFont = new BitmapFont("/cFont.bmf");
				this.titleFont = new BitmapFont("/tFont.bmf");
				this.menuFont = new BitmapFont("/mFont.bmf");
			} catch (Exception e) {
				// A failure on any one font file replaces all three, so the fonts always come from
				// one family.
				this.contentFont = new TextPainter(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				this.titleFont = new TextPainter(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
				this.menuFont = new TextPainter(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
			}
		}
		try {
			this.progressBar = loadImage("bar.png");
			// Both fields point at the same Image.
			this.barImage = this.progressBar;
			this.waitingImage = loadImage("waiting_img.png");
			this.loadingBackground = loadImage("loading_bgr.png");
			this.scrollBackground = loadImage("scroll_bgr.png");
		} catch (Exception e) {
		}

		// The title bar grows to fit the title font, e.g. a 20 px font on a 16 px bar gives 24.
		if (Layout.barHeight < this.titleFont.textHeight())
			Layout.barHeight = this.titleFont.textHeight() + 4;
		// Shrinks the gap to the scroll tile width plus one.
		if (Layout.gap > this.scrollBackground.getWidth())
			Layout.gap = this.scrollBackground.getWidth() + 1;
	}

	/**
	 * The name is looked up from the jar root, and any failure gives null.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name);
		} catch (Throwable e) {
			return null;
		}
	}

}
