/*
 * Shows a download overlay with a status line and a progress bar, and runs one network fetch at a
 * time for whichever screen is set as listener. A caller sets listener and calls request, which
 * resets state, closes any previous fetcher and starts a new one. The fetcher reports through
 * onProgress, which updates the status text and percent, stores the body and notifies the listener
 * on success, failure or cancel. tick, called from outside, enforces the connect timeout and
 * slowly advances the bar. The bar is split into pageCount slots so several downloads can share
 * one bar.
 */
package com.talsavel.mnews;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Painter;
import com.talsavel.framework.Resources;

import unnamed.NetworkFetcher;

/**
 * The one download overlay: progress box or bar, Cancel on the right soft key, a five-second
 * connect timeout. NetworkFetcher reports to onProgress; the owner (listener) hears onResponse.
 */
public final class ArticleLoader extends BaseScreen {

    /**
     * Shared single instance, built from the assets of the running AppController, so that
     * controller must exist before this class is first used.
     */
    public static ArticleLoader instance = new ArticleLoader(((AppController) GameLoop.getInstance()).assets);
    private String statusText = "";
    /**
     * Set by any onProgress event other than 0, 1, 2, 3 or 5; the listener reads it in onResponse
     * to tell an error from a success.
     */
    boolean failed;
    public BaseScreen listener;
    private String url;
    private byte[] data = null;
    public boolean cancelled = false;
    private NetworkFetcher connection;
    private int width;
    private int height;
    private int lastPercent;
    /**
     * -1 while connecting draws only the finished pages; 0 or more draws the current slot partly
     * filled.
     */
    private int percent;
    /**
     * -1 means no connect timer is running; onProgress event 0 starts it and event 1 stops it.
     */
    private long connectStartTime = -1L;
    public boolean timedOut = false;
    private int scrollY;
    private int barTop;
    private int pageCount = 1;
    public int currentPage = 1;
    private int pageWidth = 0;
    private int barMargin = 50;

    /**
     * setButtons runs before updateLayout so barMargin already covers the Cancel label when
     * pageWidth is computed.
     */
    private ArticleLoader(Assets assets) {
        super(assets);
        setButtons("", Resources.getString("SFK_CANCEL"));
        updateLayout();
    }

    private void updateLayout() {
        // Rotations 1 and 3 swap screen width and height; any other rotation value leaves the
        // previous size in place.
        if (GameLoop.getInstance().rotation == 1 || GameLoop.getInstance().rotation == 3) {
            width = GameLoop.getInstance().getScreenHeight();
            height = GameLoop.getInstance().getScreenWidth();
            super.onSizeChanged(width, height);
        } else if (GameLoop.getInstance().rotation == 2 || GameLoop.getInstance().rotation == 0) {
            width = GameLoop.getInstance().getScreenWidth();
            height = GameLoop.getInstance().getScreenHeight();
            super.onSizeChanged(width, height);
        }
        scrollY = 0;
        if (drawEnabled) {
            barTop = height - Layout.barHeight - assets.contentFont.textHeight() * 3 - 1;
        } else {
            barTop = height - (assets.contentFont.textHeight() * 3) - 1;
        }
        // Each page gets an equal share of the track, e.g. width 240, barMargin 50, one page gives
        // 180; pageCount must be positive or the division throws.
        pageWidth = (width - 10 - barMargin) / pageCount;
    }

    public final byte[] getData() {
        return data;
    }

    public final void request(String url, String httpMethod, boolean acceptGzip,
            boolean ignoredFlag) {
        // Drops the boolean and sends no parameters.
        request(url, httpMethod, acceptGzip, null);
    }

    public final void request(String url, String httpMethod, boolean acceptGzip,
            Hashtable params) {
        updateLayout();
        data = null;
        failed = false;
        statusText = Resources.getString("DL_CONNECTING");
        this.url = url;
        cancelled = false;
        timedOut = false;
        lastPercent = percent = -1;
        connectStartTime = -1L;
        // The old fetcher is closed before the new one starts, so a late event from it cannot
        // reach this overlay through the connection field.
        closeConnection();
        openConnection(httpMethod, params, acceptGzip);
    }

    public final void tick() {
        // Give up when connecting takes longer than five seconds
        if (connectStartTime != -1 && System.currentTimeMillis() - connectStartTime > 5000) {
            timedOut = true;
            // A timeout takes the same path as the -64 action code, so the listener sees cancelled
            // and also timedOut set.
            onAction(-64);
        }
        // Fakes slow progress between real reports, capped at 90 so the bar never looks complete
        // before the data arrives.
        if (percent != -1 && percent < 90) {
            percent++;
        }
    }

    public final void paint(Painter g) {
        if (cancelled) {
            return;
        }
        g.setClip(0, 0, width, height);
        if (GameLoop.getInstance().rotation == 0) {
            g.setColor(0x888888);
            g.fillRect(0, getHeight() - Layout.footerHeight, width, Layout.footerHeight);
            g.setColor(0x444444);
            // The last barMargin pixels stay lighter so the right soft-key label sits on its own
            // area.
            g.fillRect(0, getHeight() - Layout.footerHeight, width - barMargin, Layout.footerHeight);
            // A slot fills 20 percent on connect and the other 80 percent in proportion to
            // percent, e.g. pageWidth 180, page 2, percent 50 gives 180 + 36 + 72 = 288.
            if (percent == 0) {
                g.setColor(0x666666);
                g.fillRect(0, getHeight() - Layout.footerHeight + 1, (currentPage - 1) * pageWidth + 2 * pageWidth / 10, Layout.footerHeight);
            } else if (percent == -1) {
                g.setColor(0x666666);
                g.fillRect(0, getHeight() - Layout.footerHeight + 1, (currentPage - 1) * pageWidth, Layout.footerHeight);
            } else {
                g.setColor(0x666666);
                g.fillRect(0, getHeight() - Layout.footerHeight + 1, (currentPage - 1) * pageWidth + 2 * pageWidth / 10 + (percent * pageWidth << 3) / 1000, Layout.footerHeight);
            }
            assets.titleFont.drawTextAligned(g, statusText, 4, getHeight() - Layout.footerHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            if (super.rightText != null && super.rightText.length() > 0) {
                assets.titleFont.drawTextAligned(g, super.rightText, (0 + width) - 3, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
            }
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(0, barTop, width, assets.contentFont.textHeight() * 3);
            g.setColor(0);
            g.drawRect(0, barTop, width - 1, assets.contentFont.textHeight() * 3);
            assets.contentFont.drawTextAligned(g, statusText, width / 2 + 0, barTop + assets.contentFont.textHeight() / 2, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xC0C0C0);
            g.fillRect(5, barTop + (assets.contentFont.textHeight() << 1), width - 10, 10);
            g.setColor(0x666666);
            if (percent == 0) {
                g.fillRect(5, barTop + (assets.contentFont.textHeight() << 1), (currentPage - 1) * pageWidth + 2 * pageWidth / 10, 10);
            } else if (percent == -1) {
                g.fillRect(5, barTop + (assets.contentFont.textHeight() << 1), (currentPage - 1) * pageWidth, 10);
            } else {
                g.fillRect(5, barTop + (assets.contentFont.textHeight() << 1), (currentPage - 1) * pageWidth + 2 * pageWidth / 10 + (percent * pageWidth << 3) / 1000, 10);
            }
            paintFooter(g, 0);
        }
    }

    /**
     * Only stops the fetcher; unlike onAction it neither sets cancelled nor tells the listener.
     */
    public final synchronized void cancel() {
        if (connection != null) {
            connection.cancel();
            connection = null;
        }
    }

    private synchronized void closeConnection() {
        if (connection != null) {
            connection.closeAsync();
            connection = null;
        }
    }

    public final void onAction(int keyCode) {
        if (cancelled) {
            return;
        }
        // Only this code does anything; other keys are ignored while a download runs.
        if (keyCode == -64) {
            if (connection != null) {
                connection.cancel();
            }
            connection = null;
            System.currentTimeMillis();
            cancelled = true;

        }
        if (cancelled) {
            listener.onResponse();
        }
    }

    private synchronized void openConnection(String httpMethod, Hashtable params, boolean acceptGzip) {
        connection = new NetworkFetcher(url, httpMethod, params, this);
        // The gzip flag is set before the thread starts, so the first request already asks for it.
        connection.acceptGzip = acceptGzip;
        connection.start();
    }

    public final void onProgress(int event, long total, long loaded) {
        if (cancelled) {
            return;
        }
        // Once cancelled, every later event is dropped, so a fetch that finishes after cancel
        // never delivers data.
        switch (event) {
            case 0:
                statusText = Resources.getString("DL_CONNECTING");
                lastPercent = percent = -1;
                connectStartTime = System.currentTimeMillis();
                break;
            case 1:
                statusText = Resources.getString("DL_LOADING");
                connectStartTime = -1;
                lastPercent = percent = 0;
                break;
            case 2:
                statusText = Resources.getString("DL_LOADING");
                // total must be non-zero; e.g. 300 of 1200 bytes gives 25. percent only rises, so
                // tick's creep is never undone.
                lastPercent = (int) (loaded * 100 / total);
                if (lastPercent > percent) {
                    percent = lastPercent;
                }
                break;
            case 3:
                NetworkFetcher done = connection; // a cancel on another thread clears the field
                if (done == null) {
                    break;
                }
                data = done.getData();
                // The listener is called before percent returns to -1, so it can read getData
                // right away.
                listener.onResponse();
                percent = -1;
                break;
            case 5:
                cancelled = true;
                listener.onResponse();
                break;
            // Any event not listed above, including 4, is treated as a failure.
            default:
                statusText = Resources.getString("DL_ERROR");
                failed = true;
                listener.onResponse();
                break;
        }
    }

    public final void setPageCount(int pageCount) {
        // Starts a new multi-page run at page 1; the caller moves currentPage forward between
        // requests.
        currentPage = 1;
        this.pageCount = pageCount;
        pageWidth = (width - 10 - barMargin) / pageCount;
        lastPercent = 0;
    }

    public final void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        // updateLayout calls the parent again with sizes adjusted for rotation, so those sizes
        // replace the raw ones passed here.
        updateLayout();
    }

    public final void setButtons(String left, String right) {
        leftText = left;
        rightText = right;
        // Reserves the label width plus 10 pixels on the right; the new margin affects pageWidth
        // only after the next updateLayout or setPageCount.
        barMargin = 10 + assets.titleFont.textWidth(rightText);
    }
}
