package com.talsavel.mnews;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Screen;
import com.talsavel.framework.xMidlet;

/** The application controller creates the screens and forwards size
  * changes to them. */
public final class AppController extends GameLoop
{
	public AppContext context;
	Screen[] screens;
	
	/** Create an application controller. */
    public AppController(xMidlet midlet)
    {
        super(midlet);
        int i = 10;
        // Ten slots are made, and slot 3 and slots 8 and 9 are never filled.
        screens = new Screen[i];
    }

    /** Create the application context and the screens. */
    public void startThread()
    {
        super.startThread();
        // Settings load before the screens are built.
        AppSettings.getInstance().load();
        context = new AppContext(); 
        context.screenWidth = getScreenWidth();
        context.screenHeight = getScreenHeight();
        screens[0] = new MainScreen(context);
        screens[1] = new ListScreen(context);
        screens[2] = new NewsListScreen2(context);
        screens[4] = new ArticleScreen2(context);
        screens[5] = new ArticleScreen2(context);
        screens[6] = new ArticleScreen(context);
        screens[7] = new NewsListScreen(context);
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
