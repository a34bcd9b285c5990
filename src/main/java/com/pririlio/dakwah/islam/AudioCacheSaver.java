package com.pririlio.dakwah.islam;

import android.app.IntentService;
import android.content.Intent;

import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap it is given, every item with its url, path, status, downloaded flag
 * and progress, to the app's own file of the name FILENAME, off the main thread. It broadcasts
 * SAVED, or ERROR when the write fails, each with FILENAME.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

	public static final String BROADCAST_SAVED = "com.pririlio.dakwah.islam.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.pririlio.dakwah.islam.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra("com.pririlio.dakwah.islam.extra.AUDIO_CACHE");

		Intent it = new Intent(BROADCAST_SAVED);
		try {
			// MODE_PRIVATE replaces any file of that name. A directory already at the name fails
			// here and comes back as ERROR.
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE));
			try {
				// Only the items are written, so the loader reads back a LinkedHashMap. A missing
				// cache extra throws here and is broadcast as ERROR.
				out.writeObject(cache.items);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			it.setAction(BROADCAST_ERROR);
			it.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, e.toString());
		}
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra(AudioCacheService.FILENAME, filename);
		sendBroadcast(it);
	}
}
