package com.talsavel.framework;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.TextMetrics;
import unnamed.TextWrapper;

/**
 * Hiển thị text trên nhiều dòng. Dòng bắt đầu bằng "$" được vẽ bằng accentRenderer.
 */
public final class WrappedTextView extends ListView {

    /**
     * Only the HCENTER bit changes layout here: paint then shifts x by half the width so
     * drawTextAligned anchors each line at its centre.
     */
    private int alignment = Graphics.HCENTER | Graphics.TOP;

    public WrappedTextView(TextMetrics textRenderer, TextMetrics accentRenderer, int left, int top, int width, int height) {
        this.textRenderer = textRenderer;
        this.accentRenderer = accentRenderer;
        // vị trí ngang luôn là 0, tham số left không dùng
        setBounds(0, top, width, height);

    }

    public final void paint(Painter g, int dx) {
        paintBackground(g, dx, 0xffffff);

        int count = items .size();

        // Starts 4 px left of the text inset. This matches setText, which wraps to width -
        // textInset - 4.
        int lineX = originX + dx + textInset - 4;

        if ((alignment & Graphics.HCENTER) > 0) {
            lineX += (width / 2);
        }

        int lineY = originY + padding;

        g.setColor(0x00000000);

        for (int i = topIndex; i < count; i++) {
            // loop cho toan bo list items
            String line = (String)items.elementAt(i);

            // A leading "$" is a marker only: it is stripped and the rest is drawn with
            // accentRenderer.
            if (line.startsWith("$")) {
                accentRenderer.drawTextAligned(g, line.substring(1), lineX, lineY, alignment);
            } else {
                textRenderer.drawTextAligned(g, line, lineX, lineY, alignment);
            }            
            lineY += rowHeight;

            // Checked after drawing, so the row that crosses the bottom is still drawn. The clip
            // set by paintBackground cuts it off.
            if (lineY > originY + this.height) {
                break;
            }
        }

        // The scroll bar only appears when there are more lines than fit in one view.
        if (visibleCount < items.size()) {
            paintScrollBar(g, dx);
        }
    }

    public final void setText(String text) {
        Vector texts = new Vector();
        // The wrap width leaves room for the inset and the 4 px scroll bar strip.
        TextWrapper lineWrapper = new TextWrapper(textRenderer, accentRenderer, text, width - 
            (textInset) - 4);

        while (lineWrapper.hasMoreElements()) {
            String line = lineWrapper.nextElement().toString();

            // A trailing "\n" is dropped so it is never passed to drawText.
            if ((line != null) && line.endsWith("\n")) {
                line = line.substring(0, line.length() - 1);
            }                        
            texts.addElement(line);
        }
        items = texts;
        // New text always starts scrolled to the first line.
        topIndex = 0;
    }

    /**
     * Xử lý phím cuộn text
     * @param keyCode int
     */
    public final boolean handleKey(int keyCode) {
        // Khong co du item de scroll, thoat
        if (visibleCount >= items.size()) {
            // If every line already fits, nothing can scroll.
            return false;
        }

        switch (keyCode) {
        case -2:
            topIndex++;

            break;
        case -1:
            topIndex--;

            break;
        default:
            break;
        }

        // khong cho scroll vuot qua item dau va cuoi cuon
        if (topIndex < 0) {
            topIndex = 0;
        }
        // Keeps the last page full. For example, 10 lines with visibleCount 4 allow topIndex 0 to
        // 6.
        if ((topIndex + visibleCount) > items.size()) {
            topIndex = items.size() - visibleCount;
        }
        return false;
    }


}
