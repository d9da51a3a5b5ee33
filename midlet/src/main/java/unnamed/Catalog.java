package unnamed;

import java.util.Vector;

/**
 * Collection of ordered articles.
 */
public final class Catalog {
    /** ID. */
	private int catalogId;

    /** Text. */
	private String catalogName;

	/** Flags whether this catalog is for premium subscribers. */
	private boolean premium = false;

    /** Number of articles in the catalog. */
	private int newsCount;

	/** News item buffer. */
	private Vector newsList = null;

	/**
	 * Load timestamp, 0 until set.
	 */
	public long lastLoaded = 0;

	/**
	 * Constructs a catalog instance.
	 *
	 * @param id catalog id.
	 * @param title name of the catalog.
	 * @param premium whether the catalog is for premium subscribers.
	 */
	public Catalog(final int id, final String title, final boolean premium) {
		this.catalogId = id;
		this.catalogName = title;
		this.premium = premium;
	}

	public void loadNews(final byte[] newsSrc) {
		// Replaces any earlier list; a parse error gives a shorter or empty list, not an
		// exception.
		CatalogStore.getInstance();
		newsList = CatalogStore.parseNews(newsSrc);
		// newsCount is fixed here and not updated if the list is later released.
		newsCount = newsList.size();

		System.gc();
	}

	public int getCatalogId() {
		return catalogId;
	}


	public String getCatalogName() {
		return catalogName;
	}

	public int getNewsCount() {
		return newsCount;
	}

	public boolean hasNews() {
		if (newsList != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Below 70 KB (71,680 bytes) free after a collection, the news list is dropped: hasNews turns
	 * false and getNews returns null.
	 */
	public void releaseNewsIfLowMemory() {
		 Runtime.getRuntime().gc();
	     final long memory = Runtime.getRuntime().freeMemory();

	     if (memory < 70 * 1024) {
	    	newsList = null;
    		Runtime.getRuntime().gc();
	     }
	}

	/**
	 * Null before loadNews and after a low-memory release.
	 */
	public Vector getNews() {
		return newsList;
	}

	public boolean isPremium() {
		return premium;
	}
}
