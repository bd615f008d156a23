/*
 * Runs an Android service that keeps a map of audio cache entries keyed by source URI and forwards
 * each store call to it, falling back to defaults once the map is gone. Downloads, saves and loads
 * of the map are handed to other services by start intents. Three inner receivers take their
 * results back as broadcasts, update the entries and rebroadcast them under this service's own
 * action names. The saving and loading names track one outstanding save and one load, and
 * fileToLoadAfterSave chains a load after a save so the current map is written before the loaded
 * one replaces it.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.quaredex.seribulagu.dangdutkoplo.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * Set when saveCache starts the saver, and cleared when a SAVED, CANCELLED or ERROR broadcast
	 * for savingFileName arrives, or in onCreate and onDestroy.
	 */
	private boolean saving;
	/**
	 * Name of the file being saved. saveCache drops a second request for this same name, and the
	 * saver receiver ignores broadcasts whose FILENAME differs from it. It starts as null, which
	 * equals no name.
	 */
	private String savingFileName;
	private boolean loading;
	/**
	 * Name of the file being loaded. loadCache drops a repeat request for it, and loader
	 * broadcasts for any other name are ignored.
	 */
	private String loadingFileName;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private String loadedFileName = "";
	/**
	 * File queued to be loaded once the pending save reports back, or "" when nothing is queued.
	 */
	private String fileToLoadAfterSave = "";

	/**
	 * Optional outside listener, called after each status change has been rebroadcast as
	 * STATUS_CHANGE.
	 */
	private StatusListener listener;

	/**
	 * Replaced by the map parceled back from the loader and set to null in onDestroy, which is why
	 * every delegating method checks it for null.
	 */
	private AudioCacheStore cache = new AudioCacheMap();

	@Override
	final public CacheItem getItem(String fromUri) {
		if(cache != null) {
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	@Override
	final public String getCacheDirectory() {
		if(cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	@Override
	final public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	final public void setProgress(String fromUri, int progress) {

		if(cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	final public void setProgressStatus(String fromUri, int progress, CacheState status) {
		if(cache != null) {
			cache.setProgressStatus(fromUri, progress, status);
		}
	}

	@Override
	final public void setStatus(String fromUri, CacheState status) {
		if(cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	final public void setPath(String fromUri, String path) {
		if(cache != null) {
			cache.setPath(fromUri, path);
		}
	}

	@Override
	final public void setAvailable(String fromUri, boolean available) {
		if(cache != null) {
			cache.setAvailable(fromUri, available);
		}
	}

	/**
	 * Returns true when the file is already cached and on disk (after broadcasting
	 * ALREADY_IN_CACHE) or when FileDownloader was started. Returns false for a missing map, a
	 * null or empty URI, or no network.
	 */
	final public boolean download(String fromUri, boolean overwrite, boolean autoplay) {

		if(cache == null) { return false; }
		if(fromUri == null || fromUri.length() <= 0) { return false; }

		// The download is skipped only when overwrite is off, the entry is cached and its file
		// still exists. If the file has vanished, control falls through and the file is fetched
		// again.
		if(overwrite == false && cache.isCached(fromUri) == true) {
			String path = cache.getPath(fromUri);
			if(new File(path).exists()) {
				cache.setStatus(fromUri, CacheState.READY);
				Intent i = new Intent();
				i.setAction("com.quaredex.seribulagu.dangdutkoplo.AudioCache.broadcast.ALREADY_IN_CACHE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI", fromUri);
				i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.TO_PATH", path);
				i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.AUTOPLAY", autoplay);
				sendBroadcast(i);
				return true;
			}
		}

		// The network check comes after the cache check, so a file already on disk is still served
		// when offline.
		if(NetworkUtils.isAvailable() == false) { return false; }

		// The entry is marked QUEUED before the downloader starts, so cancelDownload accepts it
		// straight away.
		cache.setStatus(fromUri, CacheState.QUEUED);
		// The cache directory is created first, so the generated path lies in an existing
		// directory before it is stored in the entry and read back for TO_PATH.
		new File(cache.getCacheDirectory()).mkdirs();
		String path = cache.generatePath(fromUri);
		cache.setPath(fromUri, path);
		Intent i = new Intent(this, FileDownloader.class);
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI", fromUri);
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.TO_PATH", cache.getPath(fromUri));
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.ACCEPT_HEADER", "audio/*");
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.AUTOPLAY", autoplay);
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		i.putStringArrayListExtra("com.quaredex.seribulagu.dangdutkoplo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(i);

		return true;
	}

	/**
	 * Starts AudioCacheSaver with the current map and the target name. The cast requires cache to
	 * be an AudioCacheMap. A request for a different name replaces savingFileName, so later
	 * broadcasts for the earlier name are ignored.
	 */
	private void saveCache(String filename) {

		if(filename == null || filename.length() <= 0) { return; }
		if(cache == null) { return; }
		if(filename.equals(savingFileName)) { return; }

		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
		intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FILENAME", filename);
		saving = true;
		savingFileName = filename;
		startService(intent);

		return;
	}

	/**
	 * Only starts AudioCacheLoader. The map is replaced later, when the loader receiver gets
	 * LOADED for this name. Until then the current map stays in use.
	 */
	final void loadCache(String filename) {

		if(filename == null || filename.length() <= 0) { return; }
		if(cache == null) { return; }
		if(filename.equals(loadingFileName)) { return; }

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FILENAME", filename);
		loading = true;
		loadingFileName = filename;
		startService(intent);
		// Clears the queue when this file was the one queued, so the queued load is not started
		// again for the same file.
		if(filename.equals(fileToLoadAfterSave)) {
			fileToLoadAfterSave = "";
		}
		return;
	}

	// Saves the currently loaded cache first and loads the given file once saving has finished.
	final public void scheduleSave(String filename) {

		// filename must not be null, because length() is called on it. For example, with "a.dat"
		// loaded, scheduleSave("b.dat") queues "b.dat" and saves "a.dat". The SAVED, CANCELLED or
		// ERROR broadcast for "a.dat" then calls loadCache("b.dat").
		if(filename.length() <= 0) { return; }

		// With no map loaded yet there is nothing to save, so the file is loaded at once.
		if(loadedFileName == null || loadedFileName.length() == 0) {
			loadCache(filename);
			return;
		}
		// Asking for the file that is already loaded drops any queued load and starts nothing.
		if(filename.equals(loadedFileName)) {
			fileToLoadAfterSave = "";
			return;
		}
		fileToLoadAfterSave = filename;
		saveCache(loadedFileName);
	}

	final public void cancelDownload(String fromUri) {

		if(cache == null) { return; }
		if(fromUri == null || fromUri.length() <= 0) { return; }
		CacheState status = cache.getStatus(fromUri);
		// A queued entry has already been handed to FileDownloader, so it gets a cancel request
		// just like one that is DOWNLOADING.
		if(status != CacheState.QUEUED && status != CacheState.DOWNLOADING) { return; }

		// The cancel request is keyed by URI. The entry status is not changed here; it becomes
		// CANCELLED when FileDownloaderReceiver gets FileDownloader's CANCELLED broadcast.
		Intent cancelIntent = new Intent("com.quaredex.seribulagu.dangdutkoplo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		cancelIntent.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI", fromUri);
		startService(cancelIntent);
	}

	/**
	 * Returns false for a missing map, an empty URI or an entry that is not cached, and true
	 * otherwise. An empty path changes nothing. A file already gone only marks the entry
	 * unavailable and READY, with no broadcast. When a file is deleted, true only means the
	 * FileDeleteTask was started.
	 */
	final public boolean deleteCachedFile(final String fromUri) {

		if(cache == null) { return false; }
		if(fromUri == null || fromUri.length() <= 0) { return false; }
		if(cache.isCached(fromUri) == false) { return false; }

		final String path = cache.getPath(fromUri);
		if(path == null || path.length() <= 0) { return true; }
		if(new File(path).exists() == false) {
			cache.setAvailable(fromUri, false);
			cache.setStatus(fromUri, CacheState.READY);
			return true;
		}

		FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			final public void onComplete(boolean isDeleted) {

				// This runs after deletion finishes and uses whatever map cache holds at that
				// moment, which may be one loaded in the meantime, or none once the service is
				// destroyed.
				if(isDeleted) {
					if(cache != null) {
						cache.setAvailable(fromUri, false);
						cache.setStatus(fromUri, CacheState.READY);
					}
					// DELETED is broadcast even when the map is gone by this time.
					broadcastDeleted(fromUri, path);
				} else {
					// On failure the entry is left as it was, and an ERROR carrying the URI and a
					// message that names the path is broadcast.
					String errorMessage = getString(R.string.unable_to_delete_file, path);
					broadcastError(fromUri, errorMessage);
				}
			}
		});
		task.execute(path);
		return true;
	}

	/**
	 * Generic error, used when no message is known: FILE is "" and ERROR_MESSAGE is not set.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.quaredex.seribulagu.dangdutkoplo.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FILE", "");
		sendBroadcast(i);
	}

	private void broadcastError(String fromUri, String errorMessage) {
		Intent i = new Intent();
		i.setAction("com.quaredex.seribulagu.dangdutkoplo.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.ERROR_MESSAGE", errorMessage);
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FILE", fromUri);
		sendBroadcast(i);
	}

	private void broadcastDeleted(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction("com.quaredex.seribulagu.dangdutkoplo.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI", fromUri);
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.TO_PATH", toPath);
		sendBroadcast(i);
	}

	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.quaredex.seribulagu.dangdutkoplo.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FILENAME", filename);
		sendBroadcast(i);
	}

	final void broadcastStatus(String fromUri, CacheState status) {
		Intent i = new Intent();
		i.setAction("com.quaredex.seribulagu.dangdutkoplo.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Status travels as the enum constant's name string, not as the enum itself.
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.STATUS", status.name());
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FILE", fromUri);
		sendBroadcast(i);
	}

	/**
	 * Turns FileDownloader broadcasts into entry updates and AudioCache broadcasts. URIs that are
	 * not in the current map are ignored, for example entries that a later load has replaced.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quaredex.seribulagu.dangdutkoplo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.TO_PATH");
					cache.setStatus(fromUri, CacheState.DOWNLOADING);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.quaredex.seribulagu.dangdutkoplo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.TO_PATH");
					// Marks the entry available and DOWNLOADED, then rebroadcasts with the
					// autoplay flag that came back from the download request, which defaults to
					// false.
					cache.setAvailable(fromUri, true);
					cache.setStatus(fromUri, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.quaredex.seribulagu.dangdutkoplo.extra.AUTOPLAY", false);
					broadcastDownloaded(fromUri, toPath, autoplay);
				}
			} else if ("com.quaredex.seribulagu.dangdutkoplo.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					// A cancelled download only changes the entry status here; no AudioCache
					// CANCELLED broadcast is sent.
					cache.setStatus(fromUri, CacheState.CANCELLED);
				}
			} else if ("com.quaredex.seribulagu.dangdutkoplo.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.ERROR_MESSAGE");
					// A non-empty downloader message is passed on with the URI; otherwise the
					// generic error without a URI is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastError(fromUri, errorMessage);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Each of SAVED, CANCELLED and ERROR clears the save state and then starts any queued load. A
	 * failed or cancelled save therefore still goes on to load the next file, and the unsaved
	 * changes are lost.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quaredex.seribulagu.dangdutkoplo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastSaved(filename);
					saving = false;
					savingFileName = "";
					if(fileToLoadAfterSave != null && fileToLoadAfterSave.length() > 0) {
						loadCache(fileToLoadAfterSave);
						fileToLoadAfterSave = "";
					}
				}
			} else if ("com.quaredex.seribulagu.dangdutkoplo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					if(fileToLoadAfterSave != null && fileToLoadAfterSave.length() > 0) {
						loadCache(fileToLoadAfterSave);
						fileToLoadAfterSave = "";
					}
				}
			} else if ("com.quaredex.seribulagu.dangdutkoplo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if(fileToLoadAfterSave != null && fileToLoadAfterSave.length() > 0) {
						loadCache(fileToLoadAfterSave);
						fileToLoadAfterSave = "";
					}
				}
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.quaredex.seribulagu.dangdutkoplo.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FILENAME", filename);
		sendBroadcast(i);
	}

	/**
	 * Handles loader results. On CANCELLED or ERROR the current map stays in use and only the load
	 * state is cleared.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.quaredex.seribulagu.dangdutkoplo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FILENAME");
				if(filename != null && filename.equals(loadingFileName)) {
					// loadedFileName records which file the current map came from. scheduleSave
					// and onDestroy save back to this name, and it stays "" until the first LOADED
					// arrives.
					loadedFileName = filename;
					cache = (AudioCacheMap) intent.getParcelableExtra("com.quaredex.seribulagu.dangdutkoplo.extra.AUDIO_CACHE");
					if(filename.equals(fileToLoadAfterSave)) {
						fileToLoadAfterSave = "";
					}
					// The listener attached in onCreate belongs to the old map, so the loaded map
					// gets its own listener. It does the same thing: broadcast STATUS_CHANGE, then
					// notify the outside listener.
					cache.setListener(new StatusListener() {
						@Override
						final public void onStatusChanged(String fromUri, CacheState status) {
							broadcastStatus(fromUri, status);
							if(listener != null) {
								listener.onStatusChanged(fromUri, status);
							}
						}
					});
					// LOADED is broadcast before the loading state is cleared, so a receiver that
					// calls loadCache for this same name during the broadcast is still treated as
					// a duplicate.
					broadcastLoaded(filename);
					loading = false;
					loadingFileName = "";
				}
			} else if("com.quaredex.seribulagu.dangdutkoplo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FILENAME");
				if(filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			} else if("com.quaredex.seribulagu.dangdutkoplo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FILENAME");
				if(filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	private void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction("com.quaredex.seribulagu.dangdutkoplo.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FILENAME", filename);
		sendBroadcast(i);
	}

	final private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent i = new Intent();
		i.setAction("com.quaredex.seribulagu.dangdutkoplo.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.TO_PATH", toPath);
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI", fromUri);
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.AUTOPLAY", autoplay);
		sendBroadcast(i);
	}

	final private void broadcastDownloading(String fromUri, String toPath) {

		Intent i = new Intent();
		i.setAction("com.quaredex.seribulagu.dangdutkoplo.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI", fromUri);
		i.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.TO_PATH", toPath);
		sendBroadcast(i);
	}

	private final Handler handler = new Handler();

	public AudioCacheService() {}

	/**
	 * On API 33 and up the receiver is registered as not exported, so broadcasts from other apps
	 * do not reach it. Older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A client is binding to the service with bindService()
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Replaces a null or EMPTY map with a new one before attaching the status listener. Each
	 * receiver is built and registered only if its field is null, and the save and load state is
	 * reset when its receiver is registered.
	 */
	@Override
	public void onCreate() {
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new StatusListener() {

			@Override
			final public void onStatusChanged(String fromUri, CacheState status) {
				broadcastStatus(fromUri, status);
				if(listener != null) {
					listener.onStatusChanged(fromUri, status);
				}
			}
		});
		if (downloaderReceiver == null) {
			IntentFilter f = new IntentFilter("com.quaredex.seribulagu.dangdutkoplo.FileDownloader.broadcast.DOWNLOADED");
			f.addAction("com.quaredex.seribulagu.dangdutkoplo.FileDownloader.broadcast.DOWNLOADING");
			f.addAction("com.quaredex.seribulagu.dangdutkoplo.FileDownloader.broadcast.CANCELLED");
			f.addAction("com.quaredex.seribulagu.dangdutkoplo.FileDownloader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, f);
			}
		}
		if(saverReceiver == null) {
			IntentFilter f = new IntentFilter("com.quaredex.seribulagu.dangdutkoplo.AudioCacheSaver.broadcast.SAVED");
			f.addAction("com.quaredex.seribulagu.dangdutkoplo.AudioCacheSaver.broadcast.CANCELLED");
			f.addAction("com.quaredex.seribulagu.dangdutkoplo.AudioCacheSaver.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, f);
				saving = false;
				savingFileName = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter f = new IntentFilter("com.quaredex.seribulagu.dangdutkoplo.AudioCacheLoader.broadcast.LOADED");
			f.addAction("com.quaredex.seribulagu.dangdutkoplo.AudioCacheLoader.broadcast.CANCELLED");
			f.addAction("com.quaredex.seribulagu.dangdutkoplo.AudioCacheLoader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, f);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so no result can change state while the service is
		// shutting down.
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// This runs after the saver receiver is unregistered, so the result of this save is never
		// handled here. It does nothing when no file was loaded, because loadedFileName is "".
		saveCache(loadedFileName);
		// saveCache has already put the map into the save intent, since it returns early when
		// cache is null. Only now is the listener detached and the map dropped, after which the
		// accessors return their defaults.
		if(cache != null) { cache.setListener(null); }
		cache = null;
	}

	/**
	 * Expects a non-null intent with an action, because both are dereferenced. START and SET_ITEM
	 * do nothing. Save and load use a fixed default file name when FILENAME is missing or empty.
	 * START_NOT_STICKY means the system does not restart the service after killing it for memory.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals("com.quaredex.seribulagu.dangdutkoplo.AudioCache.action.START")) {
			;
		} else if(action.equals("com.quaredex.seribulagu.dangdutkoplo.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				filename = "com.quaredex.seribulagu.dangdutkoplo_cache.dat";
			}
			saveCache(filename);
		} else if(action.equals("com.quaredex.seribulagu.dangdutkoplo.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				filename = "com.quaredex.seribulagu.dangdutkoplo_cache.dat";
			}
			loadCache(filename);
		} else if(action.equals("com.quaredex.seribulagu.dangdutkoplo.AudioCache.action.SET_ITEM")) {

			;
		} else if(action.equals("com.quaredex.seribulagu.dangdutkoplo.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI");
			// OVERWRITE and AUTOPLAY default to false when the extras are missing. The boolean
			// that download returns is dropped.
			boolean overwrite = intent.getBooleanExtra("com.quaredex.seribulagu.dangdutkoplo.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.quaredex.seribulagu.dangdutkoplo.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		} else if(action.equals("com.quaredex.seribulagu.dangdutkoplo.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI");
			// The result of deleteCachedFile is dropped. Callers learn the outcome only from the
			// DELETED or ERROR broadcasts.
			deleteCachedFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Like the other read methods below, answers from the current map and returns a default
	 * (false, NONE or "") once onDestroy has dropped it.
	 */
	@Override
	final public boolean contains(String fromUri) {

		boolean cached = false;
		if(cache != null) {
			cached = cache.contains(fromUri);
		}
		return cached;
	}

	@Override
	final public boolean isCached(String fromUri) {
		boolean cached = false;
		if(cache != null) {
			cached = cache.isCached(fromUri);
		}
		return cached;
	}

	@Override
	final public CacheState getStatus(String fromUri) {

		CacheState status = CacheState.NONE;
		if(cache != null) {
			status = cache.getStatus(fromUri);
		}
		return status;
	}

	@Override
	final public String getPath(String fromUri) {

		String path = "";
		if(cache != null) {
			path = cache.getPath(fromUri);
		}
		return path;
	}

	@Override
	final public String getTitle(String fromUri) {

		String title = "";
		if(cache != null) {
			title = cache.getTitle(fromUri);
		}
		return title;
	}

	/**
	 * Only computes a path for the URI; download is what stores the path in the entry with
	 * setPath.
	 */
	@Override
	final public String generatePath(String fromUri) {
		String path = "";
		if(cache != null) {
			path = cache.generatePath(fromUri);
		}
		return path;
	}
}
