package com.talsavel.mnews;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Widget;
import com.talsavel.framework.xMidlet;

/** The application controller creates the screens and forwards size
  * changes to them. */
public final class AppController extends GameLoop
{
	public Assets assets;
	Widget[] screens;
	
	/** Create an application controller. */
    public AppController(xMidlet midlet)
    {
        super(midlet);
        // Ten slots are made, and slot 3 and slots 8 and 9 are never filled.
        screens = new Widget[10];
    }

    /** Create the application assets and the screens. */
    public void startThread()
    {
        super.startThread();
        // Settings load before the screens are built.
        AccountStore.getInstance().load();
        assets = new Assets(); 
        assets.screenWidth = getScreenWidth();
        assets.screenHeight = getScreenHeight();
        // Fonts and images load once the size is known, before any screen is built.
        assets.loadResources();
        screens[0] = new MainScreen(assets);
        screens[1] = new ListScreen(assets);
        screens[2] = new ChannelScreen(assets);
        screens[4] = new NewsDetailScreen(assets);
        screens[5] = new NewsDetailScreen(assets);
        screens[6] = new NewsImageScreen(assets);
        screens[7] = new NewsListScreen(assets);
        setNextScreen(screens[0]);
    }

    /** Stop the game loop. */
    public void stopLoop()
    {
        super.stopLoop();
    }

    public void onSizeChanged(int w, int h)
    {
        super.onSizeChanged(w, h);
        // A size change may arrive before startThread fills the array, so empty slots are skipped.
        if (screens != null) {
            // Only slots 0 to 7 are visited, which covers every screen created in startThread.
            for (int i = 0; i < 8; i++) {
                if (screens[i] != null) {
                    screens[i].onSizeChanged(w, h);
                }
            }
        }
    }
}
