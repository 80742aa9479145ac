package com.calrera.lagurohanikristen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Asynchronously manages loading, expanding and saving playlists. */
public class Audioplayer_1606710511_085ce39673_PlaylistManager extends IntentService {
	
	/** Prefix of this class' actions and broadcasts. */
	private static final String PREFIX = "com.calrera.lagurohanikristen.Audioplayer_1606710511_085ce39673.PlaylistManager.";
	/** Name of the preferences file that holds the last status. */
	private static final String PREFS_NAME = "com.calrera.lagurohanikristen.Audioplayer_1606710511_085ce39673.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.calrera.lagurohanikristen.PlaylistManager.extra.";
    private static final String STATUS_KEY = "STATUS";
	/**
	 * Default maximum age when a load intent carries no age extra: 1000 × 60 × 60 × 24 =
	 * 86,400,000 ms. A file modified 25 hours ago (90,000,000 ms) counts as stale.
	 */
	private static final long ONE_DAY_MILLISECS = 1000L * 60 * 60 * 24;
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because onStartCommand and onDestroy read and write it on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and can be read or replaced through
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because a cancel request in onStartCommand changes these on the main thread while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/** Creates an IntentService.  Invoked by your subclass's constructor. */
	public Audioplayer_1606710511_085ce39673_PlaylistManager() { super("Audioplayer_1606710511_085ce39673_PlaylistManager"); }
	
	/** Gets a string that can be used as a prefix for this class'
	 *  broadcasts.  Returns only the prefix--not
	 *  fully-qualified broadcast event identifiers. */
	public static String getPrefix() { return PREFIX; }
	
	/** Saves the playlist status to preferences under the given key. */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences mPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (mPrefs != null) {
			SharedPreferences.Editor ed = mPrefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so a readStatus call from another component sees
				// this value as soon as this returns.
				ed.commit();
			}
		}
	}
	
	/** Sets the current playlist status and saves it to preferences. */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every change is persisted so isLoading, isSaving and isExpanding can answer without a
		// reference to the running service.
		saveStatus(STATUS_KEY, status);
	}
	
	/** Gets the last-reported playlist status, as read from preferences. */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (mPrefs != null) {
			if (mPrefs.contains(STATUS_KEY)) {
				// A stored name that is not a PlaylistStatus constant makes valueOf throw.
				savedStatus = PlaylistStatus.valueOf(mPrefs.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return savedStatus;
	}
	
	/** Creates an intent that can be used to start a load.
	 *  @param context - Context to use in creating the intent.
	 *  @param filename - Name of the playlist file. */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606710511_085ce39673_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never treat the file as stale
		return intent;
	}
	
	/** Loads a playlist from a file.
	 * @param filename - name of the playlist file to load.
	 * @param maxAgeMillis - if positive, don't attempt to load files older than this many milliseconds;
	 *                      if zero, ignore field and always load. */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so time spent opening does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If open was cancelled, no status is set here, null is returned and the caller
				// reports the cancel. A failure without an exception is ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					// A negative age means the modification time is in the future, and that also
					// counts as stale. With maxAgeMillis 0 the age is never checked.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace(); // log the error
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
		// them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Runs on one worker thread and handles intents one at a time, in arrival order.
		Playlist playlist;
		if (workIntent != null) {
			final String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoading reports true
				// as soon as the intent is handled.
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit. createLoadIntent passes 0, which disables
				// the age check.
				long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// The cancel check comes first, so a playlist that finished loading before the
				// cancel is still reported as cancelled and is not stored.
				if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
						|| playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist changes only on success, so a failed load keeps the
						// previous playlist.
						loadedPlaylist = playlist;
						intent.putExtra(EXTRA_FILENAME, filename);
						intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent);
					}
				}
				else {
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells the receiver why the load failed: STALE, NOT_FOUND or
					// ERROR_LOADING.
					intent.putExtra(EXTRA_STATUS, status.name());
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last load or setLoadedPlaylist call,
				// not on a file named in the intent.
				playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// All four ids must be supplied. 0 is never a valid resource id, and
					// getStringArray throws for it.
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveFile = !"".equals(filename) &&
							workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] trackTypes = res.getStringArray(trackTypesResId);
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
                                playlistExpander.urlPrefix = playlist.urlPrefix;
                                playlistExpander.audioType = playlist.audioType;
                                playlistExpander.imageType = playlist.imageType;
                                playlistExpander.baseName = playlist.baseName;
								// The arrays are passed in the order files, titles, descriptions,
								// track types.
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded tracks.
							loadedPlaylist = expandedPlaylist;
							intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent);
						}
						// Saving happens after the EXPANDED broadcast, so receivers get it before
						// SAVED or ERROR.
						if (saveFile) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves loadedPlaylist. A null playlist or filename ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/** Saves the specified playlist to a file. */
	private void savePlaylist(Playlist playlist, String filename) {
		// Every path that does not reach a successful save ends in ERROR_SAVING plus an error
		// broadcast, including null or empty arguments.
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// playlistLoader now points at the saver. onDestroy leaves it alone while the status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace(); // log the error
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/** Broadcasts a PLAYLIST_SAVED event. */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Broadcasts an ERROR event. */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, so a cancel takes effect while a long
		// job is still running on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) { playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED; }
				if (playlistExpander != null) { playlistExpander.cancel(); }
				// stopSelf ends the service, which runs onDestroy.
				stopSelf();
			}
		}
		// The super call queues every intent for onHandleIntent, including CANCEL, which is
		// ignored there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/** Returns a reference to the most recently loaded or expanded playlist,
	 *  or null if there is none. */
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	/** Sets the playlist that the manager expands and saves. */
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	
	/** Queries whether the playlist manager is loading a playlist.
	 *  @param context - a context wrapper.
	 *  @return Returns true if the last status is loading or expanding. */
	static boolean isLoading(ContextWrapper context) {
		// Reads the persisted status, so a status from a load that never finished still reports
		// true.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/** Queries whether the playlist manager is saving a playlist.
	 *  @param context - ContextWrapper object.
	 *  Returns true if the last status is saving or expanding. */
	static boolean isSaving(ContextWrapper context) {
		// EXPANDING counts as saving because an expansion may save the file afterwards.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (mPrefs != null) {
			if (mPrefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(mPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/** Queries whether the playlist manager is expanding
	 *  tracks in a playlist.
	 *  @param context - a ContextWrapper object.
	 *  @return Returns true if the last status is expanding. */
    static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/** Stops any operations in progress. */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that is pending or running is cancelled, and never during a save.
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is.
		if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isBuilding())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
