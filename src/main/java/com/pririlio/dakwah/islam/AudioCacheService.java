/*
 * Runs as an Android service that holds the audio download cache, starts FileDownloader jobs for
 * URLs, and saves or restores the whole cache through the AudioCacheSaver and AudioCacheLoader
 * services. Each of those workers replies by broadcast. Three inner receivers, registered in
 * onCreate under BROADCAST_PERMISSION, update the cache and re-send the results under this
 * service's own SERVICE_BROADCAST actions. Only one save and one load per file name run at a time:
 * pendingSaveName and pendingLoadName hold the request in flight, and queuedLoadName holds a load
 * that waits until the current cache has been saved. The AudioCache methods delegate to the
 * current cache object, which a finished load replaces and onDestroy clears.
 */
package com.pririlio.dakwah.islam;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * This class keeps a cache of downloaded audios
 * saved to the file system.
 * 
 * This class listens to file download broadcasts from FileDownloader and
 * updates the cache. In turn, status changes of the cache are broadcast.
 *
 */
public class AudioCacheService extends Service
							   implements AudioCache {
	
	/**
	 * Name of the file the current cache was loaded from. It stays empty until a LOADED reply
	 * arrives, and requestCache and onDestroy save back to this name.
	 */
	private String loadedFileName  = "";
	/**
	 * File to load once the save started by requestCache ends; an empty value means no load is
	 * waiting.
	 */
	private String queuedLoadName  = "";
	/**
	 * File of the load in flight, compared with loader replies so that replies for other names are
	 * ignored; it is null until onCreate sets it to empty.
	 */
	private String pendingLoadName;
	/**
	 * File of the save in flight, compared with saver replies in the same way; it is null until
	 * onCreate sets it to empty.
	 */
	private String pendingSaveName;
	
	/**
	 * Set when a save request is sent, and cleared when the saver replies or its receiver is
	 * unregistered.
	 */
	private boolean saving;
	private boolean loading;
	/**
	 * Starts as a fresh map. A finished load swaps in the loaded map and onDestroy sets it to
	 * null, which is why every delegate below checks for null.
	 */
	private AudioCache cache = new AudioCacheMap();
	/**
	 * Client listener set through setListener; it is told about each status change after the
	 * status broadcast is sent.
	 */
	private AudioCache.Listener callback;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();	

	
	/**
	 * Sends the whole cache to AudioCacheSaver with the target file name. A call for the name
	 * already being saved does nothing, so repeated requests during one save start only one job;
	 * the saver receiver clears pendingSaveName. Null or empty names are ignored.
	 */
	private void saveCache (String filename) {
		if (filename != null && filename.length() > 0) {
			if (cache != null && !filename.equals(this.pendingSaveName)) {
				Intent iAudioCacheSaver = new Intent(this, AudioCacheSaver.class);
				// The cache is cast to AudioCacheMap so it can be carried as an intent extra.
				iAudioCacheSaver.putExtra("com.pririlio.dakwah.islam.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				iAudioCacheSaver.putExtra(FILENAME, filename);
				this.saving = true;
				this.pendingSaveName = filename;
				startService(iAudioCacheSaver);
			}
		}
	}

	/**
	 * Download the URL and save to file
	 * @param url - URL from where to download
	 * @param overwrite - Whether to download again even if already cached
	 * @param autoplay - Whether to start playing when downloaded
	 * @return True if the file is already cached or the download was started
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay) {	
		// Returns false when there is no cache, when the URL is null or empty, or when storage is
		// unavailable.
		if (cache != null && url != null && url.length() > 0) {
			// A cached entry counts only while its file still exists; if the file is gone, flow
			// falls through and the URL is downloaded again.
			if (!overwrite && cache.isDownloaded(url)) {
				String filename = cache.getFilePath(url);
				if ((new File(filename)).exists()) {
					// Marking the entry READY and broadcasting ALREADY_IN_CACHE lets clients treat
					// this case like a finished download, with the autoplay flag passed on.
					cache.setStatus(url, CacheItem.Status.READY);
					
					Intent intent = new Intent();
					intent.setAction(SERVICE_BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(AUDIOCACHE_FROM_URI, url);
					intent.putExtra(AUDIOCACHE_TO_PATH, filename);
					intent.putExtra(AUDIOCACHE_AUTOPLAY, autoplay);
					
					sendBroadcast(intent);
					
					return true;
				}
			}
			
			if (StorageUtil.isStorageAvailable() == true) {
				cache.setStatus(url, CacheItem.Status.QUEUED);
				// The cache directory is created before the path is made, so the target folder
				// exists when the downloader starts.
				new File(cache.getCacheDirectory()).mkdirs();
				// A new path is created and stored, then read back from the cache for the request,
				// so the downloader is given the same path the cache records.
				String filename = cache.createFilePath(url);
				cache.setFilePath(url, filename);
				Intent iFileDownloader = new Intent(this, FileDownloader.class);
				iFileDownloader.putExtra(FILEDOWNLOADER_FROM_URI, url);
				iFileDownloader.putExtra(FILEDOWNLOADER_TO_PATH, cache.getFilePath(url));
				iFileDownloader.putExtra(FILEDOWNLOADER_ACCEPT_HEADER, "audio/*");
				iFileDownloader.putExtra(FILEDOWNLOADER_AUTOPLAY, autoplay);
				// The downloader is always told false here; the overwrite argument only decides
				// whether the cached-file check above is skipped.
				iFileDownloader.putExtra(FILEDOWNLOADER_OVERWRITE, false);
				// Set the MIME types that are not acceptable
				ArrayList<String> mime_types = new ArrayList<String>();
				mime_types.add("text/html");
				iFileDownloader.putStringArrayListExtra(FILEDOWNLOADER_UNACCEPTABLE_MIME_TYPES, mime_types);
				startService(iFileDownloader);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Announces a status change, with the status sent as its enum name and the URL under
	 * AUDIOCACHE_FILE. It is called by the cache listener set in onCreate and by the one set after
	 * each load.
	 */
	final void broadcastStatusChange (String url, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction(SERVICE_BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIOCACHE_STATUS, status.name());
		intent.putExtra(AUDIOCACHE_FILE, url);

		sendBroadcast(intent);
	}
	
	/**
	 * Sends a generic error whose AUDIOCACHE_FILE value is empty, for cases where no message is
	 * available.
	 */
	final void broadcastError () {
		Intent intent = new Intent();
		intent.setAction(SERVICE_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIOCACHE_FILE, "");
	
		sendBroadcast(intent);
	}
	
	/**
	 * Reports a cancelled save or load for the given cache file name.
	 */
	final void broadcastCancelled (String filename) {
		Intent intent = new Intent();
		intent.setAction(SERVICE_BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIOCACHE_FILENAME, filename);

		sendBroadcast(intent);
	}
		
	/**
	 * Load a cache from saved file
	 * @param filename
	 */
	final void loadCache (String filename) {
		// If the same file is already being loaded, do not send again
		if (filename != null && filename.length() > 0) {
			// A load for the name already in flight is skipped; only the loader receiver clears
			// pendingLoadName. If the name being loaded was the queued one, the queue is emptied
			// so the file is not loaded twice.
			if (this.cache != null && !filename.equals(this.pendingLoadName)) {
				Intent iAudioCacheLoader = new Intent(this, AudioCacheLoader.class);
				iAudioCacheLoader.putExtra(FILENAME, filename);
				this.loading = true;
				this.pendingLoadName = filename;
				startService(iAudioCacheLoader);	
				
				if (filename.equals(this.queuedLoadName))
					this.queuedLoadName = ""; // clear the queue
			}
		}
	}
	
	/**
	 * Switches the service to the named cache file. With nothing loaded, it loads the file at
	 * once. With another file loaded, it queues the name and saves the loaded cache first, and the
	 * saver receiver loads the queued name on a saved, cancelled or error reply. Asking for the
	 * file already loaded drops any queued switch. For example, with a.dat loaded,
	 * requestCache("b.dat") saves a.dat, and b.dat is loaded once the saver replies.
	 */
	public final void requestCache (String filename) {
		// The filename must not be null; an empty name is ignored.
		if (filename.length() > 0) {
			if (this.loadedFileName == null || this.loadedFileName.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(this.loadedFileName)) {
				// save the current cache first, then queue load request
				this.queuedLoadName = filename;
				saveCache(this.loadedFileName);	
			} else {
				this.queuedLoadName = "";
			}
		}
	}
	
	/**
	 * Only a DOWNLOADING entry gets a cancel request, and QUEUED or any other status is left
	 * untouched. The cached status changes only when FileDownloader answers with its CANCELLED
	 * broadcast.
	 */
	public final void cancelDownload(String url) {
		if (cache != null && url != null && url.length() > 0) {
			CacheItem.Status status = cache.getStatus(url);
			if (status == CacheItem.Status.QUEUED) {
				// Queued downloads are not cancelled here
			} else if (status == CacheItem.Status.DOWNLOADING) {
				// The cancel intent sets the action and targets FileDownloader directly through
				// the application context, and it carries the URL of the job.
				Intent iFileDownloaderCancel = new Intent("com.pririlio.dakwah.islam.FileDownloader.action.CANCEL", null,
														  this.getApplicationContext(), FileDownloader.class);
				iFileDownloaderCancel.putExtra(FILEDOWNLOADER_FROM_URI, url);

				// Ask the FileDownloader to cancel the downloading.
				startService(iFileDownloaderCancel);
			}
		}
	}
	
	/**
	 * Returns true once the delete has started or the file is already gone, before the delete has
	 * finished; the result comes later as a DELETED or ERROR broadcast. Returns false when the URL
	 * is not marked downloaded, storage is unavailable, or no path is recorded.
	 */
	public final boolean deleteDownload(final String url) {
		if (cache != null && url != null && url.length() > 0 && StorageUtil.isStorageAvailable() == true && cache.isDownloaded(url)) {
			final String filename = cache.getFilePath(url);
			if (filename != null && filename.length() > 0) {
				if ((new File(filename)).exists()) {
					// The cache is updated only in this callback, after DeleteFileTask reports the
					// result for the file.
					DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
						@Override
						public final void onComplete(boolean result) {
							if (result == true) {
								// A deleted entry goes back to READY and not downloaded, so a
								// later download call starts a new transfer instead of reporting
								// ALREADY_IN_CACHE.
								cache.setDownloaded(url, false);
								cache.setStatus(url, CacheItem.Status.READY);
								
								Intent it = new Intent();
								it.setAction(SERVICE_BROADCAST_DELETED);
								it.addCategory(Intent.CATEGORY_DEFAULT);
								it.putExtra(AUDIOCACHE_FROM_URI, url);
								it.putExtra(AUDIOCACHE_TO_PATH, filename);
								sendBroadcast(it);
							} else {
								// On failure the cache entry stays as it was, and the error
								// carries a readable message that names the file.
								String errmsg = getString(R.string.unable_to_delete_file, filename);
								
								Intent it = new Intent();
								it.setAction(SERVICE_BROADCAST_ERROR);
								it.addCategory(Intent.CATEGORY_DEFAULT);
								it.putExtra("com.pririlio.dakwah.islam.extra.ERROR_MESSAGE", errmsg);
								it.putExtra(AUDIOCACHE_FILE, url);
								sendBroadcast(it);
							}
						}
					});
					
					task.execute(filename);
				} else {
					// When the file is already missing, the entry is reset at once and no DELETED
					// broadcast is sent.
					cache.setDownloaded(url, false);
					cache.setStatus(url, CacheItem.Status.READY);
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a ServiceBinder built around this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		// Replace a missing or empty shared cache
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap();
		}
		
		// Listen to downloading status changes in the cache
		this.cache.setListener(new AudioCache.Listener() {
			@Override
			public final void onStatusChanged(String url, CacheItem.Status status) {
				// The status broadcast goes out before the client listener is called.
				broadcastStatusChange(url, status);
				// invoke the service's client listener
				if (AudioCacheService.this.callback != null) {
					AudioCacheService.this.callback.onStatusChanged(url, status);
				}
			}
		});
		
		// Each receiver is created and registered only if it is missing, and the saver and loader
		// state is reset when that registration happens.
		if (this.downloaderReceiver == null) {
			// Create the receiver of broadcasts from FileDownloader
			IntentFilter audioCacheFilter = new IntentFilter("com.pririlio.dakwah.islam.FileDownloader.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.pririlio.dakwah.islam.FileDownloader.broadcast.DOWNLOADING");
			audioCacheFilter.addAction("com.pririlio.dakwah.islam.FileDownloader.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.pririlio.dakwah.islam.FileDownloader.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				// Registering with BROADCAST_PERMISSION limits delivery to senders that hold that
				// permission; the null scheduler delivers on the main thread.
				registerReceiver(this.downloaderReceiver, audioCacheFilter, BROADCAST_PERMISSION, null);
			} 
		}
		
		if (this.saverReceiver == null) {
			// Create the receiver of broadcasts from AudioCacheSaver
			IntentFilter saverFilter = new IntentFilter("com.pririlio.dakwah.islam.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.pririlio.dakwah.islam.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.pririlio.dakwah.islam.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				registerReceiver(this.saverReceiver, saverFilter, BROADCAST_PERMISSION, null);
				this.saving = false;
				this.pendingSaveName = "";
			}
		}
				
		if (this.loaderReceiver == null) {
			// Create the receiver of broadcasts from AudioCacheLoader
			IntentFilter loaderFilter = new IntentFilter("com.pririlio.dakwah.islam.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.pririlio.dakwah.islam.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.pririlio.dakwah.islam.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				registerReceiver(this.loaderReceiver, loaderFilter, BROADCAST_PERMISSION, null);
				this.loading = false;
				this.pendingLoadName = "";
			}
		}
	}		

	/**
	 * Turns FileDownloader progress into cache updates and into this service's own broadcasts.
	 * Replies with a null or empty URL, or with a URL the cache does not contain, are ignored, so
	 * replies that arrive after another cache was loaded do nothing.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			// DOWNLOADING is tested in its own if statement, and the chain below handles the other
			// three actions; each action matches at most one branch.
			if ("com.pririlio.dakwah.islam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra(FILEDOWNLOADER_FROM_URI);
				if (url != null && url.length() > 0) {
					if (cache.contains(url) == true) {
						String to_path = intent.getStringExtra(FILEDOWNLOADER_TO_PATH);
						cache.setStatus(url, CacheItem.Status.DOWNLOADING);
					
						Intent it = new Intent();
						it.setAction(SERVICE_BROADCAST_DOWNLOADING);
						it.addCategory(Intent.CATEGORY_DEFAULT);
						it.putExtra(AUDIOCACHE_FROM_URI, url);
						it.putExtra(AUDIOCACHE_TO_PATH, to_path);
						
						sendBroadcast(it);
					}
				}
			}
			
			if ("com.pririlio.dakwah.islam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra(FILEDOWNLOADER_FROM_URI);
				if (url != null && url.length() > 0) {
					if (cache.contains(url) == true) {
						String to_path = intent.getStringExtra(FILEDOWNLOADER_TO_PATH);
						cache.setDownloaded(url, true);
						cache.setStatus(url, CacheItem.Status.DOWNLOADED);
						
						// This is the autoplay flag that download() attached under the same key,
						// passed on so clients know whether to start playback.
						boolean autoplay = intent.getBooleanExtra(FILEDOWNLOADER_AUTOPLAY, false);
						
						Intent it = new Intent();
						it.setAction(SERVICE_BROADCAST_DOWNLOADED);
						it.addCategory(Intent.CATEGORY_DEFAULT);
						it.putExtra(AUDIOCACHE_FROM_URI, url);
						it.putExtra(AUDIOCACHE_TO_PATH, to_path);
						it.putExtra(AUDIOCACHE_AUTOPLAY, autoplay);
						
						sendBroadcast(it);
					}
				}
			} else if ("com.pririlio.dakwah.islam.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra(FILEDOWNLOADER_FROM_URI);
				if (url != null && url.length() > 0) {
					if (cache.contains(url) == true) {
						// A cancellation only updates the status; no separate
						// SERVICE_BROADCAST_CANCELLED is sent for downloads.
						cache.setStatus(url, CacheItem.Status.CANCELLED);
					}
				}
			} else if ("com.pririlio.dakwah.islam.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra(FILEDOWNLOADER_FROM_URI);
				if (url != null && url.length() > 0) {
					if (cache.contains(url) == true) {
						cache.setStatus(url, CacheItem.Status.ERROR);
						// A non-empty message is re-sent under the AUDIOCACHE_FILE key, not under
						// the ERROR_MESSAGE key that deleteDownload uses; without a message, a
						// generic error is sent.
						String errmsg = intent.getStringExtra("com.pririlio.dakwah.islam.extra.ERROR_MESSAGE");
						if (errmsg != null && errmsg.length() > 0) {
							Intent it = new Intent();
							it.setAction(SERVICE_BROADCAST_ERROR);
							it.addCategory(Intent.CATEGORY_DEFAULT);
							it.putExtra(AUDIOCACHE_FILE, errmsg);
							
							sendBroadcast(it);
						} else {
							broadcastError();
						}
					}
				}
			} 
		}
	}

	/**
	 * Ends the save in flight for whichever of SAVED, CANCELLED or ERROR arrives, and re-sends it
	 * as this service's saved, cancelled or error broadcast. Replies for any name other than
	 * pendingSaveName are ignored. Each outcome clears the save state and then starts any queued
	 * load, so a requestCache switch goes ahead even when the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if("com.pririlio.dakwah.islam.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra(FILENAME);
				if (filename != null && filename.equals(pendingSaveName)) {
					Intent it = new Intent();
					it.setAction(SERVICE_BROADCAST_SAVED);
					it.addCategory(Intent.CATEGORY_DEFAULT);
					it.putExtra(FILENAME, filename);
					sendBroadcast(it);
						
					// The save state is cleared before the queued load starts, and loadCache then
					// sets its own pending state.
					saving = false;
					pendingSaveName = "";
					
					// Load the cache queued while saving
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			} else if("com.pririlio.dakwah.islam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(FILENAME);
				if (filename != null && filename.equals(pendingSaveName)) {
					broadcastCancelled(filename);
					
					saving = false;
					pendingSaveName = "";
					
					// Load the cache queued while saving
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			} else if("com.pririlio.dakwah.islam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(FILENAME);
				if (filename != null && filename.equals(pendingSaveName)) {
					broadcastError();
					
					saving = false;
					pendingSaveName = "";
					
					// Load the cache queued while saving
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Finishes the load in flight, ignoring replies for names other than pendingLoadName. On
	 * LOADED, the map in the reply replaces the current cache, and its name becomes
	 * loadedFileName, so the next switch or onDestroy saves to that file. Cancelled and error
	 * replies leave the previous cache in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if("com.pririlio.dakwah.islam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(FILENAME);
				if (filename != null && filename.equals(pendingLoadName)) {
					// Setting loadedFileName here makes this the file that requestCache compares
					// against and that onDestroy saves to.
					loadedFileName = filename;
					cache = (AudioCacheMap) intent.getParcelableExtra("com.pririlio.dakwah.islam.extra.AUDIO_CACHE");
					
					if (filename.equals(queuedLoadName))
						queuedLoadName = ""; // clear the queue
					
					// Re-attach the listener that was set up during
					// this Service's onCreate
					cache.setListener(new AudioCache.Listener() {
						@Override
						public final void onStatusChanged(String url, CacheItem.Status status) {
							broadcastStatusChange(url, status);
							// invoke the client listener
							if (callback != null) {
								callback.onStatusChanged(url, status);
							}
						}
					});

					Intent it = new Intent();
					it.setAction(SERVICE_BROADCAST_LOADED);
					it.addCategory(Intent.CATEGORY_DEFAULT);
					it.putExtra(FILENAME, filename);
					sendBroadcast(it);
					
					loading = false;
					pendingLoadName = "";
				}
			} else if("com.pririlio.dakwah.islam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(FILENAME);
				if (filename != null && filename.equals(pendingLoadName)) {
					broadcastCancelled(filename);
					
					loading = false;
					pendingLoadName = "";
				}
			} else if("com.pririlio.dakwah.islam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(FILENAME);
				if (filename != null && filename.equals(pendingLoadName)) {
					broadcastError();
					
					loading = false;
					pendingLoadName = "";
				}
			}
		}
	}

	// AudioCache delegates
	@Override
	public final void setStatus(String url, CacheItem.Status status) {
		// Setters do nothing once the cache is null, as it is after onDestroy.
		if (this.cache != null)
			this.cache.setStatus(url, status);
	}
	
	@Override
	public final void setProgress(String url, int progress, CacheItem.Status status) {
		if (this.cache != null)
			this.cache.setProgress(url, progress, status);
	}
	
	@Override
	public final void setMaxProgress(String url, int max_progress) {
		if (this.cache != null)
			this.cache.setMaxProgress(url, max_progress);
	}
	
	@Override
	public final void setFilePath(String url, String file_path) {
		if (this.cache != null)			
			this.cache.setFilePath(url, file_path);
	}
	
	@Override
	public final void setDownloaded(String url, boolean loaded) {
		if (this.cache != null)
			this.cache.setDownloaded(url, loaded);
	}
	
	@Override
	public final String getFilePath(String url) {
		// Getters fall back to an empty string, false, NONE or CacheItem.empty() while there is no
		// cache.
		return (this.cache != null) ? this.cache.getFilePath(url) : "";
	}
	
	@Override
	public final String getFileName(String url) {
		return (this.cache != null) ? this.cache.getFileName(url) : "";
	}
	
	@Override
	public final boolean isDownloaded(String url) {
		return (this.cache != null) ? this.cache.isDownloaded(url) : false;
	}
	
	@Override
	public final CacheItem.Status getStatus(String url) {
		return (this.cache != null) ? this.cache.getStatus(url) : CacheItem.Status.NONE;
	}
	
	@Override
	public final boolean contains(String url) {
		return (this.cache != null) ? this.cache.contains(url) : false;
	}

	@Override
	public final String createFilePath(String url) {
		return (this.cache != null) ? this.cache.createFilePath(url) : "";
	}
	
	@Override
	public final String getCacheDirectory() {
		return (this.cache != null) ? this.cache.getCacheDirectory() : "";
	}

	@Override
	public final CacheItem getItem(String url) {
		return (this.cache != null) ? this.cache.getItem(url) : CacheItem.empty();
	}
	
	@Override
	public final void setListener(AudioCache.Listener listener) {
		// Only stores the client listener. The map keeps the forwarding listener set in onCreate
		// or after the last load, and that listener calls this one.
		this.callback = listener;
	}
		
	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects an intent with an action set. START and SET_ITEM do nothing here, and an
		// unmatched action falls through to the return.
		String action = intent.getAction();
		if (action.equals(AudioCacheService.ACTION_START)) {

		} else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(FILENAME);
			if (filename == null || filename.length() == 0) {
				// A missing or empty name falls back to the default cache file, for both save and
				// load.
				filename = "com.pririlio.dakwah.islam_cache.dat";
			}
			this.saveCache(filename);
		} else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(FILENAME);
			if (filename == null || filename.length() == 0) {
				filename = "com.pririlio.dakwah.islam_cache.dat";
			}
			this.loadCache(filename);
		} else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {

		} else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
			String url = intent.getStringExtra(AudioCacheService.AUDIOCACHE_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(AudioCacheService.AUDIOCACHE_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(AudioCacheService.AUDIOCACHE_AUTOPLAY, false);
			// The boolean result of download is dropped here; when it is false, no broadcast is
			// sent for the request.
			this.download(url, overwrite, autoplay);
		} else if (action.equals(AudioCacheService.ACTION_DELETE)) {
			String url = intent.getStringExtra(AudioCacheService.AUDIOCACHE_FROM_URI);
			this.deleteDownload(url);
		}
		
		// If process gets terminated after onStartCommand finishes,
		// it will not be recreated
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Return true to call this service's onRebind() method the next time
		// a client connects
		return true;
	}
	
	@Override
	public void onDestroy() {
		// The receivers are unregistered first and the pending names reset, so the saveCache call
		// below is not skipped as a repeat of a save in flight; its reply is not received, because
		// the saver receiver is gone.
		if (this.downloaderReceiver != null) {
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;			
		}
		
		if (this.saverReceiver != null) {
			unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;	
			this.saving = false;
			this.pendingSaveName = "";
		}
		
		if (this.loaderReceiver != null) {
			unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;	
			this.loading = false;
			this.pendingLoadName = "";
		}
		
		// The save must run before the cache is set to null, since saveCache sends nothing without
		// a cache; when no file is loaded, nothing is saved.
		saveCache(this.loadedFileName);
		
		if (this.cache != null) {
			// The forwarding listener is removed from the map before the service drops its
			// reference.
			this.cache.setListener(null);
		}
		
		this.cache = null;
	}
	
	/**
	 * Actions accepted by onStartCommand; START and SET_ITEM are matched but start no work.
	 */
	public static final String ACTION_START = "com.pririlio.dakwah.islam.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.pririlio.dakwah.islam.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.pririlio.dakwah.islam.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.pririlio.dakwah.islam.AudioCache.action.SET_ITEM";	
	public static final String ACTION_DOWNLOAD = "com.pririlio.dakwah.islam.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE   = "com.pririlio.dakwah.islam.AudioCache.action.DELETE";
	
	/**
	 * Actions this service broadcasts to clients, each sent with CATEGORY_DEFAULT.
	 */
	public static final String SERVICE_BROADCAST_DOWNLOADING     = "com.pririlio.dakwah.islam.AudioCache.broadcast.DOWNLOADING";
	public static final String SERVICE_BROADCAST_DOWNLOADED      = "com.pririlio.dakwah.islam.AudioCache.broadcast.DOWNLOADED";
	public static final String SERVICE_BROADCAST_ALREADY_IN_CACHE = "com.pririlio.dakwah.islam.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String SERVICE_BROADCAST_STATUS_CHANGE   = "com.pririlio.dakwah.islam.AudioCache.broadcast.STATUS_CHANGE";
	public static final String SERVICE_BROADCAST_ERROR           = "com.pririlio.dakwah.islam.AudioCache.broadcast.ERROR";
	public static final String SERVICE_BROADCAST_DELETED         = "com.pririlio.dakwah.islam.AudioCache.broadcast.DELETED";
	public static final String SERVICE_BROADCAST_CANCELLED       = "com.pririlio.dakwah.islam.AudioCache.broadcast.CANCELLED";
	public static final String SERVICE_BROADCAST_SAVED           = "com.pririlio.dakwah.islam.AudioCache.broadcast.SAVED";	
	public static final String SERVICE_BROADCAST_LOADED          = "com.pririlio.dakwah.islam.AudioCache.broadcast.LOADED";		
	
	/**
	 * Extra keys for this service's intents; AUDIOCACHE_FILENAME has the same value as FILENAME.
	 */
	public static final String AUDIOCACHE_FROM_URI = "com.pririlio.dakwah.islam.extra.FROM_URI";	 
	public static final String AUDIOCACHE_TO_PATH = "com.pririlio.dakwah.islam.extra.TO_PATH";
	public static final String AUDIOCACHE_OVERWRITE = "com.pririlio.dakwah.islam.extra.OVERWRITE";
	public static final String AUDIOCACHE_AUTOPLAY = "com.pririlio.dakwah.islam.extra.AUTOPLAY";
	public static final String AUDIOCACHE_STATUS = "com.pririlio.dakwah.islam.extra.STATUS";
	public static final String AUDIOCACHE_FILE = "com.pririlio.dakwah.islam.extra.FILE";
	public static final String AUDIOCACHE_FILENAME = "com.pririlio.dakwah.islam.extra.FILENAME";
	
	/**
	 * Extra keys for FileDownloader. FROM_URI, TO_PATH, OVERWRITE and AUTOPLAY have the same
	 * values as the matching AUDIOCACHE keys, so an extra written under one name is read under the
	 * other.
	 */
	public static final String FILEDOWNLOADER_FROM_URI = "com.pririlio.dakwah.islam.extra.FROM_URI";
	public static final String FILEDOWNLOADER_TO_PATH = "com.pririlio.dakwah.islam.extra.TO_PATH";
	public static final String FILEDOWNLOADER_ACCEPT_HEADER = "com.pririlio.dakwah.islam.extra.ACCEPT_HEADER";
	public static final String FILEDOWNLOADER_UNACCEPTABLE_MIME_TYPES = "com.pririlio.dakwah.islam.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String FILEDOWNLOADER_OVERWRITE = "com.pririlio.dakwah.islam.extra.OVERWRITE";	
	public static final String FILEDOWNLOADER_AUTOPLAY = "com.pririlio.dakwah.islam.extra.AUTOPLAY";	
	
	/**
	 * Carries a cache file name in onStartCommand requests, to and from the saver and loader, and
	 * in SAVED and LOADED broadcasts.
	 */
	public static final String FILENAME = "com.pririlio.dakwah.islam.extra.FILENAME";
	
	/**
	 * Signature permission that a sender must hold for the service to take its downloader, saver
	 * or loader broadcast, so other apps can't forge them.
	 */
	public static final String BROADCAST_PERMISSION = "com.pririlio.dakwah.islam.permission.CACHE_BROADCAST";
	
}
