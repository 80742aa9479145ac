/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each result through local broadcasts. onHandleIntent dispatches on the intent action. Load reads
 * a file through a Playlist.PlaylistLoader and checks its age, expand builds a new playlist from
 * four resource string arrays, and save writes the current playlist. Every step records its
 * PlaylistStatus both in a field and in private shared preferences, so the static is* helpers can
 * read progress through any ContextWrapper. The static currentPlaylist links the actions: load and
 * expand store into it, while expand and save read it, so a load or a setCurrentPlaylist call must
 * come first.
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

import static com.calrera.lagurohanikristen.PlaylistStatus.*;

public class Audioplayer_1606711367_45f54d2a7f_PlaylistManager extends IntentService {
    /**
     * Receivers can build broadcast action names from this prefix, which getActionPrefix returns;
     * the extras use a different prefix, EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.calrera.lagurohanikristen.Audioplayer_1606711367_45f54d2a7f.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.calrera.lagurohanikristen.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the status string under PROP_STATUS.
     */
    private static final String prefName = "com.calrera.lagurohanikristen.Audioplayer_1606711367_45f54d2a7f.PlaylistManager";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String PROP_STATUS = "STATUS";
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a service instance and stays reachable through
     * getCurrentPlaylist after the service stops.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1606711367_45f54d2a7f_PlaylistManager() {
        super("Audioplayer_1606711367_45f54d2a7f_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because fileCacheMaxAge > 0 is
     * false, so any file that reads cleanly is accepted. Intents without this extra get the
     * one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606711367_45f54d2a7f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, failed or cancelled, and status tells these
     * cases apart. A cancelled load leaves status at LOADING, and onHandleIntent then turns it
     * into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long fileCacheMaxAge) {
        Playlist result = null;
        if ((loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // The clock is read before the load, so the age is measured from the start of the
                // read.
                long nowTime = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = nowTime - loader.timestamp;
                    // With maxAge 86400000 and a timestamp 90000000 ms before nowTime, the age is
                    // 90000000 > 86400000, so the result is STALE and null is returned. A negative
                    // age, from a timestamp later than now, also counts as stale.
                    if (fileCacheMaxAge > 0L && (playlistAge < 0 || playlistAge > fileCacheMaxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.isFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Reads the preferences, not the field, so callers need no service instance. Enum valueOf
     * throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PROP_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty name gives ERROR_SAVING and an error broadcast. Otherwise the
     * status goes to SAVED with a saved broadcast, or to ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(SAVING);
            if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PROP_STATUS, status);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String property, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor propsEdit = pref.edit();
            if (propsEdit != null) {
                propsEdit.putString(property, status.name());
                propsEdit.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so setStatus must run before this call; receivers
     * tell the kind of error apart by that value.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; other reads or writes are marked cancelled before
        // the service goes away.
        if (status != SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than 86400000 ms (one day) counts as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAge);
                    // expander can be left over from an earlier expand in this same instance, and
                    // its cancelled state also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status here holds the reason for the null result, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // The ids default to 0, and Resources.getStringArray throws NotFoundException for
                // an id that does not exist, so callers need to supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns off the save. A null name with the flag set still reaches
                // savePlaylist, which rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(playlistFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] urls = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // These fields are copied from the current playlist so the expanded
                            // playlist keeps its URL prefix, media types and base name.
                            expander.urlPrefix = playlist.urlPrefix;
                            expander.audioType = playlist.audioType;
                            expander.imageType = playlist.imageType;
                            expander.baseName = playlist.baseName;
                            expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so an expansion cancelled part way
                // through is reported as CANCELLED_EXPANDING even if it built a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(EXPANDED);
                    // AudioService gets the new playlist before the broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // When a save follows, the final status is SAVED or ERROR_SAVING, not
                    // EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. Setting it here first means a null
                // current playlist still passes through SAVING before ERROR_SAVING.
                setStatus(SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread, so the running load or expand is flagged at once
            // instead of waiting in the queue. cancelled is never reset, so any intent this
            // instance handles later is reported as cancelled.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which marks an active loader or expander as
                // cancelled a second time.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, where a cancel action does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
