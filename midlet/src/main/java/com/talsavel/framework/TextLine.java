/*
 * Pairs a line of text with its width; toString returns the text.
 */
package com.talsavel.framework;

final class TextLine
{
	//Attributes
	int	width;
	String text;
	
	//constructor
	public TextLine(ScrollableList container, int width, String text)
	{
		this.width  = width;
		this.text = text;
	}
	
	public final String toString()
	{
		return text;
	}
}
