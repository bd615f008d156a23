/*
 * Runs playlist work one intent at a time on a background worker: loading a playlist from a named
 * file, expanding the current playlist with tracks from string-array resources, and saving it.
 * Each outcome is reported to other components by broadcast intents. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so static helpers
 * such as readStatus and isLoading can report progress from any context. The loaded or expanded
 * playlist is kept in a static field shared by all instances. A CANCEL intent is handled in
 * onStartCommand, before queuing, by marking the running file store and expander cancelled, and
 * the handlers check those marks once their work returns.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272886_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the last value passed to setStatus; onDestroy and broadcastError read it directly
	 * instead of going through preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled; // cancellation state - will persist to next onStartCommand() and onHandleIntent() calls in the same service instance
	/**
	 * Static, so it is shared by every instance; it is set by a successful load or expand and by
	 * setCurrentPlaylist, and it is the source for expand and save.
	 */
	private static Playlist currentPlaylist; // current playlist

	/**
	 * Replaced on each load or save; onStartCommand and onDestroy flag it cancelled from the main
	 * thread while the worker may be using it.
	 */
	private volatile Playlist.PlaylistFile fileStore; // load & save action
	private volatile Playlist.PlaylistExpander expander; // expand action

	public Audio272886_PlaylistManager()
	{
		super("Audio272886_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file is read in full and is fresh enough; every other
	 * outcome returns null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING),
	 * which the caller forwards in its broadcast.
	 */
	private Playlist loadPlaylist(String name, long maxAgeMillisecs)
	{
		Playlist result = null;
		long now = 0;

		fileStore = new Playlist.PlaylistFile();
		if (fileStore != null)
		{
			try
			{
				now = System.currentTimeMillis();
				fileStore.read(this, name);

				// When the load is cancelled, the result stays null and the status is left as the
				// caller set it; a failed load is ERROR_LOADING.
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) // validate
				{
					// Example: a file saved 3600000 ms ago, checked against the one-day default of
					// 86400000, is FRESH; one saved 90000000 ms ago is STALE. A save time later
					// than now makes the age negative, which counts as STALE.
					long age = now - fileStore.savedAtMillis;
					// A max age of zero or less turns the age check off, so any readable file is
					// FRESH.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						result = fileStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (fileStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; setStatus writes this key with an enum
	 * name, so valueOf can parse it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name skips the write and falls through to ERROR_SAVING
	 * with an error broadcast; success returns early after the PLAYLIST_SAVED broadcast so the
	 * error path is not reached.
	 */
	private void savePlaylist(Playlist playlist, String name)
	{
		if (playlist != null && name != null && !"".equals(name))
		{
			setStatus(PlaylistStatus.SAVING);

			fileStore = new Playlist.PlaylistFile(playlist);
			if (fileStore == null)
			{
				return;
			}

			try
			{
				fileStore.write(this, name);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILENAME", name);
				this.sendBroadcast(broadcastIntent);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(name, null);
	}

	/**
	 * Uses commit rather than apply, so the value is written before the next step and readStatus
	 * callers see the current stage while the worker is still busy.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must call setStatus first; file name and playlist
	 * id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.STATUS", this.status.name());

		if (fileName != null)
		{
			broadcast.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			broadcast.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @see Service#onCreate
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * @see Service#onDestroy
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any running load or expansion, unless a save is in progress
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isReading() || fileStore.isWriting()))
		{
			fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// The expander is cancelled whatever the status, unlike the file store above.
		if (expander != null && (expander.isStarted() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager.action.LOAD".equals(action))
			{
				// Set before any checks, so readers see LOADING even when the name turns out to be
				// empty.
				this.setStatus(PlaylistStatus.LOADING);

				final String name = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (name != null && !"".equals(name))
				{
					Playlist result = loadPlaylist(name, maxAgeMillisecs);
					// Checks the instance flag as well as the file store, because a CANCEL can
					// arrive on the main thread while loadPlaylist runs; a cancelled read leaves
					// status at LOADING, and this branch replaces it.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) // cancellation success
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(name, null);
					}
					else if (result != null)
					{
						if (result != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILENAME", name);
							this.sendBroadcast(broadcastIntent);
						}
					}
					else // error loading playlist
					{
						// Reached for STALE, NOT_FOUND and ERROR_LOADING; receivers tell these
						// apart by the STATUS extra.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILENAME", name);
						this.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(name, null);
				}
			}
			else if ("com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the static current playlist, so a load or setCurrentPlaylist
				// must come first; without one the branch reports ERROR_EXPANDING with no id.
				Playlist result = null, playlist = currentPlaylist;
				if (playlist != null)
				{
					boolean save = false;
					String name;
					int filesResId = intent.getIntExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					name = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILENAME");
					// A null name passes this test; if saving is requested, savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(name) && intent.getBooleanExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					{
						save = true;
					}

					// A CANCEL handled before this intent came up in the queue stops expansion
					// before any resources are read.
					if (cancelled) // cancellation precondition
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.location = playlist.location;
								expander.info = playlist.info;
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								result = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Checked after build because a CANCEL on the main thread can cancel the
					// expander mid-run.
					if (expander != null && expander.isCancelled()) // cancellation result
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					}
					else if (result != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);

						if (result != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before the broadcast, so receivers
							// that call getCurrentPlaylist get the expanded one.
							currentPlaylist = result;
							broadcastIntent.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID", result.id);
							this.sendBroadcast(broadcastIntent);
						}

						if (save)
						{
							// Runs in the same worker call after the EXPANDED broadcast, moving
							// status on to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(result, name);
						}
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING) // not reported above
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlist.id);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again on valid input; with no current playlist or no
				// name it goes straight to ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);

				String name = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, name);
			}
			else if ("com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager.action.CANCEL".equals(action))
			{
				// preconditions handled by onStartCommand() callback
			}
		}
	}

	/**
	 * Runs on the main thread for each start, before the intent is queued, so a CANCEL takes
	 * effect while onHandleIntent is still busy with an earlier intent. The CANCEL intent is still
	 * passed on to the queue, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (fileStore != null)
				{
					fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
