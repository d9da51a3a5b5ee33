/*
 * Holds a pair of public, mutable x and y coordinates.
 */
package com.talsavel.framework;

final class ScreenPoint
{
	//Attributes
	public int posX;
    public int posY;

	//Constructor
	public ScreenPoint(int posX, int posY)
	{
		this.posX = posX;
		this.posY = posY;
	}
}
