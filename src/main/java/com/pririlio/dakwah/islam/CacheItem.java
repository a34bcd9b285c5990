package com.pririlio.dakwah.islam;

import java.io.Serializable;

/**
 * One audio of the cache: where it comes from, where it is saved and how far it has got.
 */
public class CacheItem implements Serializable {

	/**
	 * Saved caches are read back by Java serialization. Changing this id makes files saved earlier
	 * fail to load, with ERROR.
	 */
	private static final long serialVersionUID = 1L;

	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

	public final String url;
	/**
	 * Starts as "" rather than null, so building a File from the path of a new item does not
	 * throw.
	 */
	public String filePath = "";
	public Status status = Status.NONE;
	public boolean downloaded;
	public int progress;
	public int maxProgress;

	public CacheItem(String url) {
		this.url = url;
	}

	/**
	 * @return an item of no url, for a url the cache does not hold
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
