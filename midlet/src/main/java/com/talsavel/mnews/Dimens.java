/*
 * Holds one shared, changeable margin size, set to 20.
 */
package com.talsavel.mnews;

public final class Dimens {
	
	public static int margin = 20;
}
