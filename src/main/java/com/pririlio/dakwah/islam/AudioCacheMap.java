package com.pririlio.dakwah.islam;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The cache kept in memory, one CacheItem per url. A setter on a url the map does not hold adds
 * its item. It travels between the services as a Parcelable.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

	/**
	 * The shared empty cache, which AudioCacheService replaces with a map of its own.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * The items by url, in the order they were added. AudioCacheSaver writes them as they are.
	 */
	final LinkedHashMap<String, CacheItem> items;
	/**
	 * One listener at a time; setListener replaces it, and null silences it.
	 */
	private AudioCache.Listener listener;

	public AudioCacheMap() {
		this(new LinkedHashMap<String, CacheItem>());
	}

	/**
	 * The map given is kept as it is, not copied. The loader and CREATOR pass in the map they
	 * deserialized.
	 */
	AudioCacheMap(LinkedHashMap<String, CacheItem> items) {
		this.items = items;
	}

	/**
	 * @return the item of the url, added first if the map does not hold it
	 */
	private CacheItem obtain(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem(url);
			items.put(url, item);
		}
		return item;
	}

	@Override
	public void setStatus(String url, CacheItem.Status status) {
		// Only setStatus, and setProgress through it, reach the listener. The other setters change
		// the item silently.
		obtain(url).status = status;
		if (listener != null)
			listener.onStatusChanged(url, status);
	}

	@Override
	public void setProgress(String url, int progress, CacheItem.Status status) {
		obtain(url).progress = progress;
		setStatus(url, status);
	}

	@Override
	public void setMaxProgress(String url, int max_progress) {
		obtain(url).maxProgress = max_progress;
	}

	@Override
	public void setFilePath(String url, String file_path) {
		obtain(url).filePath = file_path;
	}

	@Override
	public void setDownloaded(String url, boolean loaded) {
		obtain(url).downloaded = loaded;
	}

	@Override
	public String getFilePath(String url) {
		// Getters never add an item. An unknown url gets the empty item, so its path is "" and
		// getFileName gives "".
		return getItem(url).filePath;
	}

	@Override
	public String getFileName(String url) {
		return new File(getFilePath(url)).getName();
	}

	@Override
	public boolean isDownloaded(String url) {
		return getItem(url).downloaded;
	}

	@Override
	public CacheItem.Status getStatus(String url) {
		return getItem(url).status;
	}

	@Override
	public boolean contains(String url) {
		return items.containsKey(url);
	}

	/**
	 * The url's hash keeps apart urls that end in the same file name.
	 */
	@Override
	public String createFilePath(String url) {
		String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
		return new File(getCacheDirectory(), name).getPath();
	}

	@Override
	public String getCacheDirectory() {
		// This is on shared external storage, which StorageUtil checks is mounted. The directory
		// is not created here.
		return new File(Environment.getExternalStorageDirectory(), "com.pririlio.dakwah.islam/audio").getPath();
	}

	@Override
	public CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public void setListener(AudioCache.Listener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the items travel. A map read back from a parcel has no listener.
		dest.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel source) {
			return new AudioCacheMap((LinkedHashMap<String, CacheItem>) source.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
