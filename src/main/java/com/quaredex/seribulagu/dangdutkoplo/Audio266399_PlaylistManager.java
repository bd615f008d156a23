/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a CATEGORY_DEFAULT broadcast. A load reads a file through
 * Playlist.PlaylistFile and stores the result in the static currentPlaylist. An expand builds a
 * new playlist from that one plus four string-array resources, and can then save it. A save writes
 * currentPlaylist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, which the static isLoading, isSaving and isExpanding helpers read. Cancel
 * requests are acted on in onStartCommand, which flags and cancels the loader or expander in
 * flight.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the results as broadcasts.
 */
public class Audio266399_PlaylistManager extends IntentService {
	
	/**
	 * Last status this instance set. broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	
	private static final String PREFS_NAME="com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager";
	private static final String PREFS_STATUS="STATUS";

	// Intent actions
	private static final String ACTION_LOAD = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.action.CANCEL";

	// Intent extras
	protected static final String EXTRA_FILE_NAME = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_FILES_RES_ID = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_STATUS = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.STATUS";
	
	// Broadcast actions
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
	protected static final String BROADCAST_ERROR = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.broadcast.ERROR"; 

	/**
	 * Static, so the playlist outlives the service and is reachable through getCurrentPlaylist.
	 * Successful loads and expands replace it, and saves write it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Most recent reader or writer. onStartCommand and onDestroy mark it CANCELLED from the main
	 * thread while the worker uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request. Nothing in this class clears it, so later requests handled by the
	 * same instance also see it.
	 */
	private volatile boolean cancelled;
	
	public Audio266399_PlaylistManager() {
		super("Audio266399_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio266399_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when the read succeeded and the saved copy is fresh. Otherwise it
	 * returns null and leaves the reason in status. Example: maxAgeMillisecs 86,400,000 and a copy
	 * saved two days ago give ageMillisecs of about 172,800,000, so status becomes STALE and null
	 * comes back.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist=null;
		
		loader=new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the read, so a slow read does not count toward the playlist's age.
				final long now=System.currentTimeMillis();

				loader.read(this, fileName);

				// A failure records ERROR_LOADING. A cancellation returns null without changing
				// status, and onHandleIntent then sets CANCELLED_LOADING.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				
				long ageMillisecs=now-loader.savedAtMillis;
				
				// A saved time in the future gives a negative age, which also counts as stale. A
				// maxAgeMillisecs of 0 or less skips the check.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					setStatus(PlaylistStatus.STALE);
				else {
					playlist=loader.createPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status, so any component can call it while the service is stopped. It
	 * returns UNKNOWN if nothing was ever written. valueOf throws IllegalArgumentException if the
	 * stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences preferences=context.getSharedPreferences(Audio266399_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(Audio266399_PlaylistManager.PREFS_STATUS))
					status=PlaylistStatus.valueOf(preferences.getString(Audio266399_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist!=null && fileName!=null && !"".equals(fileName)) {

			setStatus(PlaylistStatus.SAVING);
			
			loader=new Playlist.PlaylistFile(playlist);
			if (loader!=null) {
				try {
					loader.write(this, fileName);

					setStatus(PlaylistStatus.SAVED);

					Intent intent=new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILE_NAME, fileName);
					sendBroadcast(intent);
					
					// Leaves here so a successful write skips the error report below.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously on the calling worker thread, so the status is stored before the
	 * next step or broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		
		SharedPreferences preferences=getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences!=null) {
			SharedPreferences.Editor editor=preferences.edit();
			if (editor!=null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The fileName and playlistId extras are attached only when non-null, so receivers must check
	 * which one is present.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent=new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName!=null)
			intent.putExtra(EXTRA_FILE_NAME, fileName);
		if (playlistId!=null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status=getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so during an expand all
		// three helpers return true.
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status=getStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Writes happen only after savePlaylist sets SAVING, so in practice only a read in
		// progress is marked CANCELLED here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state=Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		if (expander != null && (expander.isStarted() || expander.isRunning())){
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests on the worker thread, one
	 * Intent at a time. Cancel requests are handled in
	 * {@link #onStartCommand(Intent, int, int)}.
	 *
	 * @param intent The value passed to {@link
	 *        Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action=intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName=intent.getStringExtra(EXTRA_FILE_NAME);
				// The default maximum age is one day. A value of 0 or less accepts any age.
				final long maxAgeMillisecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName!=null && !"".equals(fileName)) {

					Playlist playlist=loadPlaylist(fileName, maxAgeMillisecs);
						
					// Cancellation wins over a result. A playlist that was read is then dropped,
					// not made current, and CANCELLED_LOADING is reported.
					if (cancelled || (loader != null && loader.isCancelled())|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist==null) {
						Intent playlistNotLoadedIntent=new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILE_NAME, fileName);
						sendBroadcast(playlistNotLoadedIntent);
					}
					else {
						if (playlist!=null) {
							Intent playlistLoadedIntent=new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							playlistLoadedIntent.putExtra(EXTRA_FILE_NAME, fileName);
							sendBroadcast(playlistLoadedIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the playlist already loaded. Without one, ERROR_EXPANDING is
				// broadcast with neither extra.
				final Playlist playlist=getCurrentPlaylist();
				if (playlist!=null) {
					final String playlistId=playlist.id;
					// A missing extra gives 0, which is not a valid resource ID, so all four IDs
					// must be supplied.
					final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName=intent.getStringExtra(EXTRA_FILE_NAME);
					// Saving needs the boolean extra and a file name that is not empty. A null
					// name still passes this test and reaches savePlaylist, which reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding=(!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist=null;
					} else if(playlist!=null) {
						final Resources resources=getResources();
						if (resources!=null) {
							// Kept in the field so a cancel arriving during addTracks can reach
							// it. The new playlist takes id and name from the current one, then
							// creator, location, info and image.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander!=null) {
								final String[] files=resources.getStringArray(filesResId);
								final String[] titles=resources.getStringArray(titlesResId);
								final String[] descriptions=resources.getStringArray(descriptionsResId);
								final String[] trackTypes=resources.getStringArray(trackTypesResId);
								
								expander.creator=playlist.creator;
								expander.location=playlist.location;
								expander.info=playlist.info;
								expander.image=playlist.image;
								
								expandedPlaylist= expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
								expandedPlaylist=null;
						}
						else
							expandedPlaylist=null;
					}
					else expandedPlaylist=null;
					
					// As in the load path, a cancellation found after building wins over any
					// result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist!=null) {
							Intent expandedIntent=new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// Listeners hear EXPANDED first and then PLAYLIST_SAVED or an error.
						// Status ends as SAVED or ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING) { // not reported above
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
					// A missing current playlist or file name ends in ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILE_NAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// This runs on the main thread before the intent is queued, so a cancel reaches a request
		// that onHandleIntent is still working on. The cancel intent is still passed to super, and
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled=true;
			if (loader!=null)
				loader.state=Playlist.PlaylistFile.FileState.CANCELLED;
			if (expander!=null)
				expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
