package com.talsavel.framework;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The first startApp builds the application through createApp and later calls resume it. createApp
 * returns null here, so subclasses must override it.
 */
public class xMidlet extends MIDlet {
    private Application app = null;

    protected Application createApp() {
        return null;
    }

    protected void startApp() {
        try {
            if (app == null) {
                app = createApp();
                app.start();
                Display.getDisplay(app.getMidlet()).setCurrent(
                    app.getDisplayable());
            } else {
                app.resume();
            }
        } catch (Exception e) {
            // Any failure while starting or resuming replaces the screen with a form showing the
            // exception text.
            Form f = new Form("Loi");
            f.append(new StringBuffer().append(e).append("").toString());
            Display.getDisplay(this).setCurrent(f);
        }
    }

    protected void pauseApp() {
        // pauseApp and destroyApp expect startApp to have created the application.
        app.pause();
    }

    protected void destroyApp(boolean unconditional) {
        app.destroy();
    }

    public final void exit() {
        destroyApp( /* unconditional= */true);
        notifyDestroyed();
    }
}
