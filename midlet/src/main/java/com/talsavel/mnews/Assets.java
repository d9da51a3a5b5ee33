/*
 * Holds the screen size, the three fonts and the bar, title and loading images used by every
 * screen. screenWidth and screenHeight must be set before loadResources, which reads them to pick
 * a font type, then loads the images and fits Layout.barHeight and footerHeight to the title
 * font's height.
 */
package com.talsavel.mnews;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import com.talsavel.framework.ScrollableList;

import unnamed.BitmapFont;
import unnamed.TextMetrics;
import unnamed.TextPainter;

/**
 * Screen size, fonts and images. loadResources also grows Layout and ScrollableList.gap on wide
 * screens, so repeated calls add to them again.
 */
public final class Assets {
    public TextMetrics contentFont, titleFont, menuFont;
    public Image titleBackground, bar, shadow, waitingImage, loadingBackground;
    private static boolean initialized = false;
    public int screenWidth, screenHeight;

    public final int getWidth() {
    	return screenWidth;
    }
    
    public final int getHeight() {
    	return screenHeight;
    }

    public final void loadResources() {
        System.out.println("W=" + screenWidth);
        
        // Screens wider than 320 use TextPainter; smaller ones load .bmf resources and fall back to
        // TextPainter if any load throws.
        if(screenWidth > 320) {
        	try {
	            contentFont = new TextPainter(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	            titleFont = new TextPainter(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
	            menuFont = new TextPainter(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        	} catch(Exception ignored) { }
        } else {
        	try {
	            contentFont = new BitmapFont("/cFont.bmf");
	            titleFont = new BitmapFont("/tFont.bmf");
	            menuFont = new BitmapFont("/mFont.bmf");
        	} catch(Exception e) {
	            contentFont = new TextPainter(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	            titleFont = new TextPainter(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        		menuFont = new TextPainter(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        	}
        }
		try {
	        // Each image that fails to load is left null rather than stopping the others, because
	        // loadImage returns null instead of throwing.
	        bar = loadImage("bar.png");
	        titleBackground = loadImage("title_bg.png");
	        waitingImage = loadImage("waiting_img.png");
	        loadingBackground = loadImage("loading_bgr.png");
		} catch(Exception ignored) { }

        // The bar is reset when it is shorter than the title text or more than 4 px taller. With
        // barHeight 25 and a text height of 18, 25 > 22, so both bars become 22, and 28 on a
        // screen wider than 320.
        if(Layout.barHeight < titleFont.textHeight() || Layout.barHeight > titleFont.textHeight() + 4) {
            Layout.barHeight = titleFont.textHeight() + 4;
            Layout.footerHeight = Layout.barHeight;
        } else titleFont.textHeight();
        if(screenWidth > 320) {
            Layout.barHeight += 6;
            Layout.footerHeight += 6;
            ScrollableList.gap += 15;
        }
    }

    /**
     * Resolves the name from the resource root by prefixing a slash, and returns null on any
     * Throwable, so callers must handle a missing image.
     */
    public static Image loadImage(final String name) {
        try {
            return Image.createImage("/" + name);
        } catch(Throwable e) {
            return null;
        }
    }
}
