/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by the Intent action, and reports the outcome to in-process receivers through local
 * broadcasts. One static playlist is shared between callers and the worker: a successful load or
 * expand replaces it, and expand and save read it. Every status change is kept in a volatile field
 * and also written to private shared preferences, so the static queries such as isLoading can read
 * progress from any context without a service instance. A cancel request is handled in
 * onStartCommand on the main thread. It sets flags that the worker checks after loading or
 * expanding, then asks the service to stop.
 */
package com.belvevio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1618480260_647edb028f_PlaylistManager extends IntentService {

	/**
	 * Acted on in onStartCommand before the intent is queued, so it reaches work that is already
	 * running.
	 */
	private static final String ACTION_CANCEL = "com.belvevio.Audioplayer_1618480260_647edb028f.PlaylistManager.action.CANCEL";

	private static final String ACTION_EXPAND = "com.belvevio.Audioplayer_1618480260_647edb028f.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.belvevio.Audioplayer_1618480260_647edb028f.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.belvevio.Audioplayer_1618480260_647edb028f.PlaylistManager.action.SAVE";

	private static final String BROADCAST_ERROR = "com.belvevio.Audioplayer_1618480260_647edb028f.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belvevio.Audioplayer_1618480260_647edb028f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.belvevio.Audioplayer_1618480260_647edb028f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belvevio.Audioplayer_1618480260_647edb028f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.belvevio.Audioplayer_1618480260_647edb028f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belvevio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.belvevio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.belvevio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belvevio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.belvevio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belvevio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = "com.belvevio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belvevio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.belvevio.PlaylistManager.extra.STATUS";
	/**
	 * Preferences file that holds the persisted status under PREF_STATUS; both setStatus and the
	 * static getStatus use it.
	 */
	private static final String PREFS_NAME = "com.belvevio.Audioplayer_1618480260_647edb028f.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 1000*60*60*24 = 86,400,000 ms, the max age used when a load intent has no max-age extra.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;
	
	/**
	 * Replaced after a successful load or expand on the worker thread, and read there by expand
	 * and save.
	 */
	private static Playlist currentPlaylist;


	/**
	 * Every action and broadcast name above begins with this string, so receivers can build those
	 * names from it.
	 */
	public static String getActionPrefix() {
		return "com.belvevio.Audioplayer_1618480260_647edb028f.PlaylistManager.";
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Returns UNKNOWN when the preferences or the key are absent; a stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			value = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}


	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * whatever its timestamp; intents built without this extra fall back to ONE_DAY.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent ret = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1618480260_647edb028f_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}


	/**
	 * EXPANDING also counts as saving, because an expand request can end by saving the result.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread by a cancel request and read by the worker; it is never reset, so
	 * every later request to this instance sees it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the reader during a load and is replaced by a writer in savePlaylist, which is why
	 * onDestroy checks the status before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the persisted status; broadcasts send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audioplayer_1618480260_647edb028f_PlaylistManager() {
		super("Audioplayer_1618480260_647edb028f_PlaylistManager");
	}


	/**
	 * Carries the current status name so receivers can tell which stage failed; filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}


	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}


	/**
	 * Returns null unless the file reads cleanly and is fresh. Example: max age 86,400,000 and a
	 * file timestamp 90,000,000 ms before now gives STALE and null, and a future timestamp (age
	 * below 0) is stale too. If the loader was cancelled or reports an error, the status stays as
	 * the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so time spent reading does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.readFromFile(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					final long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(ret);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// During a save the loader is the writer and is left to finish; otherwise a pending or
		// running read is marked for cancel.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to ONE_DAY when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, so a playlist that was loaded is discarded
					// once any cancel flag is set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING, or when the loader
						// stopped without a result; the status name tells receivers which.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expand keeps the current playlist's id and metadata and builds its tracks from
				// four string-array resources named by the intent.
				Playlist tempPlaylist = Audioplayer_1618480260_647edb028f_PlaylistManager.currentPlaylist;
				if (tempPlaylist != null) {
					String playlistId = tempPlaylist.playlistId;
					// A missing resource-id extra gives 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because only the empty string is compared;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point skips expanding entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.playlistId);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(tempPlaylist.playlistId, tempPlaylist.title);
							if (expander != null) {
								String[] trackFiles = resources.getStringArray(filesResId);
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] trackDescs = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = tempPlaylist.description;
								expander.genre = tempPlaylist.genre;
								expander.author = tempPlaylist.author;
								expander.artwork = tempPlaylist.artwork;
								playlist = expander.expand(trackFiles, trackTitles, trackDescs, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel that lands during expand discards the
					// result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The listener is given the expanded playlist, which also becomes
						// currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcaster.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; a null playlist ends in ERROR_SAVING.
				Playlist playlist = Audioplayer_1618480260_647edb028f_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING.
	 * Otherwise the loader field is replaced by a writer built from the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = playlist == null || filename == null || "".equals(filename);
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writeToFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new value is stored before the next step
				// runs.
				editor.commit();
			}
		}
	}


	/**
	 * The status field is assigned only here, so the field and the persisted value change
	 * together.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		saveStatus(PREF_STATUS, value);
	}
}
