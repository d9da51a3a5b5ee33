package com.talsavel.mnews;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import com.talsavel.framework.App;
import com.talsavel.framework.Painter;
import com.talsavel.framework.Widget;
import unnamed.Font2;
import unnamed.WordWrapper;

/**
 * resources and drawHeader are static, so the last constructed screen's resources and one header
 * switch apply to every screen. getPosX() and getPosY() are used as the width and height.
 */
public class BaseScreen extends Widget {
    static UiResources resources;
	public int scrollSpeed = 2;
	private String leftSoftLabel;
	private String rightSoftLabel;
	static boolean drawHeader = true;
	public int scrollOffset = 0;
	private int startOffset = 0;
	private long startTime;
	private BaseScreen childScreen = null;
	private String displayTitle;
	String title;
	public BaseScreen(UiResources res) {
		super(res.getCellWidth(), res.getCellHeight());
		resources = res;
	}

	public void paintContent(Painter g, int offset) {
	}

	/**
	 * Slides the pushed child out while this screen slides in. The offset shrinks by elapsed²/500,
	 * e.g. 180 px after 300 ms. At 0, visibility passes from the child to this screen.
	 */
	public final void paintChild(Painter g) {
		if (childScreen == null) {
			scrollOffset = 0;
		} else {
			int offset = 0;
			int elapsed = (int) (System.currentTimeMillis() - startTime);
			int skew = elapsed * elapsed / 500;
			if (scrollOffset > 0) {
				scrollOffset = startOffset - skew;
				if (scrollOffset < 0)
					scrollOffset = 0;
				// The child is drawn one screen width + 2 px to the left of this screen.
				offset = scrollOffset - getPosX() - 2;
			} else if (scrollOffset < 0) {
				scrollOffset = startOffset + skew;
				if (scrollOffset > 0)
					scrollOffset = 0;
				// The child is drawn one screen width + 2 px to the right of this screen.
				offset = getPosX() + scrollOffset + 2;
			}
			childScreen.paintContent(g, offset);
			paintContent(g, scrollOffset);
			if (scrollOffset == 0) {
				childScreen.onVisibilityChanged(false);
				onVisibilityChanged(true);
			}
		}
	}

	/**
	 * Centers lines between the bars. For example, height 320, bar 20 and font 16 fit 16 lines, so
	 * 4 lines start at row 6 (y 96). Lists that overflow start just below the header.
	 */
	public final void paintList(Painter g, Vector vector) {
		g.setClip(0, 0, getPosX(), getPosY());
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getPosX(), getPosY());
		paintHeader(g, 0);
		g.setColor(0);
		int pitch = (getPosY() - 2*Layout.barHeight - 10) / resources.largeFont.getHeight();
		int dif = pitch - vector.size();
		int i = dif / 2;
		int y = i * resources.largeFont.getHeight();
		if (y < Layout.barHeight)
			y = Layout.barHeight + 2;
		for (int i1 = 0; i1 < vector.size(); i1++) {
			resources.largeFont.drawString(g, (String) vector.elementAt(i1), getPosX() / 2, y, Graphics.HCENTER | Graphics.TOP);
			y += resources.largeFont.getHeight();
		}
		paintFooter(g, 0);
	}

	public final void paintAll(Painter graphics, int x) {
		paintHeader(graphics, x);
		paintFooter(graphics, x);
	}

	
	/**
	 * Loads the shadow tile on first use. One extra row and column make sure the edges are
	 * covered.
	 */
	public final void paintBackground(Painter graphics) {
        if(resources.spareImage == null)
            resources.spareImage = UiResources.loadImage("shadow.png");
		graphics.setClip(0, 0, getPosX(), getPosY());
		int collum = getPosX() / resources.spareImage.getWidth() + 1;
		int row = getPosY() / resources.spareImage.getHeight() + 1;
		int x = 0;
		int y = 0;
		for (int i = 0; i < row; i++) {
			x = 0;
			for (int j = 0; j < collum; j++) {
				graphics.drawImage(resources.spareImage, x, y, 0x14);
				x += resources.spareImage.getWidth();
			}
			y += resources.spareImage.getHeight();
		}
	}

	/**
	 * 0x24 is BOTTOM|LEFT. Label corners depend on orientation 0–3, and any other value draws no
	 * labels. The clip is finally shifted by offset.
	 */
	public final void paintFooter(Painter g, int offset) {
		if (!drawHeader)
			return;

		// Soft-key bar (bottom)
		g.setClip(0, 0, getPosX(), getPosY());
		int barNum = getPosX() / resources.progressBar.getWidth();
		int leftOver = getPosX() - (barNum * resources.progressBar.getWidth());
		int i = 0;
		g.setClip(0, getPosY() - Layout.barHeight, getPosX(), Layout.barHeight);
		for (i = 0; i < barNum; i++)
			g.drawImage(resources.progressBar, offset + i * resources.progressBar.getWidth(), getPosY(), 0x24);

		if (leftOver != 0)
			g.drawImage(resources.progressBar, offset + i * resources.progressBar.getWidth(), getPosY(), 0x24);

		g.setColor(0xFFFFFF);
		g.setClip(0, 0, getPosX(), getPosY());
		switch (App.getInstance().orientation) {
		case 0:
			if (leftSoftLabel != null && leftSoftLabel.length() > 0)
				resources.titleFont.drawString(g, leftSoftLabel, offset + 2, getPosY() - 2, Graphics.LEFT | Graphics.BOTTOM);
			if (rightSoftLabel != null && rightSoftLabel.length() > 0)
				resources.titleFont.drawString(g, rightSoftLabel, offset + getPosX() - 3, getPosY() - 2, Graphics.RIGHT | Graphics.BOTTOM);
			break;
		case 1:
			if (leftSoftLabel != null && leftSoftLabel.length() > 0)
				resources.titleFont.drawString(g, leftSoftLabel, offset + getPosX() - 3, getPosY() - 2, Graphics.RIGHT | Graphics.BOTTOM);
			if (rightSoftLabel != null && rightSoftLabel.length() > 0)
				resources.titleFont.drawString(g, rightSoftLabel, offset + getPosX() - 3, 2, Graphics.RIGHT | Graphics.TOP);
			break;
		case 2:
			if (leftSoftLabel != null && leftSoftLabel.length() > 0)
				resources.titleFont.drawString(g, leftSoftLabel, offset + getPosX() - 3, 2, Graphics.RIGHT | Graphics.TOP);
			if (rightSoftLabel != null && rightSoftLabel.length() > 0)
				resources.titleFont.drawString(g, rightSoftLabel, offset + 2, 2, Graphics.LEFT | Graphics.TOP);
			break;
		case 3:
			if (leftSoftLabel != null && leftSoftLabel.length() > 0)
				resources.titleFont.drawString(g, leftSoftLabel, offset + 2, 2, Graphics.LEFT | Graphics.TOP);
			if (rightSoftLabel != null && rightSoftLabel.length() > 0)
				resources.titleFont.drawString(g, rightSoftLabel, offset + 2, getPosY() - 2, Graphics.LEFT | Graphics.BOTTOM);
			break;
		}
		g.setClip(offset, 0, getPosX(), getPosY());
	}

	/**
	 * Orientation 2 at 176 px wide or less draws no title text. Orientations 1 and 3 narrower than
	 * 176 px draw the shortened title at the left, after the left label in orientation 3.
	 */
	public final void paintHeader(Painter g, int x) {
		if (title == null || !drawHeader)
			return;

		int barNum = getPosX() / resources.barImage.getWidth();
		int leftOver = getPosX() - (barNum * resources.barImage.getWidth());
		int i = 0;
		g.setClip(0, 0, getPosX(), Layout.barHeight);
		for (i = 0; i < barNum; i++)
			g.drawImage(resources.barImage, x + i * resources.barImage.getWidth(), 0, 0x14);

		if (leftOver != 0)
			g.drawImage(resources.barImage, x + i * resources.barImage.getWidth(), 0, 0x14);

		g.setColor(0xFFFFFF);
		if(App.getInstance().orientation != 2 || getPosX() > 176){
			if(getPosX() < 176 && (App.getInstance().orientation == 1 || App.getInstance().orientation == 3)){
				if(App.getInstance().orientation == 1)
					resources.titleFont.drawString(g, this.displayTitle, x + 2, 1, Graphics.LEFT | Graphics.TOP);
				else{
					int len = resources.titleFont.stringWidth(leftSoftLabel);
					if(len == 0)
						resources.titleFont.drawString(g, title, x + getPosX() / 2, 1, Graphics.HCENTER | Graphics.TOP);
					else
						resources.titleFont.drawString(g, this.displayTitle, x + resources.titleFont.stringWidth(leftSoftLabel) + 4, 1, Graphics.LEFT | Graphics.TOP);
				}
			}else
				resources.titleFont.drawString(g, title, x + getPosX() / 2, 1, Graphics.HCENTER | Graphics.TOP);
		}
		g.setClip(x, 0, getPosX(), getPosY());
	}

	public final void setSoftLabels(String left, String right) {
		this.leftSoftLabel = left;
		this.rightSoftLabel = right;
	}

	/**
	 * The length budget is the display height minus the width of "Quay lai ", which is the
	 * horizontal extent in orientations 1 and 3 where the shortened title is drawn. The loop stops
	 * once the width reaches the budget, so the last character may overshoot it.
	 */
	public final void setTitle(String t) {
		title = t;
		int startIndex = 0;
		String base = title;
		// Shorten the title with "..." when it does not fit beside the back label
		int len = ((Displayable)App.getInstance().getDisplay()).getHeight() - resources.titleFont.stringWidth("Quay lai ");
		String last;
		if(resources.titleFont.stringWidth(base) > len){
			StringBuffer sb = new StringBuffer();
			len -= resources.titleFont.stringWidth("...");
			int sum = 0;
			while(sum < len && startIndex < base.length()){
				sb.append(base.charAt(startIndex));
				sum += resources.titleFont.charWidth(base.charAt(startIndex ++));
				
			}
			sb.append("...");
			last = sb.toString();
		}else
			last = base;
		this.displayTitle = last;
		
		System.out.println("Settitle: ["+this.title+";"+this.displayTitle+"]");
	}

	public void onVisibilityChanged(boolean showing) {
	}

	/**
	 * Only tabs 0–7 exist. Other indexes do nothing here and give null from getTab.
	 */
	public static void showTab(int i) {
		NewsApp midlet = (NewsApp) App.getInstance();
		if (i >= 0 && i < 8)
			midlet.showScreen(midlet.screens[i]);
	}

	public static Widget getTab(int i) {
		NewsApp midlet = (NewsApp) App.getInstance();
		if (i >= 0 && i < 8)
			return midlet.screens[i];
		else
			return null;
	}

	public void onShow() {
	}

	/**
	 * Starts the slide on the given tab. startOffset 1 or -1 begins one full screen width to the
	 * right or left.
	 */
	public final void pushChild(int index, BaseScreen child, int startOffset) {
		BaseScreen s = (BaseScreen) getTab(index);
		s.childScreen = child;
		s.scrollOffset = startOffset * s.getPosX();
		s.startOffset = s.scrollOffset;
		s.startTime = System.currentTimeMillis();
		startTime = s.startTime;
		this.startOffset = 0;
		App.getInstance().setState(5);
	}

	public final void paintOverlay(Painter g, int n, int n2) {
		g.setClip(0, 0, this.getPosX(), this.getPosY());
		g.setColor(0xFFFFFFFF);
		g.fillRect(0, 0, this.getPosX(), this.getPosY());
	}

	/**
	 * Returns a new Vector holding each wrapped line as a String.
	 */
	public static Vector splitText(String text, Font2 largeFont, Font2 pFont, int n) {
		Vector<String> list2 = new Vector<String>();
		WordWrapper miniWordWrap = new WordWrapper(pFont, largeFont, text, n);
		list2.removeAllElements();
		while (miniWordWrap.hasMoreElements())
			list2.addElement(miniWordWrap.nextElement().toString());
		return list2;
	}

	public void update() {
		scrollSpeed = 5;
	}
}
