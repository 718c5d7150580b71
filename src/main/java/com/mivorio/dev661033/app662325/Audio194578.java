/*
 * Presents a bundled audio playlist in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives a separately bound AudioService and AudioCacheService. On creation the list
 * is either built at once from resource arrays or requested from Audio194578_PlaylistManager,
 * whose answer arrives as a local broadcast handled by PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers, and onStop undoes all of it, so service references and
 * receivers live only between those two calls. Most UI updates are gated by isPlayingPlaylist,
 * which compares the local `playlist` with the service's own list. Ringtone requests pass through
 * write-settings and storage permission steps, with pendingType and pendingTrack carrying the
 * request across dialogs and activity results. Track details are fetched by background tasks
 * started from onPrepareDialog and shown through showTrackInfo.
 */
package com.mivorio.dev661033.app662325;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener, context-menu listener and item-click listener;
 * refreshTrackList passes `this` three times to the PlaylistAdapter constructor to wire those
 * roles.
 */
public class Audio194578 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	
	/**
	 * Used as the expander folder for the playlist and, in onPrepareDialog, as the asset folder
	 * when there is no playlist to supply one.
	 */
	private static final String DEFAULT_PLAYLIST_STORAGE_KEY = "Audio194578/playlist_662325_661033_194578";
	/**
	 * The one file name that every load, save and expand request sends to the playlist manager, so
	 * all three act on the same stored list.
	 */
	private static final String DEFAULT_PLAYLIST_FILE = "Audio194578_playlist.json";
	/**
	 * Shared by every instance through the static initializer; shouldShowAds is its only reader
	 * here.
	 */
	private static ActivityHelper activityHelper;
	private static boolean firstLaunch;

	/**
	 * Managed-dialog ids: showDialog, onCreateDialog and onPrepareDialog all switch on these two
	 * values.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Shown as an indeterminate spinner; preparing this dialog is what starts the track-info fetch
	 * for pendingItem.
	 */
	private static final int PROGRESS_MSG = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed on one
	 * side alone loses that value on rotation.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_REFRESH_PENDING = "StartProgressWhenActionReady";
	private static final String KEY_REFRESH_AVAILABLE = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";

	/**
	 * Intent extra read in onCreate; it holds the playlist index to start once the service
	 * connects or the list loads.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";


	/**
	 * Passed to TitleFormatter.format when the share text would otherwise be empty.
	 */
	int selectedIndex = -1;
	/**
	 * Ringtone-flow code: 1 ringtone, 2 notification, 3 alarm, -1 when no request is open. It also
	 * serves as the permission request code, so onRequestPermissionsResult can map the code back
	 * to a sound type.
	 */
	private int pendingType = -1;
	/**
	 * Track index waiting on a permission step; cleared to -1 with pendingType on every decline,
	 * cancel or finished result.
	 */
	private int pendingTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors, which onCreate calls with -1 to derive it from the toolbar
	 * theme.
	 */
	private int primaryColor = -536870913;
	private int iconColor = -536870913;
	private int backgroundColor;
	/**
	 * Set only in playerConnection's callback. bindRequested stops onStart from calling
	 * bindService a second time while a bind is still in flight.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheCallbacks serviceHandle;
	/**
	 * Non-null after the cache connection comes up; several context actions use it directly and
	 * fall back to a started-service intent when it is null.
	 */
	private AudioCacheService cacheService;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	/**
	 * The list the adapter shows. After onServiceConnected it may be the very same object the
	 * service holds, so changes to one are seen by the other.
	 */
	private Playlist playlist;
	private AudioService playerService;
	/**
	 * Cancelled and dropped in onStop if present.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	/**
	 * These five flags gate both the context-menu entries in onCreateItemMenu and the matching
	 * handlers in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Looked up lazily and cached by updatePlayPauseButtons and onCreate.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Visibility phase for the current-time label, flipped on each blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity; showTrackInfo and the fetch error paths post
	 * to it so dialog changes run on that thread.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Dialog text fields. showTrackInfo or the TrackInfoListener fill them, onPrepareDialog reads
	 * them, and the instance-state bundle carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. A non-null value in the saved bundle makes onCreate
	 * treat the dialog as needing restoration.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task, cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL whose last fetch failed with code -1 or -3; isNewHtml compares against it to skip
	 * refetching. Volatile so a write from the fetch callback is seen by the thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text passed to setTrackTitle, even when the view was missing; compared against the
	 * no_track string to decide whether a new title may replace it.
	 */
	private String statusText;
	/**
	 * Null until onCreateOptionsMenu runs, and kept null when refresh is not offered; the progress
	 * helpers check it before touching the menu.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True when refresh progress was requested before the menu existed; onCreateOptionsMenu shows
	 * the spinner and clears it.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean refreshAvailable;
	/**
	 * Whether the playlist comes through the manager, which also decides whether onRestart reloads
	 * and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the track-info dialog should be open; cleared by the dialog's OK and cancel
	 * handlers.
	 */
	boolean trackInfoShowing;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Index requested by the launching intent; -1 means none. It wins over autoplayPending.
	 */
	private int autoplayTrack = -1;
	/**
	 * Request to start track 0 when no explicit index was given; onCreate sets it false.
	 */
	private boolean autoplayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	static {
		activityHelper = new ActivityHelper();
		firstLaunch = true;
	}

	/**
	 * Reconciles the service's queue with the local list on connect, then runs any autoplay that
	 * was waiting on the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			final ServiceBinder playerBinder = (ServiceBinder) binder;
			// The null checks further down cover serviceRef.get() returning null.
			playerService = (AudioService) playerBinder.serviceRef.get();
			serviceBound = true;
			// Runs before the queues are reconciled, so the controls are enabled here only if the
			// service was already playing this list.
			updatePlayerControls();
			if (playerService != null) {
				// Restarts the paused-time blink when the service was left paused on this list.
				if (isPlayingPlaylist()
						&& playerService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && playerService != null) {
				final Playlist svcQueue = playerService.getPlaylist();
				// A missing or empty service queue is filled with the local list, with no
				// auto-play, so the service holds a list without starting it.
				if (svcQueue == null || svcQueue.size() == 0) {
					// The service has no queue yet; give it ours.
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					playerService.setAutoPlay(false);
				} else if (playlist.isSameAs(svcQueue)) {
					playlist = svcQueue;
					playerService.startIndex = 0;
					playerService.setAutoPlay(false);
					final PlaylistAdapter h = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (h != null) {
						h.setPlaylist(svcQueue);
					}
				}
				// An explicit track takes precedence. Both requests are cleared after use, so a
				// later reconnection does not start playback again.
				if (autoplayTrack >= 0) {
					playTrack(autoplayTrack);
					autoplayTrack = -1;
					autoplayPending = false;
				} else if (autoplayPending) {
					playTrack(0);
					autoplayPending = false;
				}
			}
			// Icons come from saved preferences, not from the service, matching what
			// setShuffleMode and setRepeatMode persist.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; playerService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Records the cache service and hands it fixed cache file names as soon as it connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			final ServiceBinder myBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) myBinder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Audio194578_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheService keeps its reference, so code that tests only cacheService != null can
			// still call it after a disconnect.
			cacheBound = false;
			serviceHandle = null;
		}
	};

	// Toggles the current time label to make it blink while paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The label is found lazily by setCurrentTime, so a tick can come before it exists.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE
						: View.INVISIBLE);
				// blinkVisible starts false, so the first tick hides the label and the next shows
				// it.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second. It reposts itself only while the service reports playing,
	 * so the chain ends on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (playerService != null) {
				if (seekBar != null) {
					int position = playerService.getPosition();
					// -1 means the service has no position; the label then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (playerService.isPlaying()) {
						seekBar.postDelayed(Audio194578.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the "listening to" share text. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)", and a shareable URI adds " <uri>". With no title the URI
	 * alone is used, and with a null item an empty string is formatted.
	 */
	private String describeItem(AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.title;
			// A missing title falls back to the URI; if that is also empty, desc stays "".
			if (title == null || title.length() <= 0) {
				title = item.uri;
				if (title != null && title.length() > 0) {
					desc = item.uri;
				}
			} else {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				// The parenthesis is added only when at least one of artist, album or year is
				// present, joined with ", " in that fixed order.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// The URI is appended only for items that report it as shareable, so local files
				// do not leak paths into shared text.
				if (item.isUriShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				desc = title;
			}
		}
		// Every path, the empty one included, goes through the listening_to format string.
		desc = getString(R.string.listening_to, desc);
		return desc;
	}

	/**
	 * Asks the playlist manager service to load the saved list no older than maxAge milliseconds.
	 * The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.action.LOAD",
				null, Audio194578.this, Audio194578_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
				DEFAULT_PLAYLIST_FILE);
		intent.putExtra(
				"com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Final step of every track-info fetch. It clears the task and pending item at once, then
	 * posts the UI work to the handler, which removes the spinner, fills the dialog fields and
	 * shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item,
			final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PROGRESS_MSG);
					// ShoutcastInfo.empty() is compared by identity; that instance means "no
					// stream data", and only the title and description are then shown.
					if (shoutcastInfo != null
							&& shoutcastInfo != ShoutcastInfo.empty()) {
						final String eol = System
								.getProperty("line.separator");
						trackInfoTitle = item.title;
						// A non-empty song title goes under the item title after two line breaks,
						// for example "Station" then a blank line then "Artist - Song".
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle += eol + eol
									+ shoutcastInfo.getSongTitle();
						}
						// A streamStatus of 0 reads as offline and any other value as online; the
						// listener counts and bitrate follow, one per line.
						trackInfoShoutcast = getString((shoutcastInfo.streamStatus != 0) ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ eol
								+ getString(
										R.string.metadata_current_listeners,
										shoutcastInfo.currentListeners,
										shoutcastInfo.uniqueListeners)
								+ eol
								+ getString(
										R.string.metadata_peak_listeners,
										shoutcastInfo.peakListeners)
								+ eol
								+ getString(
										R.string.metadata_max_listeners,
										shoutcastInfo.maxListeners)
								+ eol
								+ getString(R.string.metadata_bitrate,
										shoutcastInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so stale values from an earlier dialog do
					// not show under a stream's info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh dialog always opens scrolled to the top.
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, redraws the icon, persists the
	 * mode and optionally toasts.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		// Set ShuffleMode for the local list.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcQueue = null;
		if (playerService != null) {
			svcQueue = playerService.getPlaylist();
		}
		// Set it on the service's list too.
		if (svcQueue != null) {
			svcQueue.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When both lists hold the same order (for example, the same shared object just
				// shuffled above), the service list is not shuffled a second time.
				if (playlist == null || !svcQueue.hasSameOrder(playlist)) {
					svcQueue.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// Persist the ShuffleMode.
		final SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// Stored as the enum name, which getSavedShuffleMode turns back with valueOf;
				// commit writes synchronously before returning.
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with primaryColor; every other mode resets
	 * the drawable and tints it with iconColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int filterColor;
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				filterColor = iconColor;
				break;
			case SHUFFLE:
				filterColor = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				filterColor = iconColor;
				break;
			}
			button.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode, while the local list only has its field
	 * set; icon, preference and toast follow as in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		// Repeat mode affects both the local list and the service.
		if (playerService != null) {
			playerService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		// Persist the RepeatMode.
		final SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS end tinted with
	 * primaryColor, and OFF or any other mode with iconColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		final ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int filterColor;
			switch (mode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				filterColor = iconColor;
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				filterColor = primaryColor;
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				filterColor = primaryColor;
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				filterColor = iconColor;
				break;
			}
			// This SRC_IN filter is applied last, so it is the tint that remains.
			iv.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the `which` argument;
	 * back or outside-tap cancels go to onCancelHandler.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickHandler,
			DialogInterface.OnCancelListener onCancelHandler) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickHandler).setNegativeButton(android.R.string.cancel, onClickHandler).setOnCancelListener(onCancelHandler)
				.create().show();
	}
	
	/**
	 * Exactly one of play and pause is visible. "Playing" counts only when the service is playing
	 * this activity's list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Only shown as playing if the service is playing our playlist.
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns false for a null URL, otherwise true unless this URL is the one that last failed.
	 */
	private boolean isNewHtml(String currentUrl) {
		if (currentUrl == null) {
			return false;
		}
		return !currentUrl.equals(lastBadHtml);
	}

	/**
	 * Step two of the ringtone flow. Without storage permission it either explains and then asks,
	 * or asks directly, using the sound type as request code so onRequestPermissionsResult can
	 * finish. With permission it sets the sound at once; a type other than 1, 2 or 3 does nothing.
	 */
	private void requestStorageAccess(int type, int trackIndex) {
		pendingType = type;
		pendingTrack = trackIndex;
		if ((ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user and request the
				// permission if they accept.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								// The request code is read from pendingType when OK is pressed,
								// not from the method argument.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio194578.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingType = -1;
									pendingTrack = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrack = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Codes 1, 2 and 3 match the context-menu group ids and the permission result cases.
			switch (type) {
			case 1:
				setItemAsSound(trackIndex,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsSound(trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsSound(trackIndex,
						RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Step one when the app may not write system settings: after confirmation the system
	 * write-settings screen opens with request code 50, and onActivityResult resumes the flow from
	 * there.
	 */
	private void requestWriteSettingsAccess(int type, int trackIndex) {
		pendingType = type;
		pendingTrack = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.mivorio.dev661033.app662325"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrack = -1;
					}
				});
	}

	/**
	 * One Toast is reused with its text replaced, so quick successive messages update a single
	 * toast instead of queueing; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Caches the label on first use; a missing view is silently skipped.
	 */
	private void setTotalTime(String timeStr) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeStr);
		}
	}

	/**
	 * A color of -1 means the color is derived from the toolbar theme; with no toolbar theme,
	 * primaryColor keeps its earlier value. The primary color tints the transport buttons and time
	 * labels, and iconColor tints the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		// The icon color defaults to the primary color, blended with the
		// toolbar theme when one is set.
		iconColor = primaryColor;
		// Without a toolbar theme, iconColor stays equal to primaryColor.
		final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView playNow = (ImageView) findViewById(R.id.play);
		if (playNow != null) {
			playNow.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseNow = (ImageView) findViewById(R.id.pause);
		if (pauseNow != null) {
			pauseNow.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prevNow = (ImageView) findViewById(R.id.prev);
		if (prevNow != null) {
			prevNow.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextNow = (ImageView) findViewById(R.id.next);
		if (nextNow != null) {
			nextNow.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTotal = (TextView) findViewById(R.id.time_total);
		if (trackTotal != null) {
			trackTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, item not a live
	 * stream, and telephony present for ringtones only. Each failure shows its own long toast.
	 * Success hands the item, folder and type to SetRingtoneService.
	 */
	private void setItemAsSound(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (hasTelephony()
							|| type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					} else {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Caches the label on first use, like setTotalTime.
	 */
	private void setCurrentTime(String timeStr) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeStr);
		}
	}

	/**
	 * Makes the index current locally, then asks the service to play it with the local list
	 * installed. Nothing reaches the service while playerService is null. The item comes from the
	 * adapter, so an index the adapter cannot resolve does nothing past the local index change.
	 */
	private void playTrack(int index) {
		// Make the track index the current track in the local playlist.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		final PlaylistAdapter h = (PlaylistAdapter) recyclerView
				.getAdapter();
		if (h != null) {
			item = (AudioItem) h.getItem(index);
		}
		if (item != null) {
			if (playerService != null) {
				playerService.setPlaylist(playlist);
				playerService.startIndex = 0;
				playerService.setAutoPlay(false);
				Intent intent = new Intent(playerService.getPlayAction(), null,
						Audio194578.this, playerService.getClass());
				intent.putExtra(
						"com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
						index);
				startService(intent);
				// Dropping the cached view makes updatePlayerControls replace the title with the
				// service's now-playing text.
				trackTitleView = null;
				// Binding here is for a started service that is not yet bound; otherwise the
				// controls are refreshed right away.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}
			}
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the title survives in saved state.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Only the three RingtoneManager types are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		final int res;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			res = R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			res = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			res = R.string.alarm_sound;
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return getString(res);
	}

	/**
	 * Produces "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty list shell with the saved modes and this class name as id, puts it in the
	 * manager's static slot, and sends EXPAND with the resource array ids. The manager fills the
	 * list, saves it, and broadcasts PLAYLIST_EXPANDED or ERROR, both of which stop the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio194578_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = DEFAULT_PLAYLIST_STORAGE_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = getClass().getName();
		// The shell is set before startService, so it is in place by the time the intent is sent.
		Audio194578_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio194578_track_files);
		intent.putExtra(
				"com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio194578_track_titles);
		intent.putExtra(
				"com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio194578_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio194578_track_types);
		intent.putExtra(
				"com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
				DEFAULT_PLAYLIST_FILE);
		intent.putExtra(
				"com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Installs the adapter on first call or swaps its list later, scrolls to the row saved by
	 * savePlaybackPosition, then runs a pending autoplay once both list and service exist.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio194578));
		}
		else {
			PlaylistAdapter h = (PlaylistAdapter) recyclerView.getAdapter();
			if (h != null) {
				h.setPlaylist(playlist);
			}
		}
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			// listIndex is in the activity's private preferences, not in getAudioPrefs.
			final int currentPosition = sp
					.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentPosition);
			}
		}
		if (playlist != null && playerService != null) {
			if (autoplayTrack >= 0) {
				boolean playingOurs = playlist.isSameAs(playerService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different list; a service paused on this list is left
				// alone.
				if (playerService.isStopped() || playerService.isPaused()
						&& !playingOurs) {
					playTrack(autoplayTrack);
				}
				// autoplayTrack is cleared even when playback was not started, so the request is
				// used at most once.
				autoplayTrack = -1;
			} else if (autoplayPending) {
				boolean playingOurs = playlist.isSameAs(playerService.getPlaylist());
				if (playerService.isStopped() || playerService.isPaused()
						&& !playingOurs) {
					playTrack(0);
				}
			} else {
				// With nothing to autoplay the method ends here; the flag reset below applies only
				// to the two autoplay branches.
				return;
			}
			autoplayPending = false;
		}
	}

	/**
	 * A named preferences file shared with the shuffle and repeat settings, separate from the
	 * per-activity file that getPreferences uses.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored enum name with OFF as default. The list and service fallbacks apply only
	 * when prefs is null, and a stored name that no longer matches the enum makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		final SharedPreferences prefs = getAudioPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (playerService != null) {
				return playerService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, with SEQUENTIAL as default and the PLAYLIST_MODE key.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		final SharedPreferences prefs = getAudioPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (playerService != null) {
				return playerService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row so refreshTrackList can restore the scroll; -1, meaning
	 * no row is fully visible, is saved as 0.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor ed = sp.edit();
				if (ed != null) {
					ed.putInt("listIndex", position);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * The list and service checks guard isSameAs from a null receiver. The service's own list
	 * may still be null.
	 */
	private boolean isPlayingPlaylist() {
		return playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
	}

	/**
	 * From API 23 the app needs explicit permission to write system settings; on earlier versions
	 * the method reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A null TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE reports
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Swaps the refresh item's view for the spinner layout. Before the menu exists it only sets
	 * refreshPending, which onCreateOptionsMenu acts on.
	 */
	private void showRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			pending = false;
		} else {
			// The menu is not ready yet; start once it is created.
			pending = true;
		}
		refreshPending = pending;
	}

	/**
	 * Restores the plain refresh item and drops any deferred request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshPending = false;
	}

	/**
	 * Re-finds the seek bar on every call. If the service plays this list, it syncs range,
	 * position, time labels and title, installs the seek listener and starts polling while
	 * playing. Otherwise it resets all controls to the no-track state.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (playerService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (playerService.hasTrack()) {
					seekBar.setMax(playerService.getDuration());
					// The title is replaced only when no view was cached, no text was set, or it
					// reads no_track, so an error message set by the receiver stays visible.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(playerService.getNowPlayingText());
					}
					int position = playerService.getPosition();
					String timeStr;
					if (position != -1) {
						seekBar.setProgress(position);
						timeStr = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeStr = "0:00";
					}
					setCurrentTime(timeStr);
					int duration = playerService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (playerService.isPlaying()) {
						// Starts the once-a-second progressUpdater chain.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags act. The service seeks only while it still plays this
						// list, but the label follows the thumb either way.
						if (fromUser && playerService != null) {
							if (isPlayingPlaylist()) {
								playerService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(playerService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			// Rows redraw so per-track playback state clears; recyclerView is set in onCreate
			// before this can run.
			RecyclerView.Adapter h = recyclerView.getAdapter();
			if (h != null) {
				h.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the local list through the manager's static slot and sends SAVE for the shared
	 * playlist file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.action.SAVE",
				null, this, Audio194578_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
				DEFAULT_PLAYLIST_FILE);
		Audio194578_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The label is forced visible because the timer may stop during a hidden phase.
	 */
	private void stopBlink() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Hands a newly loaded playlist to the service, keeping the service's
	// current track selected when both lists are the same.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (playerService != null && newPlaylist != null) {
			final Playlist svcQueue = playerService.getPlaylist();
			if (svcQueue != null) {
				// Called before the comparisons below.
				Playlist.prepare();
				// Both callers assign newPlaylist to `playlist` before calling, so this tests the
				// service list against the new list. When they match, the service's current
				// position is kept and only the playback state is copied.
				if (!svcQueue.matches(playlist)) {
					// A service busy with an unrelated list is left untouched.
					if (!svcQueue.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if its item is the one actually playing;
					// otherwise the playing item is searched for in the new list, first as an item
					// and then by URI.
					int index = svcQueue.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcQueue.getItem(index),
							playerService.getCurrentItem())) {
						AudioItem currentItem = playerService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 from a failed search leaves the new list's own current index
					// as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's state onto the new list, so redrawn rows show it.
				newPlaylist.playbackState = playerService.getState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.startIndex = 0;
		}
	}

	@Override
	protected final void applyToolbarColors(int requestedColor, int textColor) {
		// -1 means no background change; the text color always goes to applyThemeColors, where -1
		// means derive from the theme.
		if (requestedColor != -1) {
			backgroundColor = requestedColor;
			LinearLayout llc = (LinearLayout) findViewById(R.id.music_controls);
			if (llc != null) {
				llc.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position) {
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setItemAsSound.
			if(ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String eventName = getEventName();
		String trackingTitle = getString(R.string.Audio194578_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio194578_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Decided by the shared ActivityHelper with the "none" key.
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// Calls super.loadAds first, then shows the banner in the content ad layout.
		AdManager.showBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch(requestCode) {
	    // 50 is the code used by requestWriteSettingsAccess. If writing is now allowed and a
	    // request is pending, the flow continues to the storage permission step; otherwise the
	    // request is dropped.
	    case 50:
	    	if (canWriteSettings()) {
	    		if (pendingType != -1) {
	        		if (pendingTrack != -1) {
	        			requestStorageAccess(pendingType, pendingTrack);
	        		}
	    		}
	    	} else {
				pendingType = -1;
				pendingTrack = -1;
	    	}
	    	break;
	    default:
	    	break;
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play starts the local current track, or 0 with no list. Pause and stop go to the service
	 * whatever it is playing. Prev and next go to the service only when it plays this list, and
	 * otherwise move the local cursor and redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) { 
			int id = v.getId();
			if (id == R.id.play) {
				if (playerService != null) {
					// The local list is installed before the play intent so the index extra refers
					// to it.
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					Intent intent = new Intent(playerService.getPlayAction(), null,
							Audio194578.this, playerService.getClass());
					intent.putExtra(
							"com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.mivorio.dev661033.app662325.extra.PLAYER_TYPE",
							0);
					startService(intent);
					String eventName = getEventName();
					String trackingTitle = getString(R.string.Audio194578_activity_title);
				}
			} else if (id == R.id.pause) {
				if (playerService != null) {
					Intent intent = new Intent(playerService.getPauseAction(), null,
							Audio194578.this, playerService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (playerService != null) {
					Intent intent = new Intent(playerService.getStopAction(), null,
							Audio194578.this, playerService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(playerService.getPrevAction(), null,
							Audio194578.this, playerService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter h = recyclerView.getAdapter();
						if (h != null) {
							h.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(playerService.getNextAction(), null,
							Audio194578.this, playerService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter h = recyclerView.getAdapter();
						if (h != null) {
							h.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on
				// the icon.
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) { // is off
					mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				} else { // is on
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set by onCreateItemMenu; -1 is left to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			// Groups 11 to 19 never come from onCreateItemMenu, which adds only 1, 2, 3, 4 and 6.
			// Any group without a case goes to the superclass.
			switch (groupId) {
				case 6:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// pendingItem must be set before showDialog, because onPrepareDialog
							// reads it to choose and start the fetch.
							pendingItem = audioItem;
							showDialog(PROGRESS_MSG);
						}		
					}
					break;
				case 1:
					if(ringtoneAllowed) {
						// Write-settings permission is handled first; storage permission follows
						// in requestStorageAccess, or after the settings screen returns.
						if (canWriteSettings()) {
							requestStorageAccess(1, index);
						}
						else {
							requestWriteSettingsAccess(1, index);
						}
					}
					break;
				case 2:
					if(notificationAllowed) {
						if (canWriteSettings()) {
							requestStorageAccess(2, index);
						}
						else {
							requestWriteSettingsAccess(2, index);
						}
					}
					break;
				case 3:
					if(alarmAllowed) {
						if (canWriteSettings()) {
							requestStorageAccess(3, index);
						}
						else {
							requestWriteSettingsAccess(3, index);
						}
					}
					break;
				case 4:
					if(shareAllowed) {
						Intent intent = null;
						String text = "";
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(index);
							if (audioItem != null) {
								// describeItem always returns formatted text, so the
								// TitleFormatter fallback applies only when that text comes out
								// empty.
								text = describeItem(audioItem);
								if(text.length() == 0) {
	                        		text = getString(R.string.listening_to, TitleFormatter.format(this, selectedIndex));
	                        	}
	                        	intent = new Intent(Intent.ACTION_SEND);
	                        	intent.setType("text/plain");
	                        	intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
	                    if(intent != null) {
	                       	startActivity(intent);
	                    }	
					}
					break;
				case 12:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// It must be a remote item that is not a live stream.
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadFile(audioItem.uri);
								} else {
									Intent intent = new Intent(
											"com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.mivorio.dev661033.app662325.extra.FROM_URI",
											audioItem.uri);
									intent.putExtra(
											"com.mivorio.dev661033.app662325.extra.AUTOPLAY",
											false);
									startService(intent);
								}
								return true;
							}
						}
					}
					break;
				case 11:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// A fresh request code per PendingIntent keeps the system from
								// merging it with an earlier one built from an equal intent.
								int cmd = IdGenerator.next();
								Playlist p = playlist;
								String trackTitle = audioItem.title;
								// The Intent we eventually send will play the
								// item once it has been downloaded.
								Intent i = new Intent(
										"com.mivorio.dev661033.app662325.audio.action.PLAY",
										null, Audio194578.this, AudioService.class);
								i.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
										index);
								i.putExtra(
										"com.mivorio.dev661033.app662325.extra.PLAYER_TYPE",
										0);
								if (p != null) {
									i.putExtra(
											"com.mivorio.dev661033.app662325.extra.PLAYLIST_ID",
											p.id);
								}
								i.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
										Audio194578_PlaylistManager.getActionPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									i.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", trackTitle);
								}
								// The service also gets a PendingIntent that reloads the shared
								// playlist file, so the list can be rebuilt when the download
								// finishes.
								final Intent loader = Audio194578_PlaylistManager
										.createLoadIntent(
												this,
												DEFAULT_PLAYLIST_FILE);
								i.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", PendingIntent
										.getService(this,
												IdGenerator.next(), loader,
												0));
								PendingIntent pi = PendingIntent.getService(
										this, cmd, i, 0);
								// With no PendingIntent nothing is downloaded and the user sees an
								// error toast.
								if (pi != null) {
									if (cacheService != null) {
										cacheService.download(audioItem.uri,
												false, true, pi);
									} else {
										Intent intent = new Intent(
												"com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra(
												"com.mivorio.dev661033.app662325.extra.FROM_URI",
												audioItem.uri);
										intent.putExtra(
												"com.mivorio.dev661033.app662325.extra.AUTOPLAY",
												true);
										intent.putExtra(
												"com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT",
												pi);
										startService(intent);
									}
								} else {
									Toast.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
									return true;
								}
								String eventName = getEventName();
								String trackingTitle = getString(R.string.Audio194578_activity_title);
								return true;
							}
						}
					}
					break;
				case 19:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							// Deletes the cached copy through the bound service, or by starting it
							// with a DELETE intent.
							if (cacheService != null) {
								cacheService.deleteCachedFile(uri);
							} else {
								final Intent intent = new Intent(
										"com.mivorio.dev661033.app662325.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev661033.app662325.extra.FROM_URI",
										uri);
								startService(intent);
							}
							return true;
						}
					}
					break;
				case 13:
					// Cancelling needs the bound service; there is no intent fallback.
					if(playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					final String eventName = getEventName();
					final String trackingTitle = getString(R.string.Audio194578_activity_title);
					return true;
				case 16:
					// Pause, stop and rewind act only on the track the service is currently
					// playing from this list.
					if(playerService != null && playlist != null) {
						boolean playingOurs = playlist.isSameAs(playerService.getPlaylist());
						if (playingOurs && playlist.isCurrentIndex(index)) {
							playerService.startIndex = 0;
							playerService.setAutoPlay(false);
							Intent intent = new Intent(playerService.getPauseAction(), null,
									Audio194578.this, playerService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case 17:
					if(playerService != null && playlist != null) {
						boolean playingOurs = playlist.isSameAs(playerService.getPlaylist());
						if (playingOurs && playlist.isCurrentIndex(index)) {
							playerService.startIndex = 0;
							playerService.setAutoPlay(false);
							Intent intent = new Intent(playerService.getStopAction(), null,
									Audio194578.this, playerService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case 18:
					if(playerService != null && playlist != null) {
						boolean playingOurs = playlist.isSameAs(playerService.getPlaylist());
						if (playingOurs && playlist.isCurrentIndex(index)) {
							// Rewind the current track to its start.
							playerService.startIndex = 0;
							playerService.setAutoPlay(false);
							// Rewinds playback and also resets the cache's stored progress for
							// that URI.
							playerService.seekTo(0);
							if(cacheService != null) {
								cacheService.updateProgress(playlist.getUri(index), 0);
							}
							RecyclerView.Adapter h = recyclerView.getAdapter();
							if (h != null) {
								h.notifyDataSetChanged();
								return true;
							}
						} else if(cacheService != null) {
							cacheService.updateProgress(playlist.getUri(index), 0);
							RecyclerView.Adapter h = recyclerView.getAdapter();
							if (h != null) {
								h.notifyDataSetChanged();
								return true;
							}
						}
					}		
					break;
				default:
					return super.onContextItemSelected(item);	
			}
			// Every handled group reaches this point, including the ones where nothing was done.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters: controls are inflated and wired, the list view built, saved state restored,
	 * the autoplay request read, the playlist loaded or built, and the theme colors applied last
	 * once every tinted view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
		setActivityTitle(R.string.Audio194578_activity_title);
		
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if(vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 lets the inflated layout keep its own root id instead of taking
			// one from the stub.
			vs.setInflatedId(-1);
			View inflated = vs.inflate();
			if(inflated == null) {
				vs.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
        ImageButton iconView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(iconView != null) {
        	iconView.setOnClickListener(this);
        }
        iconView = (ImageButton) findViewById(R.id.indicator_repeat);
        if(iconView != null) {
        	iconView.setOnClickListener(this);
        }
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean autoRestore = false;
		if (savedInstanceState != null) {
			// autoRestore becomes true if the info dialog was open or a fetch was in flight;
			// either way the saved list is not reused.
			autoRestore = savedInstanceState.getBoolean(
					KEY_SHOWING_TRACK_INFO);
			trackInfoShowing = autoRestore;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				autoRestore = true;
			}
			trackInfoTitle = savedInstanceState
					.getString(KEY_TRACKINFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(KEY_TRACKINFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(KEY_TRACKINFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(KEY_TRACKINFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(KEY_TRACKINFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(KEY_TRACKINFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState
					.getInt(KEY_TRACKINFO_SCROLL_Y, 0);
			statusText = savedInstanceState
					.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				// Puts the saved title back into the view, not only into statusText.
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState
					.getBoolean(KEY_REFRESH_PENDING);
			refreshAvailable = savedInstanceState
					.getBoolean(KEY_REFRESH_AVAILABLE);
			playlistExpandable = savedInstanceState
					.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}
		Intent intent = getIntent();
		if(intent != null) {
			// -1 when the launching intent names no track.
			autoplayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoplayPending = false;

		// When the manager is idle, an expandable list is requested asynchronously and a fixed one
		// is built right here. When it is busy, its result will arrive by broadcast once onStart
		// registers the receiver.
		if (!Audio194578_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio194578_track_types,
							R.array.Audio194578_track_files);
			if(playlistExpandable) {
				refreshAvailable = true;
				// Accept a saved list up to one day old, or force a reload
				// when track info is being restored.
				long maxAge = (!trackInfoShowing && !autoRestore) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// A fixed list comes straight from the four resource arrays, with the saved modes
				// and the class name as id, and is shown at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.folder = DEFAULT_PLAYLIST_STORAGE_KEY;
				final Playlist.PlaylistExpander loaded = expander.fromResources(
						this, R.array.Audio194578_track_files,
						R.array.Audio194578_track_titles,
						R.array.Audio194578_track_descriptions,
						R.array.Audio194578_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getSavedShuffleMode();
				loaded.repeatMode = getSavedRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshTrackList();
			}
		} else {
			// Only a fresh start recomputes these; after recreation the restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio194578_track_types,
						R.array.Audio194578_track_files);
				refreshAvailable = playlistExpandable;
			}
			// Reattaches the spinner to an expansion that is already running.
			if (Audio194578_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if(d != null) {
			rotation = d.getRotation();
		}
		// -1 asks applyThemeColors to derive the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and refilled by onPrepareDialog on each
		// showDialog; removeDialog discards the instance, so the spinner is rebuilt the next time
		// it is shown.
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// views.
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int which) {
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(
								DialogInterface dialog) {
							trackInfoShowing = false;
						}
					});
			return builder.create();
		case PROGRESS_MSG:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dlg) {
					// Back-cancelling the spinner stops the running fetch and forgets the item, so
					// no info dialog follows.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(PROGRESS_MSG);
					}
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Both branches make sure the share entry is either forced into the action bar with its
		// icon or removed.
		if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
		} 
		else {
       		menu.removeItem(R.id.share);
		}
		if (refreshAvailable) {
			// Keeps the refresh item so the spinner can be attached; a refresh requested earlier
			// is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Delegates through the superclass's createOptionsMenu with the same inflater and menu.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled so its callback does not post dialogs to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		playerService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
        switch (item.getItemId()) {
		case R.id.goto_current_track:
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	break;
		case R.id.refresh:
			// The scroll position is saved before expansion so refreshTrackList can restore it
			// when the new list arrives.
			savePlaybackPosition();
			expandPlaylist();
			final String eventName = getEventName();
			final String trackingTitle = getString(R.string.Audio194578_activity_title);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.share:
            String text = "";
            // Prefers the service's now-playing text plus its current item's shareable URI; with
            // no service track it describes the local current item.
            if(playerService != null && playerService.hasTrack()) {
            	String streamTitle = playerService.getNowPlayingText();
            	if(streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, streamTitle);
            	}
            	AudioItem audioItem = playerService.getCurrentItem();
            	if(audioItem != null && audioItem.isUriShareable()) {
            		if(text.length() > 0) {
            			text += " ";
            		}
            		text += audioItem.uri;
            	}
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
            	text = describeItem(playlist.getCurrentItem());
            }
            // The final fallback formats selectedIndex through TitleFormatter.
            if(text.length() == 0) {
        		text = getString(R.string.listening_to, TitleFormatter.format(this, selectedIndex));
        	}
        	Intent mailIntent = new Intent(Intent.ACTION_SEND);
        	mailIntent.setType("text/plain");
        	mailIntent.putExtra(Intent.EXTRA_TEXT, text);
        	startActivity(mailIntent);
        	break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (playerService != null) {
				Intent intent = new Intent(playerService.getStopAction(), null,
						Audio194578.this, playerService.getClass());
				startService(intent);
			}
			break;
		default:
			handled = false;
		}
		if (!handled) {
			if(!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so a later refreshTrackList scrolls back to the same row.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled when the dialog is not meant to be showing or its view was never
			// inflated.
			if (!trackInfoShowing || trackInfoView == null) {
				break;
			}
			TextView tv = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (tv != null) {
				// An empty title shows the track_has_no_title string.
				tv.setText((trackInfoTitle != null && trackInfoTitle
						.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View ah = (View) trackInfoView
					.findViewById(R.id.artist_heading);
			View al = (View) trackInfoView
					.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section (heading, divider line, text) is shown only when its text is non-empty
			// and hidden entirely otherwise; the same pattern repeats for album, year, stream data
			// and description.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (ah != null) {
					ah.setVisibility(View.VISIBLE);
				}
				if (al != null) {
					al.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (ah != null) {
					ah.setVisibility(View.GONE);
				}
				if (al != null) {
					al.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			ah = (View) trackInfoView.findViewById(R.id.album_heading);
			al = (View) trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (ah != null) {
					ah.setVisibility(View.VISIBLE);
				}
				if (al != null) {
					al.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (ah != null) {
					ah.setVisibility(View.GONE);
				}
				if (al != null) {
					al.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			ah = (View) trackInfoView.findViewById(R.id.year_heading);
			al = (View) trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (ah != null) {
					ah.setVisibility(View.VISIBLE);
				}
				if (al != null) {
					al.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (ah != null) {
					ah.setVisibility(View.GONE);
				}
				if (al != null) {
					al.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			ah = (View) trackInfoView
					.findViewById(R.id.shoutcast_heading);
			al = (View) trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (ah != null) {
					ah.setVisibility(View.VISIBLE);
				}
				if (al != null) {
					al.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (ah != null) {
					ah.setVisibility(View.GONE);
				}
				if (al != null) {
					al.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			ah = (View) trackInfoView
					.findViewById(R.id.description_heading);
			al = (View) trackInfoView
					.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (ah != null) {
					ah.setVisibility(View.VISIBLE);
				}
				if (al != null) {
					al.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if(scrollView != null) {
						// Scrolling is posted because the scroll view has no laid-out size yet
						// while the dialog is being prepared.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (ah != null) {
					ah.setVisibility(View.GONE);
				}
				if (al != null) {
					al.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			break;
		case PROGRESS_MSG:
			// Picks the fetch by item kind: live stream uses HtmlFetchTask, asset uses
			// AssetInfoTask, anything else uses RemoteInfoTask. Every path ends in showTrackInfo
			// or in the listener opening the info dialog.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
					// A stream that last failed is not fetched again; its dialog opens at once
					// with item data only.
					if (!isNewHtml(item.uri)) {
						showTrackInfo(item, ShoutcastInfo.empty());
						break;
					}
					pendingItem = item;
					final HtmlFetchTask.ResultCallback callback = new HtmlFetchTask.ResultCallback() {
						@Override
						public final void onError(final String url, final int code) {
							// Only codes -1 and -3 mark the URL as failed; other errors leave it
							// open for another try.
							if (code == -1 || code == -3) {
								lastBadHtml = url;
							}
						}

						@Override
						public final void onResult(final ShoutcastInfo info) {
							if (info == null) {
								showTrackInfo(item, ShoutcastInfo.empty());
							} else {
								showTrackInfo(item, info);
							}
						}
					};
					HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
					trackInfoTask = fetchTask;
					fetchTask.execute(new String[] { item.uri });
				} else {
					pendingItem = item;
					final TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(final TrackInfo info) {
							// A null result still opens the dialog with item data. Otherwise each
							// of album, artist and year uses the fetched value and falls back to
							// the item's own value when it is null.
							if (info == null) {
								showTrackInfo(item, ShoutcastInfo.empty());
							} else {
								removeDialog(PROGRESS_MSG);
								trackInfoTitle = info.title;
								String s = info.album;
								if (s == null) {
									s = item.album;
								}
								trackInfoAlbum = s;
								s = info.artist;
								if (s == null) {
									s = item.artist;
								}
								trackInfoArtist = s;
								s = info.year;
								if (s == null) {
									s = item.year;
								}
								trackInfoYear = s;
								trackInfoDescription = item.description;
								trackInfoShoutcast = "";
								trackInfoScrollY = 0;
								pendingItem = null;
								trackInfoShowing = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						}
					};
					if (item.isAsset()) {
						// An asset: get its AssetFileDescriptor.
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String path = item.uri;
							// Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null
							// or empty folder opens the URI as is.
							final String folder = playlist != null ? playlist.folder : DEFAULT_PLAYLIST_STORAGE_KEY;
							if(folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							final AssetFileDescriptor afd = getAssets()
									.openFd(path);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(PROGRESS_MSG);
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						// Not an asset and not a station.
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the spinner is only taken
				// down.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(PROGRESS_MSG);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if(shuffleMenu != null) {
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				// OFF, and any unmatched mode, check the off entry.
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			final int requestCode,
			final String permissions[],
			final int[] grantResults) {
		// Codes 1 to 3 are the sound types used as request codes, so each case sets pendingTrack
		// as that type.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, granted or not, including codes
		// handled by the superclass.
		pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to a stopped activity, the list is refreshed according to the manager's
		// recorded status: EXPANDED runs a new expansion, and SAVED reloads the file if it is at
		// most one day old.
		if (playlistExpandable) {
			AdManager.resume();
			final PlaylistStatus s = Audio194578_PlaylistManager
					.readStatus(this);
			if (s == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (s == PlaylistStatus.SAVED) {
				// Accept a saved list up to one day old.
				long maxAge = 86400000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keep track of having initiated a track info request.
		if (pendingItem != null) {
			// A fetch in progress is saved so onCreate can restart it after recreation.
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, trackInfoShowing);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// left out and onCreate falls back to 0.
		if (trackInfoShowing && trackInfoView != null) {
			View sv = trackInfoView
					.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(KEY_TRACKINFO_SCROLL_Y,
						trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACKINFO_DESCRIPTION,
				trackInfoDescription);
		outState.putBoolean(KEY_REFRESH_PENDING, refreshPending);
		outState.putBoolean(KEY_REFRESH_AVAILABLE, refreshAvailable);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE,
				playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Reads the player type preference, binds the player service (action START, player type 0)
	 * unless already bound or binding, binds the cache service, registers three local receivers
	 * once each, then syncs the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev661033.app662325.audio.action.START", null,
					Audio194578.this, AudioService.class);
			intent.putExtra(
					"com.mivorio.dev661033.app662325.extra.PLAYER_TYPE",
					0);
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The null checks make repeated onStart calls register each receiver once; onStop nulls
		// them after unregistering.
		if (audioReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
			playlistFilter
					.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playlistFilter
					.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
			playlistFilter
					.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
			playlistFilter
					.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver,
						playlistFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
					.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
					.addAction("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
					.addAction("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
					.addAction("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter
					.addAction("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						playlistFilter);
			}
		}
		
		updatePlayerControls();
	}

	/**
	 * Saves the list unless the manager is already saving or expanding, cancels cache sync,
	 * unbinds, unregisters every receiver and drops cached views, undoing what onStart set up.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save any changes to the playlist itself.
		if (playlistExpandable) {
			if (!Audio194578_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds only after a connection.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropped views are looked up again after the next start, when the layout may differ.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Accepts a broadcast and does nothing with it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the service's broadcasts to the controls, but only while the service plays this
	 * activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Ignore broadcasts unless the service is playing our playlist.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent
						.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState name; a null or unknown value makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch (state) {
				// Playing does a full sync, which also restarts position polling, then stops the
				// pause blink.
				case Playing:
					updatePlayerControls();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				// While preparing, the new title appears and the position resets before any
				// progress arrives.
				case Preparing:
					if (playerService != null) {
						setTrackTitle(playerService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Paused starts the blinking time label; Playing, Preparing and Stopped all end
				// it.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					// The title is blanked on stop unless it already reads no_track.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Rows redraw so any per-track playback state follows the service.
				RecyclerView.Adapter h = recyclerView.getAdapter();
				if (h != null) {
					h.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The new position is pushed by the service and shown without waiting for the
					// next poll.
					final int seekPos = intent.getIntExtra(
							"com.mivorio.dev661033.app662325.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Real text is blanked when the service has stopped and
				// the current title is not the placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (playerService != null) {
					if (playerService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
				// Errors show in the title area and stay there until a later update replaces them.
				final String errorMessage = intent
						.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reacts to manager results: a loaded or expanded list replaces the local one and is synced to
	 * the service, a missing saved list triggers an expansion, and failures stop the refresh
	 * spinner where needed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean autoAdvanceService = false;
				// Decided before `playlist` is replaced: the service follows the new list only if
				// it had none or was on the old local list.
				if (playerService != null && (playerService.getPlaylist() == null
						|| playerService.getPlaylist().isSameAs(playlist))) {
					autoAdvanceService = true;
				}
				Playlist.RepeatMode rm = getSavedRepeatMode();
				Playlist.ShuffleMode sm = getSavedShuffleMode();
				Playlist p = Audio194578_PlaylistManager
						.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					// The saved modes are applied before syncing, so the service receives a list
					// that already carries them.
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// The loaded list, now carrying the current modes, is written back through the
					// manager.
					savePlaylist();
					if (autoAdvanceService) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
					updatePlayerControls();
					if (playerService != null) {
						// Restarts the blink when the service was left paused on this list.
						if (isPlayingPlaylist() &&
								playerService.getState() == AudioService.PlaybackState.Paused) {
							if(blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean autoAdvanceService = false;
				if (playerService != null && (playerService.getPlaylist() == null
						|| playerService.getPlaylist().isSameAs(playlist))) {
					autoAdvanceService = true;
				}
				Playlist.RepeatMode rm = getSavedRepeatMode();
				Playlist.ShuffleMode sm = getSavedShuffleMode();
				Playlist p = Audio194578_PlaylistManager
						.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (autoAdvanceService) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
				}
				// Stop the refresh progress indicator.
				hideRefreshProgress();
			} else if ("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				final String statusString = intent
						.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus ps = PlaylistStatus
							.valueOf(statusString);
					switch (ps) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					// Only an expansion failure changes the UI; loading and saving errors are
					// ignored here.
					case ERROR_EXPANDING:
						// Stop the refresh progress indicator.
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Accepts the ringtone service's result broadcasts and does nothing with them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR"
					.equals(action)) {
				
			}
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with the service's playback, then redraws
	 * the list if anything changed. The background pass reads the activity's fields, so `activity`
	 * must be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio194578 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds.
			boolean changed = (Boolean) result;
			// If it actually got changed, notify the view to update.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter h = activity.recyclerView.getAdapter();
				if (h != null) {
					h.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// Without both a list and a cache service, changed stays false.
			if (activity.playlist == null
					|| activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService acs = activity.cacheService;
				}
			} else {
				// cleanupEnabled feeds every fileExists test. With it off, fileExists is false, so
				// a pinned entry is unpinned and a downloaded one is reset to NONE.
				final boolean cleanupEnabled = CacheSettings
						.isCacheEnabled();
				final boolean autoDownloadEnabled = CacheSettings
						.isAutoDownloadEnabled();
				if (activity.playerService != null) {
					boolean playingPlaylist = activity.playlist
							.isSameAs(activity.playerService.getPlaylist());
					// When the service plays another list, items are compared against an empty
					// item instead, so none counts as current.
					AudioItem currentItem = (playingPlaylist) ? activity.playerService
							.getCurrentItem() : AudioItem.empty();
					for (int size = activity.playlist.size(), i = 0; i < size
							&& !isCancelled(); ++i) {
						final AudioItem item = activity.playlist
								.getItem(i);
						if (item != null) {
							final String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.isReady(url)) {
								final CacheItem cacheItem = activity.cacheService
										.getItem(url);
								// A pinned entry whose file is missing is unpinned; a pinned entry
								// with its file present is left as is.
								if (cacheItem.pinned) {
									boolean fileExists = (cleanupEnabled
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 && new File(
											activity.cacheService.getFilePath(cacheItem.fileName))
											.exists());
									if (!fileExists) {
										activity.cacheService.setPinned(url,
												false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = (cleanupEnabled
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 && new File(
											activity.cacheService.getFilePath(cacheItem.fileName))
											.exists());
									if (fileExists) {
										activity.cacheService.setPinned(url,
												true);
									} else {
										activity.cacheService.updateStatus(url,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState s = cacheItem.state;
								// Queued entries start downloading only with auto-download on, and
								// only for downloadable items that are not live streams.
								if (autoDownloadEnabled && s == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService
												.downloadFile(item.uri);
									}
								}
								// A playing state is stale unless this is the
								// service's current item.
								else if (s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING) {
									if (!playingPlaylist || !isCurrentItem) {
										activity.cacheService.updateStatus(url,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Reflect the service's playback state on its current item.
							if (playingPlaylist && isCurrentItem) {
								// Playing maps to STREAMING or PLAYING by the service's streaming
								// flag, and paused maps to PAUSED; any other state leaves the
								// entry as it is.
								CacheItem.CacheState newState;
								if (activity.playerService
										.isPlaying()) {
									newState = activity.playerService
											.isStreaming() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else if (activity.playerService
										.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}
								activity.cacheService.updateStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// With no service, only the file checks for pinned and downloaded entries run.
					for (int size = activity.playlist.size(), i = 0; i < size
							&& !isCancelled(); ++i) {
						final AudioItem item = activity.playlist
								.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (activity.cacheService.isReady(url)) {
								final CacheItem cacheItem = activity.cacheService
										.getItem(url);
								if (cacheItem.pinned) {
									boolean fileExists = (cleanupEnabled
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 && new File(
											activity.cacheService.getFilePath(cacheItem.fileName))
											.exists());
									if (!fileExists) {
										activity.cacheService.setPinned(url,
												false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = (cleanupEnabled
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 && new File(
											activity.cacheService.getFilePath(cacheItem.fileName))
											.exists());
									if (fileExists) {
										activity.cacheService.setPinned(url,
												true);
									} else {
										activity.cacheService.updateStatus(url,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can unbox it from the untyped result.
			return new Boolean(changed);
		}
	}

}
