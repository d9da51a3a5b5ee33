/*
 * Mutable holder for one news entry; toString returns only its title, which may be null.
 */
package unnamed;

public final class NewsItem {
	public String newsId;
	public String title;
	public String description;
	public int imageCount = 0;
	public String date;
	
	public final String toString() {
		return title;
	}
}
