package com.pririlio.dakwah.islam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric, for the start and the tests; it is not part of the app.
 * Android starts the service that an intent names and delivers broadcasts by itself; Robolectric
 * only records the intent and delivers broadcasts while the main looper idles, so this does both.
 */
class Host {

	/**
	 * Robolectric's application for the current test; a new one comes with each test.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast of AudioCacheService, and the saver's replies, in the order they came.
	 */
	final List<Intent> received = new ArrayList<Intent>();
	/**
	 * One instance of each service, as Android keeps a started service.
	 */
	private final Map<String, Service> services = new HashMap<String, Service>();
	private int startId;

	Host() {
		// Storage is mounted, as on a device
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { AudioCacheService.SERVICE_BROADCAST_DOWNLOADING,
				AudioCacheService.SERVICE_BROADCAST_DOWNLOADED, AudioCacheService.SERVICE_BROADCAST_ALREADY_IN_CACHE,
				AudioCacheService.SERVICE_BROADCAST_STATUS_CHANGE, AudioCacheService.SERVICE_BROADCAST_ERROR,
				AudioCacheService.SERVICE_BROADCAST_DELETED, AudioCacheService.SERVICE_BROADCAST_CANCELLED,
				AudioCacheService.SERVICE_BROADCAST_SAVED, AudioCacheService.SERVICE_BROADCAST_LOADED,
				AudioCacheSaver.BROADCAST_SAVED, AudioCacheSaver.BROADCAST_ERROR }) {
			filter.addAction(action);
		}
		// The senders add CATEGORY_DEFAULT, and a filter only matches an intent whose categories
		// it lists all of.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Called on the main looper, so it only runs while await idles it.
				received.add(intent);
			}
		}, filter);
	}

	/**
	 * Creates a new AudioCacheService, which from now on takes the intents sent to it.
	 */
	AudioCacheService start() {
		// create() runs onCreate. The new instance replaces the old in the map; the old one is not
		// destroyed.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		services.put(AudioCacheService.class.getName(), service);
		return service;
	}

	/**
	 * Hands the intent to the service it names, creating that service the first time.
	 */
	private void send(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		Service service = services.get(name);
		if (service == null) {
			// The other services, such as FileDownloader, the loader and the saver, are made on
			// their first intent and then kept.
			service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
			services.put(name, service);
		}
		// onStartCommand is called directly, with start ids rising as on Android; its return value
		// is ignored.
		service.onStartCommand(intent, 0, ++startId);
	}

	/**
	 * Runs the host until a broadcast of one of the actions comes, or the wait has passed.
	 * @return that broadcast, or null
	 */
	Intent await(long millis, String... actions) throws Exception {
		List<String> wanted = Arrays.asList(actions);
		// Only broadcasts arriving after this call count; earlier ones are never returned.
		int from = received.size();
		long end = System.currentTimeMillis() + millis;
		// Runs at least once, so a wait of 0 still delivers everything pending.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// Services started while handling an intent, such as FileDownloader, are picked up in
			// the same pass.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
				send(started);
			}
			for (int i = from; i < received.size(); i++) {
				if (wanted.contains(received.get(i).getAction()))
					return received.get(i);
			}
			// The pause lets download threads and IntentService workers get on before the next
			// pass.
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		return null;
	}
}
