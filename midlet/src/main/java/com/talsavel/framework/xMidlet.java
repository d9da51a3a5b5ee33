package com.talsavel.framework;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet that owns one GameLoop. Subclasses supply it through createGameLoop.
 */
public class xMidlet extends MIDlet {

    private GameLoop gameLoop = null;

    /**
     * Returns null here, so startApp fails and shows the error form unless a subclass overrides
     * this.
     */
    protected GameLoop createGameLoop() {
        return null;
    }

    /**
     * Bắt đầu app hoặc resume khi pause
     */
    protected void startApp() {
        try {
            // The first start builds the loop and shows its canvas; later starts only resume it.
            if (gameLoop == null) {
                gameLoop = createGameLoop();
                gameLoop.startThread();
                
                Display.getDisplay(gameLoop.getMidlet()).setCurrent(
                    gameLoop.getCanvas());
                
                
            } else {
                gameLoop.onResume();
            }
        } catch (Exception ex){
        	// Any exception during start is shown as text in a Form titled "Loi".
        	Form frmErr = new Form("Loi");
            frmErr.append(ex + "");
            Display.getDisplay(this).setCurrent(frmErr);
        }
    }

    /**
     * Pause game khi midlet bị tạm dừng
     */
    protected void pauseApp() {
        // Assumes startApp has already created gameLoop.
        gameLoop.pause();
    }

    protected void destroyApp(boolean unconditional) {
        // A start that failed left no loop to stop.
        if (gameLoop != null) {
            gameLoop.stopLoop();
        }
    }

    /**
     * Request thoát midlet
     */
    public final void quit() {
        // Stops the loop first, then tells the platform the MIDlet is destroyed.
        this.destroyApp(true);
        this.notifyDestroyed();
    }

}
