package com.pririlio.dakwah.islam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a url over HTTP into a file, each download on a thread of its own, and broadcasts
 * DOWNLOADING once the server has accepted it, then DOWNLOADED, CANCELLED or ERROR. Every
 * broadcast carries the url and the path, ERROR its message too.
 * 
 * The action CANCEL stops the download of its url while it runs, and its partial file is removed.
 * An existing file is always fetched again: AudioCacheService decides beforehand whether to
 * download, so FILEDOWNLOADER_OVERWRITE is not read here.
 */
public class FileDownloader extends Service {

	public static final String ACTION_CANCEL = "com.pririlio.dakwah.islam.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = "com.pririlio.dakwah.islam.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED  = "com.pririlio.dakwah.islam.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED   = "com.pririlio.dakwah.islam.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR       = "com.pririlio.dakwah.islam.FileDownloader.broadcast.ERROR";

	public static final String EXTRA_ERROR_MESSAGE = "com.pririlio.dakwah.islam.extra.ERROR_MESSAGE";

	/**
	 * Urls whose download is to stop. A download clears its url when it starts.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		String url = intent.getStringExtra(AudioCacheService.FILEDOWNLOADER_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(url);
		} else {
			// A new start clears a cancel left over from an earlier download of the same url,
			// which would otherwise stop this one at its first read.
			cancelled.remove(url);
			new Thread(new Runnable() {
				@Override
				public void run() {
					download(intent);
				}
			}).start();
		}
		// The system does not restart the service after a kill, so downloads in flight then end
		// with no broadcast.
		return START_NOT_STICKY;
	}

	/**
	 * Fetches FILEDOWNLOADER_FROM_URI into FILEDOWNLOADER_TO_PATH. Only a complete download
	 * leaves its file.
	 */
	private void download(Intent intent) {
		String url = intent.getStringExtra(AudioCacheService.FILEDOWNLOADER_FROM_URI);
		File file = new File(intent.getStringExtra(AudioCacheService.FILEDOWNLOADER_TO_PATH));
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.FILEDOWNLOADER_UNACCEPTABLE_MIME_TYPES);

		Intent it = new Intent();
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra(AudioCacheService.FILEDOWNLOADER_FROM_URI, url);
		it.putExtra(AudioCacheService.FILEDOWNLOADER_TO_PATH, file.getPath());
		// AUTOPLAY is passed through untouched, false when absent, for the receiver of the result.
		it.putExtra(AudioCacheService.FILEDOWNLOADER_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.FILEDOWNLOADER_AUTOPLAY, false));

		String action;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.FILEDOWNLOADER_ACCEPT_HEADER));
				int code = connection.getResponseCode();
				// A refused request throws before DOWNLOADING is broadcast, so the client hears
				// only ERROR.
				if (code >= 400) {
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}
				String type = connection.getContentType();
				// Only the media type before ';' is compared: "text/html; charset=utf-8" is
				// checked as "text/html". Case must match exactly.
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
					throw new IOException("Unacceptable content type " + type);
				}
				sendBroadcast(new Intent(it).setAction(BROADCAST_DOWNLOADING));

				InputStream in = connection.getInputStream();
				// This truncates any existing file. A parent directory that does not exist makes
				// it throw, ending in ERROR.
				OutputStream out = new FileOutputStream(file);
				try {
					action = BROADCAST_DOWNLOADED;
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						// A cancel is noticed between reads, so up to 8192 bytes more may arrive
						// first. Removing the url consumes the cancel.
						if (cancelled.remove(url)) {
							action = BROADCAST_CANCELLED;
							break;
						}
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			action = BROADCAST_ERROR;
			it.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}

		// Cancelled and failed downloads both remove the file, so a partial file never stays.
		if (!BROADCAST_DOWNLOADED.equals(action)) {
			file.delete();
		}
		// Each download ends with exactly one of DOWNLOADED, CANCELLED or ERROR.
		sendBroadcast(it.setAction(action));
	}
}
