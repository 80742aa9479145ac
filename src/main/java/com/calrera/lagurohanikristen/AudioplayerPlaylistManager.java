/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static status helpers can query progress
 * from any context. A load reads a file through PlaylistLoader and, if fresh enough, becomes
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus string-array
 * resources and may save it, and a save writes currentPlaylist. Cancel requests are acted on in
 * onStartCommand, on the main thread, by flagging the loader, expander and cancelled field that
 * the worker checks.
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

public class AudioplayerPlaylistManager extends IntentService
{
	/**
	 * All four actions and the five broadcast actions begin with the string getActionPrefix
	 * returns.
	 */
	private static final String ACTION_LOAD = "com.calrera.lagurohanikristen.Audioplayer_1606712237_5023d80344.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.calrera.lagurohanikristen.Audioplayer_1606712237_5023d80344.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.calrera.lagurohanikristen.Audioplayer_1606712237_5023d80344.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.calrera.lagurohanikristen.Audioplayer_1606712237_5023d80344.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.calrera.lagurohanikristen.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.calrera.lagurohanikristen.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.calrera.lagurohanikristen.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calrera.lagurohanikristen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calrera.lagurohanikristen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calrera.lagurohanikristen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.calrera.lagurohanikristen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.calrera.lagurohanikristen.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.calrera.lagurohanikristen.PlaylistManager.extra.STATUS";

	private static final String PLAYLIST_LOADED = "com.calrera.lagurohanikristen.Audioplayer_1606712237_5023d80344.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.calrera.lagurohanikristen.Audioplayer_1606712237_5023d80344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.calrera.lagurohanikristen.Audioplayer_1606712237_5023d80344.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.calrera.lagurohanikristen.Audioplayer_1606712237_5023d80344.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.calrera.lagurohanikristen.Audioplayer_1606712237_5023d80344.PlaylistManager.broadcast.ERROR";

	/**
	 * Status is kept in this preferences file under the key "STATUS", written by putStatus and
	 * read by readStatus.
	 */
	private static final String PREFS_NAME = "com.calrera.lagurohanikristen.Audioplayer_1606712237_5023d80344.PlaylistManager";
	
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The worker replaces these for each load, save or expand while onStartCommand and onDestroy
	 * flag them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared, so later load and expand requests handled by
	 * this instance also report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a service instance; load and expand results are stored here, and
	 * expand and save read from it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;


	public AudioplayerPlaylistManager()
	{
		super("Audioplayer_1606712237_5023d80344_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return "com.calrera.lagurohanikristen.Audioplayer_1606712237_5023d80344.PlaylistManager.";
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name, which putStatus
	 * only ever writes from an enum constant, is turned back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			playlistStatus = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}
	
	private void putStatus(String key, PlaylistStatus playlistStatus)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, which only blocks the worker thread since setStatus
				// is called from the intent handling path.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();

		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which failure occurred, for example ERROR_LOADING
		// versus CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * would instead get the 86400000 ms (one day) default.
	 */
	static Intent loadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets the final status itself and returns null unless the file was
				// read as FRESH.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation wins even when a playlist was read, so currentPlaylist is then left
				// unchanged, although AudioService.onPlaylistLoaded has already been told about it
				// inside loadPlaylist.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					broadcastPlaylistLoaded(filename, playlist);
				}
				else
				{
					// The status carried here (STALE, NOT_FOUND, ERROR_LOADING or still LOADING)
					// tells receivers why nothing was loaded.
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a playlist already stored by a load, an earlier expand or
				// setCurrentPlaylist.
				final Playlist loadedPlaylist = currentPlaylist;

				if (loadedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = loadedPlaylist.id;
				
				// Each ID must name a string-array resource; a missing extra yields 0, which
				// getStringArray rejects with Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);			
				// A null filename passes this check, so with the flag set savePlaylist is still
				// reached and then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				
				if (cancelled) //abort before you even begin
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else if (loadedPlaylist != null)
				{
					final Resources res = getResources();

					if (res != null)
					{
						// Stored in the field before the long expand so a cancel arriving
						// meanwhile can reach it.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

						if (expander != null)
						{
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descr = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							// Copies these settings so the expanded playlist builds its entries
							// the same way as the loaded one.
							expander.urlPrefix = loadedPlaylist.urlPrefix;
							expander.audioType = loadedPlaylist.audioType;
							expander.imageType = loadedPlaylist.imageType;
							expander.baseName = loadedPlaylist.baseName;

							expandedPlaylist = expander.expand(
									files, titles, descr, trackTypes).build();
						}
					}
				}

				// A cancelled expander is reported as cancelled even if build returned a playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{					
					// Status and AudioService are updated before the broadcast, and the broadcast
					// stores currentPlaylist, so a save runs only after receivers have been
					// notified.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					broadcastPlaylistExpanded(expandedPlaylist);
					
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// With no current playlist, savePlaylist reports ERROR_SAVING instead of writing.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				final long date_now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					// With the default one-day limit, a file stamped two days ago gives fileAge
					// 172800000 > 86400000, so it is STALE and null is returned; a timestamp in
					// the future gives a negative age and is also STALE.
					final long fileAge = date_now - playlistLoader.timestamp;
					
					if (maxMillisecs > 0 && (fileAge < 0 || fileAge > maxMillisecs)) //playlist too old for use?
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only this branch returns a playlist and marks it FRESH.
						playlist = playlistLoader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field so a cancel request or onDestroy acts on this save's loader.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if (playlistLoader == null)
		{
			return;
		}
		
		try
		{		
			playlistLoader.save(this, filename);			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the stored copy in step; the field feeds broadcasts and onDestroy, the
	 * stored copy feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		putStatus("STATUS", status);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		// IntentService queues intents behind the one being handled, so cancelling here, on the
		// main thread, reaches a running load or expand at once; the queued cancel intent itself
		// does nothing in onHandleIntent.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which also flags any loader still reading
			// or writing.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		//a save in progress is left to finish
		if (status != PlaylistStatus.SAVING)
		{
			// Only a loader that is still reading or writing is flagged; an idle or finished one
			// is left as it is.
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status, as long as it is still expanding or
		// building.
		if (expander != null && (expander.isExpanding() || expander.isBuilding()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;		
	}
	
	/**
	 * currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist gets the
	 * playlist this broadcast announces.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent broadcast = new Intent();

			broadcast.setAction(PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			setCurrentPlaylist(playlist);
			
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		final Intent broadcast = new Intent();
		
		broadcast.setAction(PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left behind, the only record of why loading gave no
		// playlist.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			final Intent broadcast = new Intent();

			broadcast.setAction(PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// As with loading, the expanded playlist becomes current before receivers hear of it.
			setCurrentPlaylist(expandedPlaylist);
			
			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);	
			broadcastManager.sendBroadcast(broadcast);
		}
	}
}
