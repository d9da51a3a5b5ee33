package com.talsavel.mnews;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Painter;
import com.talsavel.framework.Resources;
import unnamed.NetworkFetcher;

/**
 * Single shared progress screen. It runs one loader at a time and hands control back to
 * screen.onResponse() when a download finishes, fails or is cancelled.
 * NetworkFetcher reports progress to ArticleLoader only, so this variant hears no loader events
 * (ArticleLoader is the overlay the screens use).
 */
public final class DownloadScreen extends BaseScreen {
	public static DownloadScreen instance;
	private byte[] data;
	private NetworkFetcher loader;
	private String message;
	private String url;
	boolean failed;
	public boolean cancelled;
	private int progress;
	private int percent;
	public BaseScreen screen;
	private int barY;
	private int width;
	private int height;
	private int segmentCount;
	public int page;
	private int segmentWidth;
	private int scrollOffset2;

	private long connectStartTime = -1;
	public boolean timedOut = false;

	private DownloadScreen(Assets assets) {
		super(assets);
		this.message = "";
		this.data = null;
		this.cancelled = false;
		this.segmentCount = 1;
		this.page = 1;
		this.segmentWidth = 0;
		setButtons("", Resources.getString("SFK_CANCEL"));
		layout();
	}

	private void layout() {
		// Orientations 1 and 3 swap the screen width and height. Any value other than 0–3 keeps
		// the previous size.
		if (GameLoop.getInstance().rotation == 1 || GameLoop.getInstance().rotation == 3) {
			width = GameLoop.getInstance().getScreenHeight();
			height = GameLoop.getInstance().getScreenWidth();
			super.onSizeChanged(width, height);
		} else if (GameLoop.getInstance().rotation == 2 || GameLoop.getInstance().rotation == 0) {
			width = GameLoop.getInstance().getScreenWidth();
			height = GameLoop.getInstance().getScreenHeight();
			super.onSizeChanged(width, height);
		}
		scrollOffset2 = 0;
		// The three-line message box sits just above the soft-key bar, or at the very bottom when
		// bars are hidden.
		if (drawEnabled)
			barY = height - Layout.barHeight - BaseScreen.assets.contentFont.textHeight() * 3 - 1;
		else
			barY = height - BaseScreen.assets.contentFont.textHeight() * 3 - 1;
		// Width per segment, e.g. a 240 px width with 4 segments gives 230 / 4 = 57. segmentCount
		// must not be zero.
		segmentWidth = (width - 10) / segmentCount;
	}

	public final byte[] getData() {
		return data;
	}

	/**
	 * This overload ignores the flag and passes no table to the loader.
	 */
	public final void startDownload(String url, String httpMethod, boolean acceptGzip, boolean ignoredFlag)
	{
		startDownload(url, httpMethod, acceptGzip, null);
	}

	/**
	 * All state is reset, and the old loader released, before the new one is created. createLoader
	 * overwrites the loader field, so skipping the release would leave the old loader running
	 * unreferenced.
	 */
	public final void startDownload(String url, String httpMethod, boolean acceptGzip, Hashtable params)
	{
		layout();
		data = null;
		failed = false;
		message = Resources.getString("DL_CONNECTING");
		this.url = url;
		cancelled = false;
		timedOut = false;
		percent = -1;
		progress = -1;
		connectStartTime = -1;
		releaseLoader();
		createLoader(httpMethod, params, acceptGzip);
	}

	public final void tick() {
		// Give up when connecting takes longer than 5 seconds
		if (connectStartTime != -1 && System.currentTimeMillis() - connectStartTime > 5000) {
			timedOut = true;
			onKey(-64);
		}

		// Progress creeps up by 1 per call while loading. It stops at 90 so the bar never looks
		// finished before the data arrives.
		if (progress != -1 && progress < 90)
			progress += 1;
	}

	public final void paint(Painter g) {
		if (cancelled)
			return;

		g.setClip(0, 0, width, height);
		g.setColor(0xECECED);
		g.fillRect(0, barY, width, BaseScreen.assets.contentFont.textHeight() * 3);
		g.setColor(0);
		g.drawRect(0, barY, width - 1, BaseScreen.assets.contentFont.textHeight() * 3);

		BaseScreen.assets.contentFont.drawTextAligned(g, message, 0 + width / 2, barY + BaseScreen.assets.contentFont.textHeight() / 2, Graphics.HCENTER | Graphics.TOP);

		g.setColor(0xCCCCCC);
		g.fillRect(5, barY + (BaseScreen.assets.contentFont.textHeight() << 1), width - 10, Layout.gap);

		// Bar length is completed segments + 20% of a step once loading starts + progress*8/1000
		// of a step. For example, step 57, page 1, progress 50 gives 0 + 11 + 22 = 33 px.
		if (BaseScreen.assets.loadingBackground == null) {
			// Without the tile image (loading_bgr.png) a plain bar is drawn instead.
			g.setColor(0x4488);
			if (progress == 0) {
				g.fillRect(5, barY + (BaseScreen.assets.contentFont.textHeight() << 1),
						( (page - 1) * segmentWidth) + (2 * segmentWidth) / 10, Layout.gap);
			} else if (progress == -1) {
				g.fillRect(5, barY + (BaseScreen.assets.contentFont.textHeight() << 1),
						( (page - 1) * segmentWidth), Layout.gap);
			} else {
				g.fillRect(5, barY + (BaseScreen.assets.contentFont.textHeight() << 1),
						( (page - 1) * segmentWidth) + (2 * segmentWidth ) / 10 + ( (progress * segmentWidth) << 3)/1000, Layout.gap);
			}
		} else if (progress == 0) {
			g.setColor(0xFFFFFF);
			g.fillRoundRect(5, barY + (BaseScreen.assets.contentFont.textHeight() << 1), (page - 1) * segmentWidth + 2 * segmentWidth / 10, Layout.gap, 4, 4);
			g.setColor(0xCCCDDB);
			g.drawRoundRect(5, barY + (BaseScreen.assets.contentFont.textHeight() << 1), (page - 1) * segmentWidth + 2 * segmentWidth / 10, Layout.gap, 4, 4);
			drawTiled(g, BaseScreen.assets.loadingBackground, 8, barY + (BaseScreen.assets.contentFont.textHeight() << 1) + 1, (page - 1) * segmentWidth + 2 * segmentWidth / 10 - 6);
		} else if (progress == -1) {
			g.setColor(0xFFFFFF);
			g.fillRoundRect(5, barY + (BaseScreen.assets.contentFont.textHeight() << 1), (page - 1) * segmentWidth, Layout.gap, 4, 4);
			g.setColor(0xCCCDDB);
			g.drawRoundRect(5, barY + (BaseScreen.assets.contentFont.textHeight() << 1), (page - 1) * segmentWidth, Layout.gap, 4, 4);
			drawTiled(g, BaseScreen.assets.loadingBackground, 8, barY + (BaseScreen.assets.contentFont.textHeight() << 1) + 1, (page - 1) * segmentWidth - 6);
		} else {
			g.setColor(0xFFFFFF);
			g.fillRoundRect(5, barY + (BaseScreen.assets.contentFont.textHeight() << 1), (page - 1) * segmentWidth + 2 * segmentWidth / 10 + (progress * segmentWidth << 3) / 1000, Layout.gap, 4, 4);
			g.setColor(0xCCCDDB);
			g.drawRoundRect(5, barY + (BaseScreen.assets.contentFont.textHeight() << 1), (page - 1) * segmentWidth + 2 * segmentWidth / 10 + (progress * segmentWidth << 3) / 1000, Layout.gap, 4, 4);
			drawTiled(g, BaseScreen.assets.loadingBackground, 8, barY + (BaseScreen.assets.contentFont.textHeight() << 1) + 1, (page - 1) * segmentWidth + 2 * segmentWidth / 10 + (progress * segmentWidth << 3) / 1000 - 6);
		}
		paintFooter(g, 0);
	}

	/**
	 * Draws whole tiles and then one more, which the clip trims to width w. A
	 * width of zero or less gives an empty clip.
	 */
	private static void drawTiled(Painter g, Image image, int x, int y, int w) {
		g.setClip(x, y, w, image.getHeight());
		int tileCount = w / image.getWidth();
		int leftOver = w - (tileCount * image.getWidth());
		int i = 0;
		for (i = 0; i < tileCount; i++)
			g.drawImage(image, x + i * image.getWidth(), y, Graphics.TOP | Graphics.LEFT);

		if (leftOver != 0)
			g.drawImage(image, x + i * image.getWidth(), y, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Synchronized with createLoader and releaseLoader, so the loader field is not replaced
	 * mid-call.
	 */
	public final synchronized void cancel() {
		if (loader != null) {
			loader.cancel();
			loader = null;
		}
	}

	private synchronized void releaseLoader() {
		if (loader != null) {
			loader.closeAsync();
			loader = null;
		}
	}

	/**
	 * -64 acts as the cancel key, and tick sends it on timeout. Once cancelled, keys and loader
	 * events are ignored until the next startDownload.
	 */
	public final void onKey(int keyCode) {
		if (cancelled)
			return;
		if (keyCode == -64) {
			if (loader != null)
				loader.cancel();
			loader = null;
			System.currentTimeMillis();
			cancelled = true;
		}
		if (cancelled)
			screen.onResponse();
	}

	private synchronized void createLoader(String httpMethod, Hashtable params, boolean acceptGzip) {
		loader = new NetworkFetcher(url, httpMethod, params, null);
		loader.acceptGzip = acceptGzip;
		loader.start();
	}

	/**
	 * Event types: 0 connecting (starts the 5 s clock), 1 loading (stops it), 2 progress, 3 done,
	 * 5 cancelled, anything else is an error.
	 */
	public final void onLoaderEvent(int type, long totalLen, long currentLen) {
		if (cancelled)
			return;

		switch (type) {
		case 0: {
			message = Resources.getString("DL_CONNECTING");
			percent = -1;
			progress = -1;
			connectStartTime = System.currentTimeMillis();
			break;
		}
		case 1: {
			message = Resources.getString("DL_LOADING");
			connectStartTime = -1;
			percent = 0;
			progress = 0;
			break;
		}
		case 2: {
			message = Resources.getString("DL_LOADING");

			// Computed in long to avoid overflow, e.g. 3000 of 12000 bytes gives 25.
			percent = (int) (currentLen * 100L / totalLen);
			// Progress only ever rises, so the creep from tick is never pulled back.
			if (progress < percent)
				progress = percent;

			break;
		}
		case 3: {
			// Data is stored before onResponse so the waiting screen can read it there.
			data = loader.getData();
			screen.onResponse();
			progress = -1;
			break;
		}
		case 5: {
			cancelled = true;
			screen.onResponse();
			break;
		}
		default: {
			message = Resources.getString("DL_ERROR");
			failed = true;
			screen.onResponse();
			break;
		}
		}
	}

	/**
	 * Splits the bar into segments for multi-part downloads and restarts at page 1. segments must
	 * be greater than 0.
	 */
	public final void setSegments(int segments) {
		segmentCount = segments;
		segmentWidth = (width - 10) / segmentCount;
		percent = 0;
		page = 1;
	}

	public final void onSizeChanged(int width, int height) {
		super.onSizeChanged(width, height);
		layout();
	}

	static {
		// AppController and its Assets must exist before this class is first used.
		instance = new DownloadScreen(((AppController) GameLoop.getInstance()).assets);
	}
}
