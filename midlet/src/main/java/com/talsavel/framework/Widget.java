package com.talsavel.framework;

/**
 * Base screen element; every hook does nothing until overridden.
 */
public class Widget
{
	int posX;
	int posY;
	
	public Widget(int x, int y)
	{
		this.posX = x;
		this.posY = y;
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
	
	public final int getPosX()
	{
		return posX;
	}
	
	public final int getPosY()
	{
		return posY;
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
	
	protected final void setLocation(int x, int y)
	{
		this.posX = x;
		this.posY = y;

		// The position is already stored when this hook runs, so overrides need not call super.
		onLocationChanged(x, y);
	}

	public void onLocationChanged(int x, int y)
	{
		this.posX = x;
		this.posY = y;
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
