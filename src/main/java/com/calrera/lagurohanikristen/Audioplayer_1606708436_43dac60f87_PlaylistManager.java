/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, then reports each outcome through local broadcasts. Each step is recorded in the
 * volatile status field and also committed to a private SharedPreferences entry, so the static
 * status queries can read progress from any ContextWrapper. A load reads a file, checks its age
 * and stores the playlist in the static currentPlaylist. An expand builds a fuller playlist from
 * that current one plus four string-array resources, and can save it afterwards. Cancel intents
 * are caught in onStartCommand on the main thread, which sets a flag and cancels the active loader
 * or expander.
 */
package com.calrera.lagurohanikristen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606708436_43dac60f87_PlaylistManager extends IntentService
{
    /**
     * Set on the main thread by a cancel intent and read on the worker thread, so it is volatile;
     * it is never cleared once set in this instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy read it from the main thread
     * to cancel a running read or write.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value persisted by setStatus and is sent as EXTRA_STATUS in not-loaded and error
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance: loads and expands replace it, while expands
     * and saves read it.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    static Playlist getCurrentPlaylist() {return currentPlaylist;}
    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    /**
     * Same string as ACTION_PREFIX, so callers can build the broadcast action names; extras use
     * the different EXTRA_PREFIX.
     */
    public static String getActionPrefix() {return "com.calrera.lagurohanikristen.Audioplayer_1606708436_43dac60f87.PlaylistManager.";}
    private static final String STATUS = "STATUS";
    private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String PREFID_PLAYLISTMANAGER = "com.calrera.lagurohanikristen.Audioplayer_1606708436_43dac60f87.PlaylistManager";
    private static final String ACTION_PREFIX = "com.calrera.lagurohanikristen.Audioplayer_1606708436_43dac60f87.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.calrera.lagurohanikristen.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast." + PLAYLIST_LOADED;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast." + PLAYLIST_NOT_LOADED;
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast." + PLAYLIST_EXPANDED;
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast." + PLAYLIST_SAVED;
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests maxAge > 0 first.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606708436_43dac60f87_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values are enum names written by
     * saveStatus, which valueOf turns back into constants.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFID_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS))
        {
            res = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return res;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may also save
     * its result.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The field and the stored preference are updated together so in-process broadcasts and
     * cross-component queries agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * commit() writes synchronously, which blocks the worker thread until the status is on disk.
     */
    private void saveStatus(String key, PlaylistStatus statusValue)
    {
        SharedPreferences prefs = getSharedPreferences(PREFID_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, statusValue.name());
                editor.commit();
            }
        }
    }

    public Audioplayer_1606708436_43dac60f87_PlaylistManager()
    {
        super("Audioplayer_1606708436_43dac60f87_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every result path sends through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a load's read or write is marked cancelled
        // here.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isReading() || loader.isWriting())
                {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isExpanding() || expander.isBuilding()) {expander.cancel();}
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs before the intent is queued, so a cancel takes effect while an
        // earlier job is still inside onHandleIntent; the cancel intent is still queued afterwards
        // and reaches the empty branch below.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null) {loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;}
            if (expander != null) {expander.cancel();}
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
			setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default only applies when the extra is absent; createLoadIntent always
            // sets 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));
			Playlist result = null;
            if ((filename != null) && !"".equals(filename))
            {
                result = loadPlaylist(filename, maxAge);
            } else
                {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
                }
            // Checked after the load returns, so a cancel overrides whatever status loadPlaylist
            // set.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
                return;
            }
            if (result != null)
            {
                if (result != null)
                {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers can fetch it with
                    // getCurrentPlaylist.
                    currentPlaylist = result;
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcaster.sendBroadcast(playlistLoadedIntent);
                }
            } else
                {
                    // The status sent here is the one loadPlaylist left, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(playlistNotLoadedIntent);
                }
        } else
        if (ACTION_EXPAND.equals(action))
        {
			setStatus(PlaylistStatus.EXPANDING);
            Playlist result = null;
			Playlist playlist = currentPlaylist;
			if (playlist != null)
			{
                // A missing id reads as 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers must supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and the job ends
                // as ERROR_SAVING.
                boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled)
                {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
                } else
                    {
                        Resources resources;
                        if (((playlist != null) && ((resources = getResources()) != null)))
                        {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copied from the current playlist so the built playlist keeps its
								// URL prefix, types and base name.
								expander.urlPrefix = playlist.urlPrefix;
								expander.audioType = playlist.audioType;
								expander.imageType = playlist.imageType;
								expander.baseName = playlist.baseName;
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                // The expander may be cancelled from the main thread while expand or build runs.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
                }
                if (result != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast is sent.
					AudioService.onPlaylistExpanded(result);
                    if (result != null)
                    {
						Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(playlistExpandedIntent);
                    }
                    // Saving happens after the expanded broadcast, so status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (save)
                    {
                        savePlaylist(result, filename);
                    }
                } else
                    {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
						return;
                    }
            } else
                {
					// No current playlist exists to expand, so the error carries neither filename
					// nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
                }
        } else
        if (ACTION_SAVE.equals(action))
        {
			setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an error.
            savePlaylist(currentPlaylist, filename);
        } else
        if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Returns null on cancel, failure, stale, missing file or IOException. A cancel leaves the
     * status at LOADING; a failure without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load, so the age is measured from when loading began.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long playlistAge = (currentTime - loader.timestamp);
                    // Example: timestamp 1,000, now 90,000,000 and maxAge 86,400,000 give an age
                    // of 89,999,000, which exceeds the limit, so STALE; a timestamp after now
                    // gives a negative age and is also stale.
                    if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge)))
                    {
						setStatus(PlaylistStatus.STALE);
						return null;
                    } else
                        {
							result = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						}
                } else if (loader.isFailed())
                {
					setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e)
                {
					result = null;
					setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e)
                    {
						e.printStackTrace();
						result = null;
						setStatus(PlaylistStatus.ERROR_LOADING);
                    }
        }
        return result;
    }

    /**
     * Every path that does not return after a successful save ends with ERROR_SAVING and an error
     * broadcast; SAVING is set first so onDestroy leaves this loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
			setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
                } catch (IOException e)
                    {
						e.printStackTrace();
                    }
            }
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * Sends the status field as it is at call time; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}
}
