package com.pririlio.dakwah.islam;

/**
 * A cache of downloaded audios, one item per url.
 */
public interface AudioCache {

	/**
	 * Told of each status set on an item of the cache, with the url of the item.
	 */
	public interface Listener {
		void onStatusChanged(String url, CacheItem.Status status);
	}

	/**
	 * The new status is kept even when it equals the old one, and the listener is told either way.
	 */
	void setStatus(String url, CacheItem.Status status);

	/**
	 * Sets the progress before the status, so a listener told of the status already sees the new
	 * progress.
	 */
	void setProgress(String url, int progress, CacheItem.Status status);

	void setMaxProgress(String url, int max_progress);

	void setFilePath(String url, String file_path);

	void setDownloaded(String url, boolean loaded);

	String getFilePath(String url);

	String getFileName(String url);

	boolean isDownloaded(String url);

	CacheItem.Status getStatus(String url);

	boolean contains(String url);

	/**
	 * @return a path inside getCacheDirectory() for the download of the url
	 */
	String createFilePath(String url);

	String getCacheDirectory();

	/**
	 * For a url the cache does not hold, this gives a fresh item of no url rather than null.
	 */
	CacheItem getItem(String url);

	void setListener(AudioCache.Listener listener);
}
