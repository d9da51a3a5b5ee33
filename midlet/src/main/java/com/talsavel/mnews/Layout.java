package com.talsavel.mnews;

public final class Layout {
	/**
	 * Defaults only; Assets.loadResources resizes both to the title font.
	 */
	public static int barHeight = 25;
	public static int footerHeight = 25;
	/**
	 * Width of the scroll-bar strip beside scrolling text, and thickness of the download bar.
	 */
	public static int gap = 4;
}
