/*
 * Runs one background thread that drives the current Widget screen. Each tick that is not paused,
 * it swaps in any pending screen, calls update, takes at most one event from each input queue,
 * sends a repeat for a held key, then repaints the canvas, and every tick ends with a sleep. Other
 * threads feed input through the queue methods, which append under a lock on each Vector; the loop
 * removes items under the same lock. rotation, backBuffer and graphics are shared by rotateScreen,
 * onSizeChanged, paintRotated and dispatchKey: a rotated screen paints into the back buffer, which
 * is drawn turned onto the real surface, and the direction keys are remapped to match.
 */
package com.talsavel.framework;

import com.talsavel.mnews.MainMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * GAME LOOP
 */
public class GameLoop extends Thread {
    /**
     * Set by the constructor and read by getInstance, startThread and run, so they all see the
     * most recently constructed loop; it is null until a loop is constructed.
     */
    private static GameLoop inst = null;
    private xMidlet midlet;

    /**
     * Surface gốc
     */
    private GameCanvas canvas;

    /**
     * Kích thước màn hình
     */
    private int screenWidth, screenHeight;
    /**
     * Set by pause and cleared by onResume; while it is true, run skips screen switching, update,
     * input and repaint, but it still sleeps each tick.
     */
    private boolean paused;
    /**
     * Set by setNextScreen from any thread and taken by run at the start of its next tick, so the
     * old screen's onExit and the new screen's onEnter both run on the loop thread, in that order.
     */
    private Widget pendingScreen;
    private Widget currentScreen = null;
    /**
     * Để thread ngủ (sleep) 1 khoảng <code>frameDelay</code> trước khi "vẽ" lại
     */
    private int frameDelay = 30;

    /** Back Buffer dùng khi màn hình được xoay */
    private Image backBuffer = null;

    /**
     * A Painter on backBuffer that is null until rotation first leaves 0; paintRotated has screens
     * draw into it for rotations 1 to 3.
     */
    private Painter graphics = null;

    /**
     * Góc xoay màn hình
     * 0: gốc
     * 1: xoay: 90
     * 2: xoay: 180
     * 3: xoay: 270
     *
     */
    public int rotation = 0;

    // Phím đang được giữ, 999: Không có phím nào
    private int heldKey = 999;

    /**
     * The press time of heldKey. Once more than 750 ms have passed, run resends the key and moves
     * this value forward 100 ms, so a key pressed at t=0 repeats at about 750, 850, 950 ms.
     */
    private long keyHeldSince;


    /**
     * Press codes from queueKey; run removes one per tick, so a burst of presses is spread over
     * several frames.
     */
    private Vector keyQueue = new Vector(5);

    private Vector keyReleaseQueue = new Vector(5);

    /**
     * The three pointer queues hold ScreenPoint objects, and each queue gives up at most one point
     * per tick.
     */
    private Vector pointerPressQueue = new Vector(2);

    private Vector pointerDragQueue = new Vector(2);

    private Vector pointerReleaseQueue = new Vector(2);

    /**
     * Set by stopLoop; run leaves its while loop after the tick in progress.
     */
    private boolean stopped = false;

    public GameLoop(xMidlet midlet) {
        this.midlet = midlet;

        // The canvas is built with this loop, and its size at this point becomes the unrotated
        // screen size.
        canvas = new GameCanvas(this);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();

        // startThread and getInstance depend on this line, so the constructor must finish before
        // either is called.
        inst = this;
    }

    public void run() {

        // The outer try swallows any exception thrown during a tick, so one failing screen call
        // does not end the thread.
        while (!stopped) {
            try {
                if (inst.paused) {
                    // không làm gì khi đang pause
                } else {
                    if (pendingScreen != null) {

                        if (currentScreen != null) {
                            currentScreen.onExit();
                        }

                        currentScreen = pendingScreen;
                        // A rotated screen takes the back buffer's size. For example, a 240x320
                        // screen at rotation 1 gets width 320 and height 240. backBuffer must
                        // already exist, and rotateScreen or onSizeChanged creates it.
                        if (rotation != 0) {
                            currentScreen.width = backBuffer.getWidth();
                            currentScreen.height = backBuffer.getHeight();
                        } else {
                            currentScreen.width = screenWidth;
                            currentScreen.height = screenHeight;
                        }

                        pendingScreen = null;

                        currentScreen.onEnter();
                    }

                    // game logic only executed if not paused
                    if (currentScreen != null && !paused) {

                        // update runs before this tick's input is handled, so the effects of input
                        // show up in the next update.
                        currentScreen.update();

                        // Xử lý phím
                        if (keyQueue.size() > 0) {
                            // The lock matches the one in queueKey. Checking the size outside the
                            // lock works because only this thread removes items.
                            synchronized (keyQueue) {
                                Integer key = (Integer) keyQueue.elementAt(0);
                                keyQueue.removeElementAt(0);

                                // Goes through dispatchKey so that direction codes follow the
                                // current rotation.
                                dispatchKey(key.intValue());
                            }
                        }

                        // TODO: Xử lý phím sự kiện nhả phím
                        if (keyReleaseQueue.size() > 0) {
                            synchronized (keyReleaseQueue) {
                                Integer key = (Integer) keyReleaseQueue.elementAt(0);
                                keyReleaseQueue.removeElementAt(0);

                                key.intValue();
                            }
                        }

                        // Xử lý sự kiên pointer
                        if (pointerPressQueue.size() > 0) {
                            synchronized (pointerPressQueue) {
                                ScreenPoint point = (ScreenPoint) pointerPressQueue.elementAt(0);
                                pointerPressQueue.removeElementAt(0);
                                int x = point.posX;
                                int y = point.posY;
                                if (currentScreen != null) {
                                    currentScreen.onPointerPressed(x, y);
                                }
                            }
                        }
                        if (pointerDragQueue.size() > 0) {
                            synchronized (pointerDragQueue) {
                                ScreenPoint point = (ScreenPoint) pointerDragQueue.elementAt(0);
                                pointerDragQueue.removeElementAt(0);
                                int x = point.posX;
                                int y = point.posY;
                                if (currentScreen != null) {
                                    currentScreen.onPointerDragged(x, y);
                                }
                            }
                        }
                        if (pointerReleaseQueue.size() > 0) {
                            synchronized (pointerReleaseQueue) {
                                ScreenPoint point = (ScreenPoint) pointerReleaseQueue.elementAt(0);
                                pointerReleaseQueue.removeElementAt(0);
                                int x = point.posX;
                                int y = point.posY;
                                if (currentScreen != null) {
                                    currentScreen.onPointerReleased(x, y);
                                }
                            }
                        }

                        // ALWAYS after key event
                        if (heldKey != 999 && (System.currentTimeMillis() - keyHeldSince > 750)) {
                            // if a key is held for a long time, send an extra key pressed event
                            dispatchKey(heldKey);
                            // Moving the start time forward by 100 ms, rather than resetting it to
                            // now, gives one repeat about every 100 ms for as long as heldKey
                            // stays set.
                            keyHeldSince += 100;
                        }
                    }

                    inst.canvas.repaint();
                    // serviceRepaints does not return until the pending paint has finished, so the
                    // next tick never overlaps a paint in progress.
                    inst.canvas.serviceRepaints();
                }

                // Enforces a floor of 20 ms: setFrameDelay(10) still sleeps 20 ms per tick.
                if (frameDelay < 20) {
                    frameDelay = 20;
                }

                try {
                    Thread.sleep(frameDelay);
                } catch (Exception ex) {
                }

                Thread.yield();
            } catch (Exception ex) {
            }
        }
    }

    public static GameLoop getInstance() {
        return inst;
    }

    public void startThread() {
        inst.start();
    }

    /**
     * onExit runs on the calling thread, and the loop thread may still finish the tick it is in.
     */
    public void stopLoop() {
        stopped = true;
        if (currentScreen != null) {
            currentScreen.onExit();
            currentScreen = null;
        }
    }

    /**
     * There is no bound check here; run raises values below 20 when it uses them.
     */
    public final void setFrameDelay(int framePeriod) {
        this.frameDelay = framePeriod;
    }

    public final void rotateScreen() {
        // Requires the midlet to be a MainMidlet. Rotation is ignored unless it is supported.
        if (!((MainMidlet) midlet).isRotateSupported()) {
            return;
        }

        // Each call turns the view another 90 degrees and wraps from 3 back to 0.
        rotation++;
        if (rotation == 4) {
            rotation = 0;
        }

		// Image creation can throw, for example OutOfMemoryError. It is caught here, and rotation
		// keeps its new value.
		try {
            switch (rotation) {

                // Rotation 0 paints directly onto the canvas, so the buffer is left as it is.
                case 0:                    

                    break;
                case 1:
                    // At 90 and 270 degrees the sides swap: a 240x320 screen gets a 320x240
                    // buffer.
                    backBuffer = Image.createImage(screenHeight, screenWidth);
                    graphics = new Painter();
                    graphics.setGraphics(backBuffer.getGraphics());
                    break;
                case 2:
                    backBuffer = Image.createImage(screenWidth, screenHeight);
                    graphics = new Painter();
                    graphics.setGraphics(backBuffer.getGraphics());                    
                    break;
                case 3:
                    backBuffer = Image.createImage(screenHeight, screenWidth);
                    graphics = new Painter();
                    graphics.setGraphics(backBuffer.getGraphics());

                    break;
            }

		} catch (Throwable t) {
		}



        if (currentScreen != null) {

            // At rotation 2 the buffer has the screen's own size, so the screen size is used
            // directly.
            if (rotation == 1 || rotation == 3) {
                currentScreen.width = backBuffer.getWidth();
                currentScreen.height = backBuffer.getHeight();
            } else {
                currentScreen.width = screenWidth;
                currentScreen.height = screenHeight;
            }
        }
    }

    public final void paintRotated(Painter g) {

        if (currentScreen == null) {
            return;
        }

        switch (rotation) {
        case 0:

            // No buffer is used here; the screen draws onto g itself.
            currentScreen.paint(g);

            break;
        case 1:

            currentScreen.paint(graphics);
            // The whole buffer is drawn turned at 0,0, so a 320x240 buffer fills a 240x320
            // surface.
            g.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(),
                             Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);

            break;
        case 2:

            currentScreen.paint(graphics);

            g.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(),
                             Sprite.TRANS_ROT180, 0, 0, Graphics.TOP | Graphics.LEFT);            
            break;
        case 3:

            currentScreen.paint(graphics);

            g.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(),
                             Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
            break;
        }
    }

    public final void pause() {
        // Repeated calls have no effect, so onPause runs once per pause.
        if (!paused) {
            paused = true;
            if (currentScreen != null) {
                currentScreen.onPause();
            }
        }
    }

    /**
     * Only clears the flag; the screen gets no resume callback, and the next tick carries on from
     * where it stopped.
     */
    public final void onResume() {
        if (paused) {
            paused = false;
        }
    }

    public final void queueKey(int keyCode) {
        // Bỏ qua phím đang được giữ
        if (keyCode == heldKey) {
            return;
        }

        synchronized (keyQueue) {
            keyQueue.addElement(new Integer(keyCode));
        }

        // needed to support long key press events
        if (keyCode == -4 || keyCode == -8 || keyCode == -1 || keyCode ==
            -2 ||
            (keyCode >= -524288 && keyCode <= -262144)) {
            keyHeldSince = System.currentTimeMillis();
            heldKey = keyCode;
        }
    }

    public final void queueKeyUp(int keyCode) {
        // Any release clears heldKey, whatever its code.
        heldKey = 999;
        synchronized (keyReleaseQueue) {
            keyReleaseQueue.addElement(new Integer(keyCode));
        }
    }

    // Đổi mã phím hướng theo góc xoay màn hình
    private void dispatchKey(int keyCode) {

        // Rotation 2 swaps -4 with -8 and -1 with -2, which is rotation 1 applied twice. Rotation
        // 3 undoes rotation 1: -2 maps to -4 at rotation 1, and -4 maps back to -2 at rotation 3.
        switch (rotation) {
        case 0:
        default:

            break;
        case 1:
            if (keyCode == -4) {
                keyCode = -2;
            } else if (keyCode == -8) {
                keyCode = -1;
            } else if (keyCode == -1) {
                keyCode = -4;
            } else if (keyCode == -2) {
                keyCode = -8;
            }

            break;

        case 2:
            if (keyCode == -4) {
                keyCode = -8;
            } else if (keyCode == -8) {
                keyCode = -4;
            } else if (keyCode == -1) {
                keyCode = -2;
            } else if (keyCode == -2) {
                keyCode = -1;
            }

            break;

        case 3:
            if (keyCode == -4) {
                keyCode = -1;
            } else if (keyCode == -8) {
                keyCode = -2;
            } else if (keyCode == -1) {
                keyCode = -8;
            } else if (keyCode == -2) {
                keyCode = -4;
            }

            break;
        }

        if (currentScreen != null) {
            currentScreen.onKey(keyCode);
        }
    }

    public final void setNextScreen(Widget nextScreen) {
        // Không cần khởi tạo lai nếu là màn hình hien tai
        if (nextScreen == currentScreen) {
            return;
        }

        pendingScreen = nextScreen;
    }

    /**
     * Kill midlet
     */
    public final void exitApp() {
        // quit runs destroyApp, which stops this loop, and then notifyDestroyed.
        midlet.quit();
    }

    /**
     * Chiều rộng của màn hình
     * @return int
     */
    public final int getScreenWidth() {
        return screenWidth;
    }

    public final int getScreenHeight() {
        return screenHeight;
    }

    public final MIDlet getMidlet() {
        return midlet;
    }

    public final Canvas getCanvas() {
        return canvas;
    }

    /**
     * Called from the input thread; run delivers the point to onPointerPressed on a later tick.
     */
    public final void queuePointerPress(int x, int y) {
        synchronized (pointerPressQueue) {
            pointerPressQueue.addElement(new ScreenPoint(x, y));
        }
    }

    public final void queuePointerDrag(int x, int y) {
        synchronized (pointerDragQueue) {
            pointerDragQueue.addElement(new ScreenPoint(x, y));
        }
    }

    public final void queuePointerRelease(int x, int y) {
        synchronized (pointerReleaseQueue) {
            pointerReleaseQueue.addElement(new ScreenPoint(x, y));
        }
    }

    /**
     * w and h are stored as the unrotated size that rotateScreen and run use. When the view is
     * rotated, w and h are then reused to pass the buffer's size to the screen.
     */
    public void onSizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        // A rotated view gets a back buffer of the new size, with the sides swapped at 90 and 270
        // degrees, and the screen is told the buffer's size.
        if (rotation != 0) {
            backBuffer = Image.createImage(rotation == 2 ? w : h, rotation == 2 ? h : w);
            graphics = new Painter();
            graphics.setGraphics(backBuffer.getGraphics());
            w = backBuffer.getWidth();
            h = backBuffer.getHeight();
        }
        if (currentScreen != null) {
            currentScreen.onSizeChanged(w, h);
        }
    }
}
