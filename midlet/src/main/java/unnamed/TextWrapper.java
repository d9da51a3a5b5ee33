package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the lines of a string of text, breaking it into pieces whose
 * printed width is less than or equal to the given width. A line starting
 * with '$' is measured with the bold metrics until the next line break.
 *
 */
public final class TextWrapper implements Enumeration {
	/** Metrics context. */
	private TextMetrics normalMetrics;

	private TextMetrics boldMetrics;

	/** The text string to enumerate. */
	private String text;

	/** Maximum allowed pixel width. */
	private int maxWidth;

	/** Invariant text string length. */
	private int length;

	/** Current enumeration offset. */
	private int position = 0;
	private int lineStart = 0;

	private boolean bold = false;

	/**
	 * Constructs a text wrapping enumerator from the given source info.
	 *
	 * @param normMetrics font metrics for normal text.
	 * @param boldMetrics font metrics for bold text.
	 * @param text source string to wrap.
	 * @param width maximum pixel width for each substring.
	 */
	public TextWrapper(final TextMetrics normMetrics, final TextMetrics boldMetrics, final String text,
		final int width) {
	    this.normalMetrics = normMetrics;
		this.boldMetrics = boldMetrics;
	    this.text = text;
		maxWidth = width;
		length = text.length();
	}

	/**
	 * Empty text yields no lines.
	 */
	public boolean hasMoreElements() {
		return position < length;
	}

	public Object nextElement() {
		try {
			int i = position;
			int breakPos = -1;

			int sourceWidth = 0;

			// A '$' at the start of a line turns on bold, even right after a bold line, and inBoldLine
			// keeps it on for the wrapped pieces that follow.
			if ('$' == text.charAt(i)) {
				bold = true;
				inBoldLine = true;
			}

			// Bold ends only when the previous piece stopped at a line break.
			if (!inBoldLine) {
				bold = false;
			}

			// Widths are summed while they fit maxWidth, remembering the last space; '\n' or '\r'
			// ends the line at once.
			if (bold) {
				for (; (i < length) && (sourceWidth += boldMetrics.charWidth(text.charAt(i))) <= maxWidth; i++) {

					if (text.charAt(i) == ' ') {
						breakPos = i;
					} else if ((text.charAt(i) == '\n') || (text.charAt(i) == '\r')) {
						inBoldLine = false;
						breakPos = i;
						break;
					}
				}
			} else {

				for (; (i < length) && (sourceWidth += normalMetrics.charWidth(text.charAt(i))) <= maxWidth; i++) {

					if (text.charAt(i) == ' ') {
						breakPos = i;
					} else if ((text.charAt(i) == '\n') || (text.charAt(i) == '\r')) {
						inBoldLine = false;
						breakPos = i;
						break;
					}
				}

			}
			// Example: if "aaa bbb ccc" overflows inside "ccc", the piece is "aaa bbb " and the
			// next one starts at "ccc"; with no space or break found it is cut at the overflow
			// point.
			if (i == length) {
				position = i;
			} else {

				if (breakPos != -1) {
					position = breakPos + 1;
				} else if (breakPos <= position) {
					position = i;
				} else {
					position = breakPos;
				}
			}
			final int end = position;
			final int start = lineStart;
			// Pieces are contiguous: each starts where the previous one ended.
			lineStart = end;

			String substring = text.substring(start, end);
			// Bold continuation pieces get a leading '$' so each piece alone shows it is bold.
			if (bold && (substring.charAt(0) != '$')) {
				substring = "$" + substring;

			}
			if ((substring.charAt(substring.length() - 1) == '\n') || (substring.charAt(substring.length() - 1) == '\r')) {
				return substring;
			}

			return substring;
		} catch (IndexOutOfBoundsException ioobe) {
			// Index errors are reported as NoSuchElementException, as Enumeration expects.
			throw new NoSuchElementException(ioobe.getMessage());
		} catch (Exception e) {
			throw new NoSuchElementException(e.getMessage());
		}
	}

    private boolean inBoldLine = false;

}
