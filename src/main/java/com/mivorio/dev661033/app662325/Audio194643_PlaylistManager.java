/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through a local broadcast. Progress is kept as a PlaylistStatus that setStatus also writes to
 * shared preferences, so other components can query it through readStatus and the is* helpers
 * without a service instance. Load reads a file through PlaylistLoader, checks its age and stores
 * the result in the static currentPlaylist. Expand and save both work from currentPlaylist, so a
 * successful load or a setCurrentPlaylist call must come first. Cancel arrives on the main thread
 * in onStartCommand and sets flags that the worker checks after each step.
 */
package com.mivorio.dev661033.app662325;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev661033.app662325.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app662325.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio194643_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String PREFERENCES_FILE = "com.mivorio.dev661033.app662325.Audio194643.PlaylistManager";
	static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Static, so it outlives a service instance while the process lives. It is written by a
	 * successful load, by a successful expand, and by setCurrentPlaylist, and it is read by the
	 * expand and save actions.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Max age 0 disables the age check in load. Without this extra, onHandleIntent would fall back
	 * to 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio194643_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;

	}

	/**
	 * Returns null when the file is missing, stale, failed or cancelled, or when an IOException
	 * occurs. If the loader only reports isCancelled or hasFailed without throwing, status stays
	 * at the LOADING value set by the caller.
	 */
	private Playlist load(String filename, long maxAgeMs) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timePlaylist = loader.timestamp;
					// For example, with timeNow 1,000,000 and a timestamp of 900,000, the age is
					// 100,000 and passes a one-day limit. A timestamp in the future gives a
					// negative age, which counts as stale unless maxAgeMs is 0 or less.
					long timeAge = timeNow - timePlaylist;
					if (maxAgeMs <= 0 || (timeAge >= 0 && timeAge <= maxAgeMs)) {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;

	}

	/**
	 * Needs a non-null playlist and a non-empty filename. If either is missing, or if writing
	 * throws IOException, the code falls through to the ERROR_SAVING tail. The success path
	 * returns early so that tail runs only on failure.
	 */
	private void save(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// This replaces the shared loader field. Because status is SAVING at that point,
			// onDestroy leaves this loader running instead of cancelling it.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intent);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns. Callers must call this before broadcastError, which reads status.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;

		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor ed = preferences.edit();
			if (ed != null) {
				ed.putString(PREFERENCE_STATUS,
						newStatus.name());
				ed.commit();
			}
		}

	}

	/**
	 * Includes the current status name so receivers can tell which failure happened. A filename or
	 * playlist id is added only when it is non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	public Audio194643_PlaylistManager() {
		super("Audio194643_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name. The value may come
	 * from an earlier run of the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null
				&& preferences.contains(PREFERENCE_STATUS)) {
			String statusStr = preferences.getString(
					PREFERENCE_STATUS,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}

		return result;
	}

	/**
	 * This prefix matches the ACTION_ and BROADCAST_ strings but not the EXTRA_ keys, which lack
	 * the "Audio194643." segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, not the instance field, so it works from any ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.LOADING
				|| current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.SAVING
				|| current == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is saving is left alone so a save is not cut off. A running or pending
	 * expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}

		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, even while the worker is busy
	 * with an earlier intent, so cancel can interrupt work in progress. Nothing resets cancelled,
	 * so later loads and expands on this instance report cancellation. The cancel intent is still
	 * queued by super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			// Load sets LOADING first so that isLoadingOrExpanding is true for the whole load.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = load(filename, maxAgeMs);

					// Cancellation is checked after load returns, because a cancel may arrive
					// mid-load. The expander test can match an expander left over from an earlier
					// expand.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before sending, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcastManager.sendBroadcast(resultIntent);
						} else {
							Intent resultIntent = new Intent();
							resultIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carried here is STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING when the loader failed or was cancelled without throwing.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(resultIntent);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding builds a new playlist from the current one plus four string-array
				// resources.
				Playlist source = currentPlaylist;

                if (source != null) {
                    String playlistId = source.id;

                    // The resource ids default to 0, so callers must supply all four for
                    // getStringArray to find arrays.
                    int fileList = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleList = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descList = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int typeList = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not empty. A
                    // null filename passes this test, and save then reports ERROR_SAVING.
                    boolean save = ("".equals(filename) ? false : intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new PlaylistExpander(source.id,
                                        source.title);
                                if (expander != null) {
                                    String[] files = resources
                                            .getStringArray(fileList);
                                    String[] titles = resources
                                            .getStringArray(titleList);
                                    String[] descs = resources
                                            .getStringArray(descList);
                                    String[] types = resources
                                            .getStringArray(typeList);

                                    // The source's folder, source, shuffle mode and repeat mode
                                    // are copied so the expanded playlist keeps these settings.
                                    expander.folder = source.folder;
                                    expander.source = source.source;
                                    expander.shuffleMode = source.shuffleMode;
                                    expander.repeatMode = source.repeatMode;

                                    playlist = expander.addTracks(files, titles,
                                            descs, types).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked after build, since expander.cancel can be called
                    // from the main thread during addTracks.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Expansion was successful
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notify the playlist is expanded.
                            AudioService.onPlaylistExpanded(source);

                            if (playlist != null) {

                                Intent errorIntent = new Intent();
                                errorIntent
                                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // read the expanded playlist.
                                currentPlaylist = playlist;
                                errorIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);

                                broadcastManager.sendBroadcast(errorIntent);

                            }

                            // The save runs after the EXPANDED broadcast, so status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                // Save if that was requested
                                save(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside save. The playlist saved is whatever
				// currentPlaylist holds when this line runs.
				setStatus(PlaylistStatus.SAVING);

				String filename;

				filename = intent.getStringExtra(EXTRA_FILENAME);

				save(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

			}

		}
	}

}
