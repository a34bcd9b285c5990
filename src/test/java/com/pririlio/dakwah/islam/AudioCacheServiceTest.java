/*
 * Exercises AudioCacheService end to end under Robolectric. An HTTP server on a free loopback port
 * serves fixed bytes, Host hands started intents to the services and records their broadcasts, and
 * each test drives the service by intents or direct calls and then waits in Host.await for the
 * broadcast that ends the step. setUp builds a new server, Host and service for every test, so the
 * request counter and the received broadcasts start empty each time.
 */
package com.pririlio.dakwah.islam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads, cancels, deletes, saves and loads of AudioCacheService, run through the Host against a server on the
 * loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Ten seconds, the bound on each wait; a step that never answers makes await return null
	 * rather than hang.
	 */
	private static final long WAIT = 10000;
	/**
	 * The body of every served file. The download test compares the saved file with these bytes,
	 * and the corrupt cache file is written from them because they are not a serialized map.
	 */
	private static final byte[] AUDIO = "ID3 not quite an mp3, but the served bytes".getBytes();

	/**
	 * Counts every request the server handles, 404s included, so a test can tell whether a
	 * download reached the network.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;
	private String url;
	private Host host;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// /a.mp3 is audio, /page.html is html, /slow.mp3 comes in pieces, anything else is 404
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				requests.incrementAndGet();
				// The type is set before the path check, so a 404 carries it too. Only .mp3 paths
				// are audio, which makes page.html the case the tests expect to be rejected for
				// its type.
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
				if (!path.equals("/a.mp3") && !path.equals("/page.html") && !path.equals("/slow.mp3")) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					// A length of 0 makes the JDK server send a chunked body, so it can be written
					// in pieces without a known size; -1 above means no body at all.
					exchange.sendResponseHeaders(200, 0);
					OutputStream body = exchange.getResponseBody();
					// slow.mp3 writes the bytes 100 times with a 50 ms pause after each, about
					// five seconds in all, long enough for a cancel to arrive while it is still
					// being read.
					for (int i = 0; i < (path.equals("/slow.mp3") ? 100 : 1); i++) {
						body.write(AUDIO);
						body.flush();
						if (path.equals("/slow.mp3"))
							try { Thread.sleep(50); } catch (InterruptedException e) { break; }
					}
				}
				exchange.close();
			}
		});
		server.start();
		// The audio url; other tests build their urls from it by replacing the file name.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
		// Host comes first so its receiver is registered before the service can broadcast.
		host = new Host();
		service = host.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Host hands a started intent to the service only inside await, so every send must be followed
	 * by an await.
	 */
	private void send(String action, String key, String value) {
		host.app.startService(new Intent(action).setClass(host.app, AudioCacheService.class).putExtra(key, value));
	}

	/**
	 * Requires that the service accepts the download, then waits for success or error, so a
	 * failing url still returns its error broadcast instead of null.
	 */
	private Intent download(String url, boolean overwrite) throws Exception {
		assertTrue(service.download(url, overwrite, true));
		return host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_DOWNLOADED, AudioCacheService.SERVICE_BROADCAST_ERROR);
	}

	@Test
	public void startAndBindHandTheServiceToItsClient() throws Exception {
		send(AudioCacheService.ACTION_START, AudioCacheService.FILENAME, "");
		// A zero wait still runs the loop once, delivering the START intent without waiting for an
		// answer.
		host.await(0);
		@SuppressWarnings("unchecked")
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		assertSame(service, bound);

		final List<String> heard = new ArrayList<String>();
		bound.setListener(new AudioCache.Listener() {
			@Override
			public void onStatusChanged(String itemUrl, CacheItem.Status status) {
				heard.add(itemUrl + " " + status);
			}
		});
		// Of these three setters only setProgress carries a status, so the listener hears exactly
		// one event.
		bound.setProgress(url, 5, CacheItem.Status.DOWNLOADING);
		bound.setMaxProgress(url, 10);
		String path = bound.createFilePath(url);
		bound.setFilePath(url, path);

		assertEquals(Arrays.asList(url + " DOWNLOADING"), heard);
		assertEquals(5, bound.getItem(url).progress);
		assertEquals(10, bound.getItem(url).maxProgress);
		assertEquals(CacheItem.Status.DOWNLOADING, bound.getStatus(url));
		assertTrue(bound.contains(url));
		assertFalse(bound.isDownloaded(url));
		// The created path lies directly in the cache directory, so joining the directory and the
		// file name gives it back.
		assertEquals(new File(bound.getCacheDirectory(), bound.getFileName(url)).getPath(), bound.getFilePath(url));
		// The status change is also broadcast, with the status as its name.
		assertEquals("DOWNLOADING", host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_STATUS_CHANGE)
				.getStringExtra(AudioCacheService.AUDIOCACHE_STATUS));
	}

	@Test
	public void downloadSavesTheServedBytes() throws Exception {
		send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.AUDIOCACHE_FROM_URI, url);
		Intent done = host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_DOWNLOADED);

		assertEquals(url, done.getStringExtra(AudioCacheService.AUDIOCACHE_FROM_URI));
		assertEquals(service.getFilePath(url), done.getStringExtra(AudioCacheService.AUDIOCACHE_TO_PATH));
		assertTrue(service.isDownloaded(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
		// Collects the status broadcasts in order: QUEUED when accepted, DOWNLOADING once the
		// server answers, DOWNLOADED at the end.
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : host.received) {
			if (AudioCacheService.SERVICE_BROADCAST_STATUS_CHANGE.equals(intent.getAction()))
				statuses.add(intent.getStringExtra(AudioCacheService.AUDIOCACHE_STATUS));
		}
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);

		// Another app, which lacks the broadcast permission, can't change the entry
		PackageInfo other = new PackageInfo();
		other.packageName = "org.example.other";
		Shadows.shadowOf(host.app.getPackageManager()).installPackage(other);
		host.app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(FileDownloader.BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.FILEDOWNLOADER_FROM_URI, url));
		// Runs the looper so the foreign broadcast would be delivered if it were accepted; the
		// status must stay DOWNLOADED.
		host.await(0);
		assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(url));
	}

	@Test
	public void cachedUrlIsFetchedAgainOnlyWithOverwrite() throws Exception {
		download(url, false);
		// Without overwrite a cached url answers ALREADY_IN_CACHE and becomes READY with no new
		// request, so the counter stays at 1; with overwrite it is fetched again and the count
		// reaches 2.
		assertTrue(service.download(url, false, false));
		assertNotNull(host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_ALREADY_IN_CACHE));
		assertEquals(CacheItem.Status.READY, service.getStatus(url));
		assertEquals(1, requests.get());

		assertEquals(AudioCacheService.SERVICE_BROADCAST_DOWNLOADED, download(url, true).getAction());
		assertEquals(2, requests.get());
	}

	@Test
	public void downloadErrorsAreBroadcastWithTheirMessage() throws Exception {
		String page = url.replace("a.mp3", "page.html");
		// The error message comes under AUDIOCACHE_FILE; for the page it names the text/html type,
		// and no partial file may remain.
		assertTrue(download(page, false).getStringExtra(AudioCacheService.AUDIOCACHE_FILE).contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getStatus(page));
		assertFalse(new File(service.getFilePath(page)).exists());

		String missing = url.replace("a.mp3", "missing.mp3");
		// The missing file gets a 404, whose code appears in the message.
		assertTrue(download(missing, false).getStringExtra(AudioCacheService.AUDIOCACHE_FILE).contains("404"));
		assertEquals(CacheItem.Status.ERROR, service.getStatus(missing));

		// download returns false for an empty url, and for any url while storage is unmounted.
		assertFalse(service.download("", false, false));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(service.download(url, false, false));
	}

	@Test
	public void cancelStopsTheDownloadInFlight() throws Exception {
		String slow = url.replace("a.mp3", "slow.mp3");
		service.download(slow, false, false);
		// Cancelling only after DOWNLOADING means the transfer has begun; the loop below waits on
		// status broadcasts until the status leaves DOWNLOADING or a wait returns null.
		assertNotNull(host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_DOWNLOADING));
		service.cancelDownload(slow);
		while (service.getStatus(slow) == CacheItem.Status.DOWNLOADING
				&& host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_STATUS_CHANGE) != null) {
		}
		assertEquals(CacheItem.Status.CANCELLED, service.getStatus(slow));
		// The partial file must be gone.
		assertFalse(new File(service.getFilePath(slow)).exists());
	}

	@Test
	public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
		download(url, false);
		File file = new File(service.getFilePath(url));
		send(AudioCacheService.ACTION_DELETE, AudioCacheService.AUDIOCACHE_FROM_URI, url);
		// Deleting broadcasts DELETED with the url, clears the downloaded flag and sets the status
		// to READY.
		assertEquals(url, host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_DELETED)
				.getStringExtra(AudioCacheService.AUDIOCACHE_FROM_URI));
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(url));
		assertEquals(CacheItem.Status.READY, service.getStatus(url));

		// A folder that holds a file cannot be deleted
		File folder = new File(service.getCacheDirectory(), "folder");
		new File(folder, "inside").mkdirs();
		// A folder holding a file cannot be deleted, so the request is still accepted but its
		// failure arrives as ERROR with the unable_to_delete_file text holding the path.
		service.setFilePath(url, folder.getPath());
		service.setDownloaded(url, true);
		assertTrue(service.deleteDownload(url));
		assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
				host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void savedCacheLoadsInANewService() throws Exception {
		// The values are set directly, with no download, then saved under saved.dat in the app's
		// private files.
		service.setFilePath(url, "/audio/a.mp3");
		service.setDownloaded(url, true);
		service.setProgress(url, 7, CacheItem.Status.DOWNLOADED);
		send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.FILENAME, "saved.dat");
		assertNotNull(host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_SAVED));

		// The new instance replaces the first in Host, so the load goes to a service whose cache
		// starts empty; every field must come back.
		AudioCacheService next = host.start();
		send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.FILENAME, "saved.dat");
		assertNotNull(host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_LOADED));
		CacheItem item = next.getItem(url);
		assertEquals("/audio/a.mp3", item.filePath);
		assertTrue(item.downloaded);
		assertEquals(7, item.progress);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
	}

	@Test
	public void cacheFilesThatCannotBeWrittenOrReadGiveErrors() throws Exception {
		// A directory under the file's name makes the write fail, so saving broadcasts ERROR.
		host.app.getFileStreamPath("folder.dat").mkdirs();
		send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.FILENAME, "folder.dat");
		assertNotNull(host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_ERROR));

		// Bytes that are not a serialized map make the read fail.
		Files.write(host.app.getFileStreamPath("corrupt.dat").toPath(), AUDIO);
		send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.FILENAME, "corrupt.dat");
		assertNotNull(host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_ERROR));

		service.setStatus(url, CacheItem.Status.READY);
		// A name with no file loads as an empty map that replaces the current one, so the url set
		// before is gone.
		send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.FILENAME, "new.dat");
		assertNotNull(host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_LOADED));
		assertFalse(service.contains(url));
	}

	@Test
	public void requestCacheSavesTheLoadedFileThenLoadsTheOther() throws Exception {
		service.requestCache("one.dat");
		assertNotNull(host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_LOADED));
		service.setStatus(url, CacheItem.Status.READY);

		// Asking for a second name first saves the loaded cache under its own name, then loads the
		// other, which is empty here.
		service.requestCache("two.dat");
		assertEquals("one.dat", host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_SAVED)
				.getStringExtra(AudioCacheService.FILENAME));
		assertEquals("two.dat", host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_LOADED)
				.getStringExtra(AudioCacheService.FILENAME));
		assertFalse(service.contains(url));
		assertTrue(host.app.getFileStreamPath("one.dat").exists());
	}

	@Test
	public void stopSavesUnderTheLoadedName() throws Exception {
		service.requestCache("stop.dat");
		assertNotNull(host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_LOADED));
		service.setStatus(url, CacheItem.Status.READY);
		// Stopping saves under the name last loaded; the saver's own broadcast is awaited, and a
		// new service requesting that name gets the status back.
		service.onDestroy();
		assertNotNull(host.await(WAIT, AudioCacheSaver.BROADCAST_SAVED));

		AudioCacheService next = host.start();
		next.requestCache("stop.dat");
		assertNotNull(host.await(WAIT, AudioCacheService.SERVICE_BROADCAST_LOADED));
		assertEquals(CacheItem.Status.READY, next.getStatus(url));
	}
}
