/*
 * Base class for screen components: it holds a width and height and offers empty hooks for
 * painting, keys, pointer input, updates and enter, exit and pause events, which subclasses
 * override as needed.
 */
package com.talsavel.framework;

public class Widget
{
	int width;
	int height;
	
	public Widget(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	
	public void paint(Painter p)
	{
		
	}
	
	public void onKey(int keyCode)
	{
		
	}
	
	public void update()
	{
		
	}
	
	public final int getWidth()
	{
		return width;
	}
	
	public final int getHeight()
	{
		return height;
	}
	

	public void onPointerPressed(int x, int y)
	{
	}
	
	public void onPointerReleased(int x, int y)
	{
	}
	
	public void onPointerDragged(int x, int y)
	{
	}
	
	protected final void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;

		// The size is already stored when this hook runs, so overrides need not call super.
		onSizeChanged(width, height);
	}

	/**
	 * The default also stores the size, so calling it directly updates width and height as well.
	 */
	public void onSizeChanged(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public void onEnter()
	{

	}

	public void onExit()
	{

	}

	public void onPause()
	{

	}


}
