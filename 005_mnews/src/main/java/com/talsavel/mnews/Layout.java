package com.talsavel.mnews;

public final class Layout {
	/**
	 * Defaults only; Assets.loadResources resizes both to the title font.
	 */
	public static int lineHeight = 25;
	public static int lineWidth = 25;
}
