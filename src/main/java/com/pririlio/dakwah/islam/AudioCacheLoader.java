package com.pririlio.dakwah.islam;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.ObjectInputStream;
import java.util.LinkedHashMap;

/**
 * Reads the file that AudioCacheSaver wrote under FILENAME back into an AudioCacheMap, off the main
 * thread, and broadcasts LOADED with FILENAME and the map under AUDIO_CACHE. A name with no file
 * yet loads as an empty map; a file that cannot be read broadcasts ERROR with FILENAME.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

	public static final String BROADCAST_LOADED = "com.pririlio.dakwah.islam.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_ERROR  = "com.pririlio.dakwah.islam.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.FILENAME);

		Intent it = new Intent(BROADCAST_LOADED);
		try {
			AudioCacheMap cache = new AudioCacheMap();
			// getFileStreamPath resolves the name in the app's own files directory, where
			// openFileInput reads. A missing file keeps the empty map instead of failing.
			File file = getFileStreamPath(filename);
			if (file.exists()) {
				ObjectInputStream in = new ObjectInputStream(openFileInput(filename));
				try {
					// A file that is not a serialized stream fails on opening; one of another type
					// fails on this cast. Both end up as ERROR.
					cache = new AudioCacheMap((LinkedHashMap<String, CacheItem>) in.readObject());
				} finally {
					in.close();
				}
			}
			it.putExtra("com.pririlio.dakwah.islam.extra.AUDIO_CACHE", cache);
		} catch (Exception e) {
			it.setAction(BROADCAST_ERROR);
			it.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, e.toString());
		}
		it.addCategory(Intent.CATEGORY_DEFAULT);
		// Both replies carry FILENAME, so a receiver can tell which load answered.
		it.putExtra(AudioCacheService.FILENAME, filename);
		sendBroadcast(it);
	}
}
