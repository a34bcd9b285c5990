package com.pririlio.dakwah.islam;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start: runs AudioCacheService under Robolectric, which plays the host (see Host); it is
 * not part of the app. The system property "start" lists the steps, in order:
 * START, DOWNLOAD=url, OVERWRITE=url (a download with overwrite), DELETE=url, SAVE_CACHE=name
 * and LOAD_CACHE=name. Each step is started as an intent, and every broadcast that comes back
 * is printed; then the status and path of each url, the files of the cache directory, and the
 * save that stopping the service makes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {

	/**
	 * The broadcasts that end a step. Progress broadcasts are printed too but not awaited.
	 */
	private static final String[] ANSWERS = { AudioCacheService.SERVICE_BROADCAST_DOWNLOADED,
			AudioCacheService.SERVICE_BROADCAST_ALREADY_IN_CACHE, AudioCacheService.SERVICE_BROADCAST_ERROR,
			AudioCacheService.SERVICE_BROADCAST_DELETED, AudioCacheService.SERVICE_BROADCAST_SAVED,
			AudioCacheService.SERVICE_BROADCAST_LOADED };

	@Test
	public void start() throws Exception {
		Host host = new Host();
		AudioCacheService service = host.start();
		Set<String> urls = new LinkedHashSet<String>();
		int printed = 0;
		// The steps are separated by whitespace; with no property set, only START runs.
		for (String step : System.getProperty("start", "START").trim().split("\\s+")) {
			String[] word = step.split("=", 2);
			String value = (word.length > 1) ? word[1] : "";
			boolean overwrite = word[0].equals("OVERWRITE");
			// The value goes in both as the url and as the file name
			Intent intent = new Intent("com.pririlio.dakwah.islam.AudioCache.action." + (overwrite ? "DOWNLOAD" : word[0]));
			intent.setClass(host.app, AudioCacheService.class);
			intent.putExtra(AudioCacheService.AUDIOCACHE_FROM_URI, value);
			intent.putExtra(AudioCacheService.AUDIOCACHE_OVERWRITE, overwrite);
			intent.putExtra(AudioCacheService.FILENAME, value);
			if (overwrite || word[0].equals("DOWNLOAD") || word[0].equals("DELETE"))
				urls.add(value);

			System.out.println("> " + step);
			host.app.startService(intent);
			// START sends no answer, so a wait of 0 just delivers it.
			host.await(word[0].equals("START") ? 0 : 10000, ANSWERS);
			printed = print(host, printed);
		}

		for (String url : urls) {
			System.out.println(url + ": " + service.getStatus(url) + ", downloaded " + service.isDownloaded(url)
					+ ", " + service.getFilePath(url));
		}
		File[] files = new File(service.getCacheDirectory()).listFiles();
		// listFiles gives null when the directory does not exist yet.
		for (File file : (files != null) ? files : new File[0]) {
			System.out.println("file " + file + " (" + file.length() + " bytes)");
		}

		System.out.println("> stop");
		service.onDestroy();
		host.await(5000, AudioCacheSaver.BROADCAST_SAVED, AudioCacheSaver.BROADCAST_ERROR);
		print(host, printed);
	}

	/**
	 * Prints the broadcasts received from the index on, each with its extras.
	 * @return the index after the last one printed
	 */
	private static int print(Host host, int from) {
		for (; from < host.received.size(); from++) {
			Intent intent = host.received.get(from);
			StringBuilder line = new StringBuilder(intent.getAction());
			Bundle extras = intent.getExtras();
			for (String key : (extras != null) ? extras.keySet() : new LinkedHashSet<String>()) {
				// A key is shortened after its last '.':
				// "com.pririlio.dakwah.islam.extra.ERROR_MESSAGE" prints as ERROR_MESSAGE.
				line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
			}
			System.out.println(line);
		}
		return from;
	}
}
