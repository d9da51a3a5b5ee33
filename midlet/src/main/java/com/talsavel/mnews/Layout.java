package com.talsavel.mnews;

public final class Layout {
	/**
	 * Defaults only; Assets.loadResources resizes both to the title font.
	 */
	public static int lineHeight = 25;
	public static int lineWidth = 25;
	/**
	 * Width of the scroll-bar strip beside scrolling text, and thickness of the download bar.
	 */
	public static int gap = 4;
}
