/*
 * Runs playlist jobs one at a time on a background worker: loading a playlist file, expanding the
 * current playlist from string-array resources, saving it to a file, and cancelling.
 * onHandleIntent picks the job by the intent's action. Each job records its progress with
 * setStatus, which keeps the status in a field and also in shared preferences, so the static
 * checks such as isLoadingOrExpanding can read it from any component. Results go out as local
 * broadcasts carrying the file name, playlist id or status. The static currentPlaylist is the link
 * between jobs: a load or expand sets it, and EXPAND and SAVE read it. A CANCEL intent is handled
 * in onStartCommand on the main thread and marks the running loader or expander cancelled.
 */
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

public class Audioplayer_1606716969_82e8e8c845_PlaylistManager extends IntentService {

//----------------------------------------------------------------------------------------------------------------------

  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and mark these cancelled
   * while onHandleIntent is still using them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * In-memory copy of the last status passed to setStatus; broadcastError and the
   * PLAYLIST_NOT_LOADED broadcast read their STATUS extra from here.
   */
  private volatile PlaylistStatus status;
  /**
   * Set in onCreate, so every broadcast sent from onHandleIntent has a broadcaster to use.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * Static, so it outlives a single service instance; set by a successful load or expand, or by
   * setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND paths check it to report a
   * cancel instead of a result.
   */
  private volatile boolean cancelled;

  private static final String PREF_STATUS = "STATUS";
  /**
   * Preferences file holding the status, so getStatus works without a running service instance.
   */
  private static final String PREFS_PLAYLIST_MANAGER = "com.calrera.lagurohanikristen.Audioplayer_1606716969_82e8e8c845.PlaylistManager";


//----------------------------------------------------------------------------------------------------------------------

  public Audioplayer_1606716969_82e8e8c845_PlaylistManager() {
    super(Audioplayer_1606716969_82e8e8c845_PlaylistManager.class.getSimpleName());

    // Default values
    status = PlaylistStatus.UNKNOWN;
    cancelled = false;
  }

//----------------------------------------------------------------------------------------------------------------------

  /**
   * Call this function from outside to have this Service load a playlist in the background.
   * @param context the context used to create the Intent
   * @param playlistFile path and filename of the playlist data file to load.
   * @return the Intent you can use to start the Service
   */
  static Intent createLoadIntent(final Context context, final String playlistFile) {
    // This action string is the one onHandleIntent matches to run the load path.
    final Intent i = new Intent("com.calrera.lagurohanikristen.Audioplayer_1606716969_82e8e8c845.PlaylistManager.action.LOAD",
      null, context, Audioplayer_1606716969_82e8e8c845_PlaylistManager.class);
    i.putExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.FILENAME", playlistFile);
    // A max age of 0 turns off the age check in loadPlaylist, so a load started this way accepts a
    // file of any age; without this extra onHandleIntent would use one day.
    i.putExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return i;
  }

  /**
   * Returns null on cancel, failure, a stale file, a missing file or a read error. All but a
   * cancel set a status; a cancel leaves LOADING for the caller to report. On success the status
   * is FRESH and AudioService gets the playlist before the caller broadcasts.
   */
  private Playlist loadPlaylist(final String playlistFile, final long maxAgeMillis) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null) {
      return playlist;
    }

    try {
      // Taken before the load, so the file's age is measured against the moment the request began
      // rather than after the read.
      final long nowMillis = System.currentTimeMillis();
      playlistLoader.load(this, playlistFile);

      // A cancel is set from the main thread through the loader's state; it returns null without a
      // status so onHandleIntent can report CANCELLED_LOADING.
      if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
        if (playlistLoader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }

      // Check expiration
      final long millisecsSinceLastUpdate = nowMillis - playlistLoader.timestamp;
      // Example: with a max age of 86400000 and a file stamped 172800000 ms before now, the age
      // exceeds the limit, so the result is STALE; a timestamp in the future gives a negative age
      // and is also STALE.
      if (maxAgeMillis > 0 &&
          (millisecsSinceLastUpdate < 0 || millisecsSinceLastUpdate > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }

      playlist = playlistLoader.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);

      AudioService.onPlaylistLoaded(playlist);

    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so it has to be caught first to be
      // reported as NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

//----------------------------------------------------------------------------------------------------------------------

  static PlaylistStatus getStatus(final ContextWrapper wrapper) {
    // Stays UNKNOWN when nothing has been stored yet, for example before any job has run.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences p = wrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (p != null && p.contains(PREF_STATUS)) {
      // saveStatus stores the enum's name, so valueOf turns it back into the same constant.
      status = PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Matches the start of this service's action and broadcast names, for example the prefix
   * followed by action.LOAD; the extra keys do not start with it.
   */
  public static String getPrefix() {
    return "com.calrera.lagurohanikristen.Audioplayer_1606716969_82e8e8c845.PlaylistManager.";
  }

//----------------------------------------------------------------------------------------------------------------------

  static void setCurrentPlaylist(final Playlist playlist) {
    // Lets other code install the playlist that EXPAND and SAVE work on without running a load.
    Audioplayer_1606716969_82e8e8c845_PlaylistManager.currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist or a null or empty file name skips the save and falls through to
    // ERROR_SAVING.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }

      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // Sent after SAVED is stored, so a receiver that calls getStatus sees the final state.
        broadcastPlaylistSaved(filename);
        return;
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }

    // Reached on bad input or after an IOException; the status is set before broadcastError
    // because that method copies the current status into its STATUS extra.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(final PlaylistStatus playlistStatus) {
    status = playlistStatus;
    // Both copies are updated together: the field serves the broadcasts in this instance, and the
    // preference serves the static checks used by other components.
    saveStatus(PREF_STATUS, playlistStatus);
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent i = new Intent();
    i.setAction("com.calrera.lagurohanikristen.Audioplayer_1606716969_82e8e8c845.PlaylistManager.broadcast.PLAYLIST_SAVED");
    i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    i.putExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(i);
  }

  private void saveStatus(final String name, final PlaylistStatus playlistStatus) {
    final SharedPreferences p = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (p != null) {
      final SharedPreferences.Editor e = p.edit();
      if (e != null) {
        e.putString(name, playlistStatus.name());
        // commit writes synchronously, unlike apply, so the new status can already be read through
        // getStatus by the time the broadcast that follows is received.
        e.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId) {
    final Intent i = new Intent();
    i.setAction("com.calrera.lagurohanikristen.Audioplayer_1606716969_82e8e8c845.PlaylistManager.broadcast.ERROR");
    i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    // The field starts as UNKNOWN and only setStatus changes it, so name() always has a value
    // here.
    i.putExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      i.putExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      i.putExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(i);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper wrapper) {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
    final PlaylistStatus status = getStatus(wrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
    final PlaylistStatus status = getStatus(wrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

//----------------------------------------------------------------------------------------------------------------------

  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts sent this way stay inside the app process, so receivers must register with
    // LocalBroadcastManager to get them.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel reading the playlist (but not if it's being saved)
    if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
      playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    }

    if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isBuilding())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      // The Service was started with an order to load a new playlist
      if ("com.calrera.lagurohanikristen.Audioplayer_1606716969_82e8e8c845.PlaylistManager.action.LOAD".equals(action)) {
        // Stored before any work starts, so isLoadingOrExpanding is true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String playlistFile = intent.getStringExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.FILENAME");
        // One day in milliseconds is used only when the extra is absent; createLoadIntent always
        // supplies 0.
        final long maxAgeMillis = intent.getLongExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.MAX_AGE_MILLISECS",
          86400000L);

        // A missing or empty file name is reported as an ERROR broadcast with ERROR_LOADING,
        // without touching the loader.
        if (playlistFile == null || "".equals(playlistFile)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFile, null);
          return;
        }

        final Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);
        // Checked after the load returns, so a cancel from any of the three sources replaces
        // whatever status loadPlaylist left.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
            (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFile, null);
          return;
        }

        if (playlist != null) {
          if (playlist != null) {
            final Intent i = new Intent();
            i.setAction("com.calrera.lagurohanikristen.Audioplayer_1606716969_82e8e8c845.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            // Stored before the broadcast goes out, so a receiver calling getCurrentPlaylist gets
            // the new playlist.
            Audioplayer_1606716969_82e8e8c845_PlaylistManager.currentPlaylist = playlist;

            i.putExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.FILENAME", playlistFile);
            i.putExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(i);
          }
          return;
        }

        final Intent i = new Intent();
        i.setAction("com.calrera.lagurohanikristen.Audioplayer_1606716969_82e8e8c845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Carries whatever loadPlaylist left: STALE, NOT_FOUND, or ERROR_LOADING, also after a
        // failed read.
        i.putExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.STATUS", status.name());
        i.putExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.FILENAME", playlistFile);
        broadcaster.sendBroadcast(i);

        // The Service was started with an order to expand the current playlist
      } else if ("com.calrera.lagurohanikristen.Audioplayer_1606716969_82e8e8c845.PlaylistManager.action.EXPAND".equals(action)) {
        // EXPANDING is stored first so isExpanding and the combined checks report it while
        // resources are read and built.
        setStatus(PlaylistStatus.EXPANDING);
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // Get the arguments from the intent
        final String playlistId = currentPlaylist.id;
        // Each id names a string-array resource read below; the four arrays are passed together to
        // expand.
        final int filesResId = intent.getIntExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = intent.getIntExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = intent.getIntExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId = intent.getIntExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String filename = intent.getStringExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.FILENAME");
        // Saving needs both the flag and a non-empty name; a null name still passes this test, and
        // savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename) &&
                                           intent.getBooleanExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        // Expand the audio resources into the current playlist
        Playlist playlist;
        // A cancel that arrived before expansion began stops here, before any resources are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;

        } else {
          playlist = null;
          if (currentPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // The new expander keeps the current playlist's id and name and copies its URL
              // prefix, types and base name below.
              playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

              if (playlistExpander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Pass the settings to the PlaylistExpander
                playlistExpander.urlPrefix = currentPlaylist.urlPrefix;
                playlistExpander.audioType = currentPlaylist.audioType;
                playlistExpander.imageType = currentPlaylist.imageType;
                playlistExpander.baseName = currentPlaylist.baseName;

                // Expand the playlist
                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }

        // The cancel is checked first, so a cancelled expansion reports CANCELLED_EXPANDING even
        // if build returned a playlist.
        if ((playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;

          // The playlist was expanded
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService gets the expanded playlist before currentPlaylist is replaced and the
          // broadcast goes out.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null) {
            final Intent i = new Intent();
            i.setAction("com.calrera.lagurohanikristen.Audioplayer_1606716969_82e8e8c845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            Audioplayer_1606716969_82e8e8c845_PlaylistManager.currentPlaylist = playlist;

            i.putExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(i);
          }

          // Save the expanded playlist to a file
          if (saveAfterExpanding) {
            // After this the status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            savePlaylist(playlist, filename);
          }

        // The playlist was not expanded
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }

      // The Service was started with an order to save the current playlist to a file
      } else if ("com.calrera.lagurohanikristen.Audioplayer_1606716969_82e8e8c845.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever currentPlaylist holds; if no load or expand has set it, savePlaylist
        // reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.calrera.lagurohanikristen.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);

      // The Service was started with an order to cancel playlist loading
      } else if ("com.calrera.lagurohanikristen.Audioplayer_1606716969_82e8e8c845.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // onStartCommand runs on the main thread even while onHandleIntent is busy with an earlier
    // intent, so the cancel reaches work already running instead of waiting in the queue behind
    // it.
    if (intent != null && "com.calrera.lagurohanikristen.Audioplayer_1606716969_82e8e8c845.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

//----------------------------------------------------------------------------------------------------------------------

}
