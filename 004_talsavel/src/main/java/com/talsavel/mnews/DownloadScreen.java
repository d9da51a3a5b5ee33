package com.talsavel.mnews;

import java.util.Hashtable;

import com.talsavel.framework.Application;
import com.talsavel.framework.GraphicsContext;
import com.talsavel.framework.Messages;
import unnamed.Downloader;

/**
 * One shared screen built when the class loads, so the application instance must exist before this
 * class is first used.
 */
public final class DownloadScreen
    extends BaseScreen {

    public static DownloadScreen instance = new DownloadScreen(((NewsApplication) Application.getInstance()).resources);

    private String statusText = "";
    boolean failed;

    public BaseScreen canvas;

    private String url;
    private byte[] data = null;

    public boolean finished = false;

    private Downloader downloader;

    private int width, height;

    private int percent, progress;

    private long startTime = -1;

    public boolean timedOut = false;

    private int scrollPos, barY;

    private int columns = 1;
    public int currentPage = 1;
    private int rowHeight = 0;

    private DownloadScreen(Resources r) {
        super(r);
        /* add Cancel button. */
        this.setSoftKeys("",
                          Messages.get("SFK_CANCEL"));
        layout();
    }

    private void layout() {
        // Modes 1 and 3 swap screen width and height, and modes 0 and 2 use them as they are. Any
        // other mode keeps the previous size.
        if (Application.getInstance().screenMode == 1 ||
            Application.getInstance().screenMode == 3) {
            width = Application.getInstance().getScreenHeight();
            height = Application.getInstance().getScreenWidth();
            super.setSize(width, height);

        } else if (Application.getInstance().screenMode == 2 ||
                   Application.getInstance().screenMode == 0) {
            width = Application.getInstance().getScreenWidth();
            height = Application.getInstance().getScreenHeight();
            super.setSize(width, height);
        }

        scrollPos = 0;
        // The three-line status box sits at the bottom, above the title bar when one is shown.
        if (BaseScreen.titleBarVisible) {
            barY = height - TitleBar.height - BaseScreen.resources.smallFont.getHeight() * 3 - 1;
        } else {
            barY = height - BaseScreen.resources.smallFont.getHeight() * 3 - 1;
        }
        // Bar width for one page: width 240 with 2 columns gives 115 pixels.
        rowHeight = (width - 10) / columns;
    }

    public final byte[] getData() {
        return this.data;
    }

    /**
     * Start a connection to download data from the URL.
     */

    public final void startDownload(String url, String mime,
                                    boolean headerOnly, boolean shouldRecord) {
        startDownload(url, mime, headerOnly, (Hashtable) null);
    }

    public final void startDownload(String url, String mime,
                                    boolean headerOnly, Hashtable header) {
        System.out.println(new StringBuffer().append("").append(url).toString());
        layout();
        // All state is reset before any older downloader is closed, so only the new transfer is
        // tracked.
        this.data = null;
        this.failed = false;
        this.statusText = Messages.get("DL_CONNECTING");

        this.url = url;

        this.finished = false;
        this.timedOut = false;
        this.percent = -1;
        this.progress = -1;
        this.startTime = -1;

        stopDownloader();
        startDownloadThread(mime, header, headerOnly);
    }

    /**
     * Only the connecting state sets startTime. More than 5 s without reaching loading counts as a
     * cancel, with timedOut set.
     */
    public final void tick() {
        if (startTime != -1) {
            // If within x seconds, there is nothing coming...
            if (System.currentTimeMillis() - startTime > 5000) {
                timedOut = true;
                handleCommand(-64);
            }
        }

        // While loading, progress creeps by one per tick up to 90, so the bar moves even without
        // size reports.
        if (progress != -1 && progress < 90) {
            ++progress;
        }
    }

    public final void paint(GraphicsContext g) {
        if (finished) {
            return;
        }

        g.setClip(0, 0, width, height);

        /* Draw status label/message. */

        g.setColor(0xffffff);
        g.fillRect(0, barY, width, BaseScreen.resources.smallFont.getHeight() * 3);
        g.setColor(0);
        g.drawRect(0, barY, width - 1, BaseScreen.resources.smallFont.getHeight() * 3);
        BaseScreen.resources.smallFont.drawString(g, statusText,
                         0 + width / 2, barY + BaseScreen.resources.smallFont.getHeight() / 2,
                         17);

        /* Draw progress bar background. */

        g.setColor(0xc0c0c0);
        g.fillRect(5, barY + (BaseScreen.resources.smallFont.getHeight() << 1), width - 10, 10);

        g.setColor(0x4488);
        // The fill covers finished pages plus 20% of the current page plus progress * 0.8%.
        // Example: rowHeight 115, page 1, progress 50 gives 23 + 46 = 69 pixels; progress 100
        // fills the page.
        if (progress == 0) {
            g.fillRect(5, barY + (BaseScreen.resources.smallFont.getHeight() << 1),
                    ( (currentPage - 1) * rowHeight) + (2 * rowHeight) / 10, 10);

        } else if (progress == -1) {
            g.fillRect(5, barY + (BaseScreen.resources.smallFont.getHeight() << 1),
                    ( (currentPage - 1) * rowHeight), 10);

        } else {
            g.fillRect(5, barY + (BaseScreen.resources.smallFont.getHeight() << 1),
                    ( (currentPage - 1) * rowHeight) + (2 * rowHeight ) / 10 + ( (progress * rowHeight) << 3)/1000, 10);
        }

        super.paintSoftKeys(g, 0);
    }

    public final synchronized void cancel() {
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }
    }

    private synchronized void stopDownloader() {
        if (downloader != null) {
            downloader.close();
            downloader = null;
        }
    }

    /**
     * -64 cancels and finishes the screen, and once finished all commands are ignored. canvas must
     * be set before this runs.
     */
    public final void handleCommand(int id) {
        if (this.finished) {
            return;
        }

        if (id == -64) {
            // Cancel the download
            if (downloader != null) {
                downloader.cancel();
            }
            this.downloader = null;
            System.currentTimeMillis();
            this.finished = true;
        }

        if (this.finished) {
            this.canvas.refresh();
        }
    }

    private synchronized void startDownloadThread(String mime, Hashtable header,
            boolean headerOnly) {
        this.downloader = new Downloader(this.url, mime, header, this);
        this.downloader.start();
        this.downloader.headerOnly = headerOnly;
    }

    /**
     * 0 starts the connect timeout, 1 stops it and starts the bar, and 2 derives the percentage
     * from totals without moving progress backwards. 3 takes the data, 5 finishes, and anything
     * else marks failure.
     */
    public final void onStateChanged(int state, long totalSize, long totalReceived) {
        if (this.finished) {
            return;
        }

        switch (state) {
        /* Update status message. */
        case 0:
            this.statusText = Messages.get("DL_CONNECTING");
            this.percent = -1;
            this.progress = -1;
            this.startTime = System.currentTimeMillis();
            break;

        case 1:
            this.statusText = Messages.get("DL_LOADING");
            this.startTime = -1;
            this.percent = 0;
            this.progress = 0;
            break;

        case 2:
            this.statusText = Messages.get("DL_LOADING");

            // Example: 30000 of 120000 bytes gives 25.
            this.percent = (int) (totalReceived * 100 / totalSize);

            if (this.progress < this.percent) {
                this.progress = this.percent;
            }
            break;

        case 3:
            this.data = this.downloader.getData();
            this.canvas.refresh();
            this.progress = -1;
            break;

        case 5:
            this.finished = true;
            this.canvas.refresh();
            break;

        default:
            this.statusText = Messages.get("DL_ERROR");
            this.failed = true;
            this.canvas.refresh();
            break;
        }
    }

    /**
     * Restarts at page 1 and recomputes each page's share of the bar.
     */
    public final void setColumns(int columns) {
        this.currentPage = 1;
        this.columns = columns;
        rowHeight = (width - 10) / this.columns;
        this.percent = 0;
    }

    public final void setSize(int w, int h) {
        super.setSize(w, h);
        layout();
    }

}
