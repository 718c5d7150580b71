/*
 * Shows a fixed audio playlist in a RecyclerView with playback controls, and drives playback by
 * binding to AudioService. It binds AudioCacheService for downloaded copies of tracks and listens
 * to local broadcasts from both services and from Audio194580_PlaylistManager. The playlist is
 * either built at once from resource arrays or loaded and expanded by the manager service. The
 * manager hands it back through a static shared playlist and a PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast. onStart binds and registers receivers and onStop undoes both. Once
 * AudioService connects, the activity's playlist is reconciled with the service's and any pending
 * auto-play runs. Shuffle and repeat modes are read from and written to shared preferences, and
 * the track context menu leads to sharing, track-info dialogs, cache actions and a permission
 * chain for setting a track as a system sound.
 */
package com.mivorio.dev661033.app662325;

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
import android.media.AudioManager;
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
 * Serves as its own click listener for the control buttons and as both adapter listeners.
 * refreshPlaylistView passes this instance to PlaylistAdapter for row clicks (onItemClick) and row
 * context menus (onCreateItemMenu).
 */
public class Audio194580 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {
	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance of this screen shares one policy object; shouldShowAds asks it
	 * with the key "none".
	 */
	private static MivorioActivity.ActivityHelper adPolicy = new MivorioActivity.ActivityHelper();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private Playlist playlist;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called. Together they keep onStart from issuing a second bind while the first
	 * connection is still pending; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * Runs on every (re)connection, which happens after each onStart bind, so the reconciliation
	 * and auto-play below can run more than once per activity lifetime; the auto-play flags are
	 * cleared here so a later reconnect does not replay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder is cast to ServiceBinder and its serviceRef yields the service instance;
			// later code in this callback still checks audioService for null before use.
			Audio194580.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio194580.this.serviceBound = true;
			Audio194580.this.refreshPlayerUi();
			// Resumes the blinking time label when the service is paused on this screen's
			// playlist, matching what AudioServiceReceiver does on a Paused broadcast.
			if ((Audio194580.this.audioService != null) && ((Audio194580.this.isPlaylistActive())) && ((Audio194580.this.audioService.getState() == AudioService.PlaybackState.Paused))) {
				Audio194580.this.startTimeBlink();
			}
			// Three cases. If the service holds a non-empty playlist equal to ours, the service's
			// instance is adopted so its current index and state show in the list. If it holds
			// none or an empty one, ours is pushed. If it holds a different non-empty one, both
			// are left alone. startIndex 0 and setAutoPlay(false) keep the service from starting
			// playback by itself.
			if (Audio194580.this.playlist != null && Audio194580.this.audioService != null) {
				Playlist servicePlaylist = Audio194580.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio194580.this.playlist.isSameAs(servicePlaylist)) {
						Audio194580.this.playlist = servicePlaylist;
						Audio194580.this.audioService.startIndex = 0;
						Audio194580.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = ((PlaylistAdapter) Audio194580.this.recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio194580.this.audioService.setPlaylist(Audio194580.this.playlist);
					Audio194580.this.audioService.startIndex = 0;
					Audio194580.this.audioService.setAutoPlay(false);
				}
				// A track index from the launching intent takes priority over autoPlayOnLoad. For
				// example AutoPlayTrack=3 plays track 3, then both flags are reset so the next
				// reconnect does nothing.
				if (Audio194580.this.autoPlayTrackIndex >= 0) {
					Audio194580.this.playTrack(Audio194580.this.autoPlayTrackIndex);
					Audio194580.this.autoPlayTrackIndex = -1;
					Audio194580.this.autoPlayOnLoad = false;
				} else if ((Audio194580.this.autoPlayOnLoad)) {
					Audio194580.this.playTrack(0);
					Audio194580.this.autoPlayOnLoad = false;
				}
			}
			// The icons follow the saved preferences, not the service, because setShuffleMode and
			// setRepeatMode write the preferences on every change.
			Audio194580.this.updateShuffleIcon(Audio194580.this.getSavedShuffleMode());
			Audio194580.this.updateRepeatIcon(Audio194580.this.getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy, and bindRequested is reset only by onStop.
			Audio194580.this.serviceBound = false;
		}
	};
	private AudioCacheService cacheService;
	private CacheCallbacks serviceTask;
	private boolean cacheBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, IBinder service) {
			// Once the cache service connects, it is given two fixed file names: one set as its
			// current file and one to preload.
			Audio194580.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio194580.this.cacheBound = true;
			Audio194580.this.cacheService.setCurrentFile("audio_cache.dat");
			Audio194580.this.cacheService.preload("Audio194580_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio194580.this.cacheBound = false;
			// serviceTask is dropped together with the connection, so no callback object outlives
			// the binding.
			Audio194580.this.serviceTask = null;
		}
	};
	/**
	 * With these initial values onCreateItemMenu offers Share but not the three sound entries, and
	 * the same flags gate the matching branches of onContextItemSelected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * If a context menu item has been selected for a track, but the user has not
	 * granted the needed permission yet, pendingRequestCode
	 * will hold the relevant code to be used once permission has been granted.
	 */
	private int pendingRequestCode = -1;
	/**
	 * If a context menu item has been selected for a track, but the user has not
	 * granted the needed permission yet, pendingTrackIndex
	 * will hold the relevant track index to be used once permission has been granted.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Replaced by applyAccentColor, which onCreate calls with -1 and applyToolbarColors calls with
	 * the accent colour; secondaryColor is derived from it there.
	 */
	private int primaryColor = -536870913;
	private int controlsBackgroundColor;
	private int secondaryColor = -536870913;
	private MenuItem refreshMenuItem;
	/**
	 * Set when startRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
	 * starts the spinner. It is saved and restored with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for a playlist
	 * the manager can expand.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text passed to setTrackTitle. Several places compare it with the no_track string to
	 * tell an idle title from a real one, and it is saved across recreation.
	 */
	private String statusText;
	private boolean playlistExpandable;
	/**
	 * Flipped on each blinker tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;
	private boolean retainingInstance;
	private PlayerType playbackMode = PlayerType.STREAM;
	private final Handler handler = new Handler();
	/**
	 * Polls the service position once a second while playing. It re-posts itself on the seek bar
	 * and stops once isPlaying() is false. A position of -1 is passed to the seek bar as is, and
	 * the label shows 0:00. refreshPlayerUi starts the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio194580.this.audioService != null) {
				if (Audio194580.this.seekBar != null) {
					int v0 = Audio194580.this.audioService.getPosition();
					if (v0 != -1) {
						Audio194580.this.seekBar.setProgress(v0);
						Audio194580.this.setCurrentTimeText(TimeFormatter.format(v0));
					} else {
						Audio194580.this.seekBar.setProgress(v0);
						Audio194580.this.setCurrentTimeText("0:00");
					}
					if ((Audio194580.this.audioService.isPlaying())) {
						Audio194580.this.seekBar.postDelayed(Audio194580.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text as title, optional parenthesised metadata, then the URI when shareable.
	 * For example title "Song", album empty, artist "Band", year "1999" gives "Song (Band, 1999)".
	 * An item without a title falls back to its URI, and a null item leaves the text empty. The
	 * result is always passed through the listening_to format, even when empty.
	 */
	private String describeTrack(AudioItem item) {
		String out = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasMeta = hasAlbum || hasArtist || hasYear;

				out = title;
				// The first metadata part present opens the list and the rest follow with ", "
				// separators; album "B" and year "C" with no artist give " (B, C)".
				if (hasMeta) {
					out += " (";
					if (hasAlbum) {
						out += album;
						if (hasArtist) {
							out += ", " + artist;
						}
						if (hasYear) {
							out += ", " + year;
						}
					} else if (hasArtist) {
						out += artist;
						if (hasYear) {
							out += ", " + year;
						}
					} else if (hasYear) {
						out += year;
					}
					out += ')';
				}

				// The URI is appended only when the item reports it shareable, separated by one
				// space from any title text.
				if (item.isUriShareable()) {
					if (out.length() > 0) {
						out += ' ';
					}
					out += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					out = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, out);
	}

	/**
	 * Contents of the track-info dialog (id 2), filled by showTrackInfo or the onTrackInfo
	 * callback and written to and read from the saved instance state so the dialog survives
	 * recreation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is shown; non-null means a fetch
	 * is pending, and onSaveInstanceState stores it.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata fetch returned nothing, so onPrepareDialog skips
	 * refetching it. Volatile so a write from another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Asks the manager service to load the saved JSON playlist no older than maxAgeMilliSecs. The
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194580.PlaylistManager.action.LOAD",
			null, this, Audio194580_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194580_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	private SharedPreferences getSettingsPrefs() {
		return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", 0);
	}

	/**
	 * The intent carries only the file name, so the playlist must be placed in the manager's
	 * static shared slot before startService for the manager to find it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194580.PlaylistManager.action.SAVE",
			null, this, Audio194580_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194580_playlist.json");
		Audio194580_PlaylistManager.setSharedPlaylist(this.playlist);
		startService(intent);
	}

	/** Stores the location of the track info scrollview so it can be restored. */
	int trackInfoScrollY;

	/**
	 * Clears the pending-fetch state at once, then on the main thread replaces progress dialog 3
	 * with details dialog 2. With no stream metadata only the item title is shown; otherwise the
	 * song title is added after a blank line and the status, listener, peak, maximum and bitrate
	 * lines fill the stream section.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast = "";
					// info is compared by reference with the shared empty instance, so only that
					// exact object or null selects the title-only path.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
					} else {
						String crLf = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0
							? item.title + crLf + crLf + info.getSongTitle()
							: item.title;
						shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ crLf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ crLf + getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ crLf + getString(R.string.metadata_max_listeners, info.maxListeners)
							+ crLf + getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Scroll position reset to 0 so a new dialog starts at the top;
					// onPrepareDialog scrolls to this value.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffle keeps the current drawable and tints it primary; sequential, and any other mode,
	 * resets the drawable and tints it secondary.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleView =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (mode) {
				case SHUFFLE:
					shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					shuffleView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's, then persists and optionally
	 * toasts. The service list is shuffled only when hasSameOrder says it differs from the freshly
	 * shuffled local one. This keeps a list already equal to the local one from a second shuffle.
	 * The options menu passes null text so no toast appears.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so getSavedShuffleMode called right afterwards (for
				// example from onPrepareOptionsMenu) sees the new value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF and unknown modes use the plain repeat icon in the secondary colour; ALL_TRACKS uses the
	 * same icon in the primary colour; ONE_TRACK switches to the repeat-one icon in the primary
	 * colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service receives the mode through setRepeatMode, while the local playlist field is set
	 * directly; the value is then stored under REPEAT_MODE for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The same listener serves both buttons, so callers must test which == BUTTON_POSITIVE;
	 * dismissing with back or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
												 DialogInterface.OnClickListener listener,
												 DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Pause is shown only when playback is running on this screen's playlist, otherwise play;
	 * exactly one of the two is visible. The buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean canShow = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (canShow) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (canShow) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	int currentTrackIndex = -1;

	/**
	 * Static and given the activity explicitly so CacheSyncTask can call it from its background
	 * thread. It is true only when the cache service is bound, the name is non-empty and the
	 * resolved file exists on disk.
	 */
	static boolean isCachedFile(Audio194580 activity, String path) {
		return activity.cacheService != null && path != null && path.length() > 0
			&& new File(activity.cacheService.getFilePath(path)).exists();
	}

	/**
	 * True for any non-null URI other than the last failed stream; a null URI yields false.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Hands the freshly loaded playlist to the audio service, keeping the service's
	 * current track selected when the service is playing an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Called right after the receiver assigns loadedPlaylist to playlist, so the
		// matches(playlist) test compares the service's list with the loaded one. If neither
		// matches nor isSameAs holds, the method returns and the service keeps its own list. When
		// the service's index points at an item that is not its current item, the current item is
		// looked up in the loaded list by item, then by URI. For example, found at 5 means the
		// loaded list is set to index 5.
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(loadedPlaylist)) {
						return;
					}
					int serviceIndex = serviceList.getCurrentIndex();
					if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceIndex = loadedPlaylist.indexOf(currentItem);
							if (serviceIndex == -1) {
								serviceIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(serviceIndex)) {
						loadedPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The loaded list takes the service's playback state, so rows can show playing or
				// paused on the right track.
				loadedPlaylist.playbackState = audioService.getState();
			}
			// Reached whenever the service is bound, including when it had no playlist, so a first
			// load is always handed over.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * -1 means derive the colour from the toolbar theme's text colour; if that theme attribute is
	 * missing, primaryColor keeps its previous value. secondaryColor equals primaryColor unless
	 * the toolbar theme supplies a secondary text colour for it.
	 */
	private void applyAccentColor(int newColor) {
		if (newColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = newColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarPrimaryColor = ThemeUtils.getThemedContext(this, toolbarTheme);
			secondaryColor = ThemeUtils.getSecondaryTextColor(toolbarPrimaryColor, primaryColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat get the secondary tint here; updateShuffleIcon and updateRepeatIcon
		// re-tint them according to the active mode when they run.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Handles AudioService broadcasts only while this screen's playlist is the one loaded in the
	 * service, so playback started elsewhere leaves this UI unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive()) {
				return;
			}

			if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or names no PlaybackState constant.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {
					// Preparing resets the seek bar and label to zero and shows the pause button
					// before any position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// A real title is blanked when playback stops, while the no_track text is
						// left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// Rows are redrawn after every state change so the list marks the playing or
				// paused track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED both adopt the shared playlist, re-apply
	 * the saved modes over those stored with it, sync the service and redraw. NOT_LOADED starts an
	 * expansion from resources. An expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean doMatch;

			if ("com.mivorio.dev661033.app662325.Audio194580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced: true when the service has no playlist or
				// holds the one this screen showed until now. In that case the new list is pushed
				// to the service below.
				doMatch = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist loadedPlaylist = Audio194580_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// Written back straight after loading so the stored copy carries the
					// re-applied modes and synced index.
					savePlaylist();
					if (doMatch) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlaylistActive()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.mivorio.dev661033.app662325.Audio194580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so one is expanded from the resource arrays;
				// its result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app662325.Audio194580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				doMatch = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist =
					Audio194580_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// No savePlaylist here because expandPlaylist asks the manager to save after
					// expanding.
					if (doMatch) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev661033.app662325.Audio194580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev661033.app662325.Audio194580.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local variable hides the statusText field, which this branch leaves
				// unchanged. valueOf throws for a status name that PlaylistStatus does not define.
				String statusText = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusText);
					if (status == PlaylistStatus.ERROR_EXPANDING) {
						stopRefreshProgress();
					}
				}
			}
		}
	}

	/**
	 * AsyncTask to be run when an attempt is made to sync playlist items with cached files.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be assigned before execute, because every step of doInBackground and onPostExecute
		 * dereferences it.
		 */
		Audio194580 activity;

		@Override
		protected final Boolean doInBackground(Void[] params) {
			// Reconciles each playlist item's cache record with the settings and with playback. A
			// pinned record is unpinned when caching is off or its file is gone. A downloaded,
			// unpinned record is pinned when caching is on and the file exists, otherwise reset to
			// NONE. The loop stops early once the task is cancelled.
			boolean anyChanges = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// A match means the service is playing this playlist. Otherwise
					// AudioItem.empty() stands in as current, and no item compares equal to it.
					boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item, so no row is treated as current below.
					AudioItem currentItem = isPlaying
						? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							// Only items whose cache record is ready are examined; others skip the
							// pin and status checks but can still get the playing state below.
							if (activity.cacheService.isReady(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.pinned) {
									if (!keepCached || !isCachedFile(activity, cacheItem.fileName)) {
										activity.cacheService.setPinned(key, false);
										anyChanges = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached && isCachedFile(activity, cacheItem.fileName)) {
										activity.cacheService.setPinned(key, true);
									} else {
										activity.cacheService.updateStatus(key, CacheItem.CacheState.NONE);
									}
									anyChanges = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when auto-download is on and
								// the item is a downloadable file, not a live stream. A PLAYING or
								// STREAMING record that is not the current track becomes STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlaying || !isCurrent)) {
									activity.cacheService.updateStatus(key, CacheItem.CacheState.STOPPED);
									anyChanges = true;
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it
							// unchanged.
							if (isPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									activity.cacheService.updateStatus(key, activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING);
									anyChanges = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.updateStatus(key, CacheItem.CacheState.PAUSED);
									anyChanges = true;
								}
							}
						}
					}
				} else {
					// Without a bound AudioService only the pin rules run; continue skips items
					// that already agree with the settings so they do not count as changes.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.isReady(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.pinned) {
									if (!keepCached || !isCachedFile(activity, cacheItem.fileName)) {
										activity.cacheService.setPinned(key, false);
									} else {
										continue;
									}
								} else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								} else if (keepCached && isCachedFile(activity, cacheItem.fileName)) {
									activity.cacheService.setPinned(key, true);
								} else {
									activity.cacheService.updateStatus(key, CacheItem.CacheState.NONE);
								}
								anyChanges = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(anyChanges);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean anyChanges) {
			// A cancelled task or one with no changes leaves the list untouched; otherwise every
			// row is rebound.
			if (!isCancelled() && (anyChanges.booleanValue()) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	// Blinks the current time while playback is paused.
	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Restores visibility after stopping, because the blinker may have left the label invisible.
	 */
	private void stopTimeBlink() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A primary of -1 leaves the controls background as it was; the accent, including -1, is
	 * passed on to applyAccentColor.
	 */
	@Override
	protected final void applyToolbarColors(int primary, int accent) {
		if (primary != -1) {
			controlsBackgroundColor = primary;
			LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsContainer != null) {
				controlsContainer.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyAccentColor(accent);
	}

	/**
	 * Each entry's group id names the action and its item id carries the row index;
	 * onContextItemSelected decodes both. Track info is offered only for a non-null item, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int menuItemIndex) {
		if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
			AudioItem audioItem = playlist.getItem(menuItemIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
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
	public final void onItemClick(int itemIndex) {
		// Negative indexes, such as an adapter's no-position value, are ignored.
		if (itemIndex < 0) {
			return;
		}
		playTrack(itemIndex);
		getEventName();
		getString(R.string.Audio194580_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio194580_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adPolicy.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Return from the system write-settings screen. If permission is now granted and a request is
     * pending, the chain continues with the storage permission; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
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

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();

		// Play hands this playlist to the service and plays its current index, or index 0 when
		// there is no playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio194580_activity_title);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlaylistActive()) {
				// isPlaylistActive has already checked audioService for null.
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes based on the saved value, not on the playlist
			// field.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; for example a saved ALL_TRACKS becomes
			// OFF with the repeat_is_off toast.
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries from onCreateItemMenu carry the row index as item id; -1 marks an entry that is
		// not tied to a row and goes to the superclass.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		final int groupId = item.getGroupId();
		// Groups 1 to 3 double as permission request codes, so the group id flows through the
		// write-settings and storage steps and selects the sound type in the end.
		switch (groupId) {
			case REQUEST_SET_RINGTONE:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
					}
					return true;
				}
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					}
					return true;
				}
				break;

			case REQUEST_SET_ALARM_SOUND:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
					}
					return true;
				}
				break;

			case REQUEST_SET_TRACK_AS_SHARE:
				if (canShare) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String shareText = describeTrack(audioItem);
							// Falls back to a title built from currentTrackIndex when the
							// description text is empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
									TitleFormatter.format(this, currentTrackIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);

							startActivity(intent);
							return true;
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts
			// the actual fetch.
			case 6: {
				// track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						trackInfoItem = trackItem;
						showDialog(3);
					}
				}
				return true;
			}

			// The play intent is wrapped in a PendingIntent and handed to the cache service to
			// fire after download. It also carries a PendingIntent for loading the playlist file.
			// IdGenerator supplies separate request codes, because PendingIntents that differ only
			// in extras would otherwise resolve to the same one.
			case 11: {
				// queue the file for download and play it when done
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(trackIndex);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
						final int actionId = IdGenerator.next();
						Playlist pl = playlist;
						String title = cacheItem.title;
						intent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY",
							null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
						if (pl != null) {
							intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", pl.id);
						}
						intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
							Audio194580_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
						}
						Intent loadIntent = Audio194580_PlaylistManager.createLoadIntent(this, "Audio194580_playlist.json");
						intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent trackPendingIntent = PendingIntent.getService(this,
							actionId, intent, 0);

						// Without a bound cache service the same download is requested by intent,
						// with autoplay on and the play PendingIntent attached.
						if (trackPendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(cacheItem.uri, false, true,
									trackPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", cacheItem.uri);
								downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", trackPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getString(R.string.Audio194580_activity_title);
							return true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}
			case 12: {
				// download file
				if (playlist != null) {
					AudioItem cacheItem =
						playlist.getItem(trackIndex);
					// Downloads are offered only for downloadable items that are not live streams;
					// the bound service is used directly, otherwise a DOWNLOAD intent with
					// autoplay off is sent.
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(cacheItem.uri);
							return true;
						} else {
							intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", cacheItem.uri);
							intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
				}
				break;
			}
			case 13: {
				// cancel download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem =
						playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			case 14:
			case 15:
				// play track
				playTrack(trackIndex);
				getEventName();
				getString(R.string.Audio194580_activity_title);
				return true;

			// Pause and stop act only on the row that is the current track of the playlist loaded
			// in the service; any other row falls through to break.
			case 16:
				// pause track
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 17: {
				// stop track
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}
			case 18: {
				// restart track
				if (audioService != null && playlist != null) {
					// On the current active track playback seeks to 0; in either case a bound
					// cache service has the track's stored progress reset to 0. True is returned
					// early only after the adapter redraws, and every break also reaches the final
					// return true.
					boolean matched = false;

					if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(trackIndex), 0);
						}
						matched = true;
					} else if (cacheService != null) {
						cacheService.updateProgress(playlist.getUri(trackIndex), 0);
						matched = true;
					}
					if (matched) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Deletes the cached file through the bound service or, if unbound, through a DELETE
			// intent to the cache service.
			case 19: {
				// delete file
				if (playlist != null) {
					AudioItem cacheItem =
						playlist.getItem(trackIndex);
					if (cacheItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(cacheItem.uri);
							return true;
						} else {
							intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", cacheItem.uri);
							startService(intent);
							return true;
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio194580_activity_title);

		// The controls stub must be inflated before the buttons below are looked up, since they
		// live in the inflated layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 keeps the inflated layout's own root id, R.id.music_controls,
			// which applyToolbarColors looks up.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setOnClickListener(this);
		}
		ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setOnClickListener(this);
		}
		// recyclerView and layoutManager must exist before any refreshPlaylistView call, including
		// the one in the non-expandable branch below.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;
		// Bundle keys here must stay identical to those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info fetch that was still running counts as restoring the dialog, which
			// makes the playlist load below use a max age of 0.
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(statusText_key);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(startProgressWhenReady_key);
			needRefreshAction = savedInstanceState.getBoolean(needRefreshAction_key);
			playlistExpandable = savedInstanceState.getBoolean(playlistExpandable_key);
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play request; the index is consumed by onServiceConnected or
			// refreshPlaylistView, whichever first has both playlist and service.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnLoad = false;

		// While the manager is saving, no load is started; the flags are recomputed only for a
		// fresh start and the spinner shows if an expansion is running.
		if (!Audio194580_PlaylistManager.isSaving(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio194580_track_types, R.array.Audio194580_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMilliSecs;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeMilliSecs = 0;
				} else {
					// One day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
					maxAgeMilliSecs = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAgeMilliSecs);
			} else {
				// Build the playlist from the bundled track arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio194580/playlist_662325_661033_194580";
				Playlist.PlaylistExpander withTracks = expander.fromResources(this,
					R.array.Audio194580_track_files, R.array.Audio194580_track_titles,
					R.array.Audio194580_track_descriptions, R.array.Audio194580_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getSavedShuffleMode();
				withTracks.repeatMode = getSavedRepeatMode();
				withTracks.id = getClass().getName();
				playlist = withTracks.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio194580_track_types, R.array.Audio194580_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio194580_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
		// -1 asks applyAccentColor to derive the colours from the toolbar theme.
		applyAccentColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: each is built once here and updated by onPrepareDialog on every show.
		// removeDialog(3) discards the progress dialog so its next show builds a fresh one.
		switch (id) {
			case 2:
				// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			case 3: {
				ProgressDialog dialog = new ProgressDialog(Audio194580.this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog aborts the fetch and clears the pending item, so
				// onSaveInstanceState does not restore the fetch.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is always shown as an action icon when enabled. The refresh item is kept only when
		// needRefreshAction is set, and a spinner requested before the menu existed starts now.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running fetch and drops the references to the item and to the service.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int viewId = item.getItemId();
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		boolean handled = true;

		switch (viewId) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// The shuffle cases leave handled false, so after changing the mode the flow continues
			// to the share check and the superclass.
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				setShuffleMode(shuffleMode, null);
				break;

			// Repeat changes need a loaded playlist; without one the item is passed on to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.refresh: {
				// The scroll position is saved before expanding so the list can return to it when
				// refreshPlaylistView runs.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio194580_activity_title);
				break;
			}
			default:
				handled = false;
				break;
		}

		if (handled) {
			return true;
		}

		if (viewId == R.id.share) {
			String shareText = "";
			// Share text prefers the service's now-playing title, unless it is the no_track text,
			// plus a shareable URI. Without a service track it uses describeTrack on the local
			// current item, and as a last resort the formatted current track index.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}

				AudioItem cacheItem = audioService.getCurrentItem();
				if (cacheItem != null && cacheItem.isUriShareable()) {
					if (shareText.length() > 0) {
						shareText += ' ';
					}
					shareText += cacheItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = describeTrack(playlist.getCurrentItem());
			}

			Intent shareIntent;

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
					TitleFormatter.format(this, currentTrackIndex));
			}
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			return true;
		}
		return super.onOptionsItemSelected(item); // let the menu action bubble up
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	// Stores the list scroll position and the player state.
	private void saveListPosition() {
		if (layoutManager != null) {
			int currentItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentItemIndex == -1) {
				currentItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentItemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	boolean showingTrackInfo;
	String trackInfoTitle;
	View trackInfoView;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section (artist, album, year, stream status, description) is shown with its
				// heading and divider only when its text is non-empty, and hidden as a group
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					final TextView titleView = (TextView) trackInfoView.
						findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					final View artistHeadingView = trackInfoView.
						findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.
						findViewById(R.id.artist_line);
					final TextView artistView = (TextView) trackInfoView.
						findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					final View albumHeadingView = trackInfoView.
						findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.
						findViewById(R.id.album_line);
					final TextView albumView = (TextView) trackInfoView.
						findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					final View yearHeadingView = trackInfoView.
						findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.
						findViewById(R.id.year_line);
					final TextView yearView = (TextView) trackInfoView.
						findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeadingView = trackInfoView.
						findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.
						findViewById(R.id.shoutcast_line);
					final TextView shoutcastView = (TextView) trackInfoView.
						findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					final View descriptionHeadingView = trackInfoView.
						findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.
						findViewById(R.id.description_line);
					final TextView descriptionView = (TextView) trackInfoView.
						findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// the description; scrolling earlier would have no content height
								// to scroll into.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				if (trackInfoItem != null) {
					final AudioItem track = trackInfoItem;
					// Live streams get a metadata fetch unless the same URI failed last time, in
					// which case the dialog opens at once with empty metadata. Other tracks are
					// read as assets or fetched remotely.
					if (track.type.isLiveStream()) {
						if (isNewBadHtml(track.uri)) {
							trackInfoItem = track;
							HtmlFetchTask.ResultCallback callback =
								new HtmlFetchTask.ResultCallback() {
									@Override
									public void onError(String url, int code) {
									}

									@Override
									public void onResult(final ShoutcastInfo info) {
										// A missing or empty result marks this URI as failed so
										// the next request for it skips the network.
										if (info == null || info == ShoutcastInfo.empty()) {
											lastBadHtml = track.uri;
										}
										showTrackInfo(track, info);
									}
								};
							final HtmlFetchTask task = new HtmlFetchTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { track.uri });
						} else {
							showTrackInfo(track, ShoutcastInfo.empty());
						}
					} else {
						trackInfoItem = track;
						TrackInfoListener callback =
							new TrackInfoListener() {
								@Override
								public void onTrackInfo(TrackInfo info) {
									final String title = info.title, album = info.album, artist = info.artist, year = info.year;
									removeDialog(3);
									trackInfoTask = null;
									trackInfoItem = null;
									// The fetched title wins when non-empty, otherwise the
									// playlist title is used; the stream-status section is cleared
									// for ordinary files.
									trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = track.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							};
						if (track.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String uri = track.uri;
								// Asset paths are prefixed with the playlist folder; for example
								// folder "F" and URI "a.mp3" open "F/a.mp3". Without a playlist
								// the fixed folder is used.
								String folder = playlist != null ? playlist.folder : "Audio194580/playlist_662325_661033_194580";
								if (folder != null && !"".equals(folder)) {
									uri = folder + '/' + uri;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(track, null);
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] { track.uri });
						}
					}
				} else {
					// With no pending item, for example when the fetch was cancelled before
					// recreation, the progress dialog is removed. The removal is posted so it runs
					// after this prepare call returns.
					if (handler != null) {
						handler.post(new Runnable() {
									 @Override
									 public final void run() {
										 removeDialog(3);
									 }
								 }
						);
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the saved mode each time the menu opens; repeat
		// modes other than ONE_TRACK and ALL_TRACKS check the off entry.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem mode = shuffleMenu.findItem(itemId);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem mode = repeatMenu.findItem(itemId);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The permission result carries only the request code, so the track comes from
	 * pendingTrackIndex. Both pending fields are cleared afterwards for every code, including
	 * those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists refresh on restart: an EXPANDED status triggers another
		// expansion and SAVED reloads with a one-day max age.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio194580_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is stored and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean(startProgressWhenReady_key, startProgressWhenReady);
		savedInstanceState.putBoolean(needRefreshAction_key, needRefreshAction);
		savedInstanceState.putBoolean(playlistExpandable_key, playlistExpandable);
		savedInstanceState.putString(statusText_key, statusText);
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate.
	 */
	private static final String statusText_key = "StatusText";
	private static final String startProgressWhenReady_key = "StartProgressWhenActionReady";
	private static final String needRefreshAction_key = "NeedRefreshAction";
	private static final String playlistExpandable_key = "PlaylistIsExpandable";

	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// The audio service is bound with a START intent. bindRequested blocks repeat binds until
		// onStop resets it.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent =
				new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered when null and unregistered and nulled in onStop, so each
		// start-stop pair registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194580.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app662325.Audio194580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app662325.Audio194580.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app662325.Audio194580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app662325.Audio194580.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the service connects, so the first draw usually shows the idle state;
		// onServiceConnected redraws once bound.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Manager-backed playlists are saved on stop, but not while the manager is still loading
		// one.
		if (playlistExpandable && !Audio194580_PlaylistManager.isLoading(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets bindRequested so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views forces a fresh lookup the next time they are used.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Write-settings permission is a runtime check only from API 23; earlier versions always
	 * report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony manager is treated as a phone, so only a reported PHONE_TYPE_NONE
	 * disables the ringtone entry.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without a refresh item yet, the request is remembered and onCreateOptionsMenu starts the
	 * spinner later.
	 */
	private void startRefreshProgress() {
		boolean startLater;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The view is looked up once and cached; a missing view leaves the text unset.
	 */
	private void setCurrentTimeText(String time) {
		TextView view =
				currentTimeView != null
						? currentTimeView
						: (currentTimeView = (TextView) findViewById(R.id.time_current));
		if (view != null) {
			view.setText(time);
		}
	}

	/**
	 * Returns true if the playlist shown here is the one loaded in the audio service.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null
			&& playlist.isSameAs(
			audioService.getPlaylist()));
	}

	/**
	 * Auto-play index from the intent extra AutoPlayTrack; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * The seek bar is looked up again on every call. With this playlist active, it is enabled and
	 * sized to the duration, the labels and title are filled, and the one-second poller starts if
	 * playing. Otherwise every control returns to the idle state.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown one only when none is cached or the
					// no_track text is showing.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress,
																							final boolean fromUser) {
						// Only user drags seek; the programmatic setProgress calls from the poller
						// and broadcasts report fromUser false and are ignored.
						if ((fromUser)
								&& (Audio194580.this.audioService != null)) {
							if (Audio194580.this.isPlaylistActive()) {
								Audio194580.this.audioService.seekTo(progress);
							}
							Audio194580.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private void setTotalTimeText(String time) {
		TextView view =
				totalTimeView != null
						? totalTimeView
						: (totalTimeView = (TextView) findViewById(R.id.time_total));
		if (view != null) {
			view.setText(time);
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible; stopTimeBlink restores
	 * it to visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if ((titleBlinkVisible)) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private void setTrackTitle(final String title) {
		// statusText is updated even without a view, so the saved state and later comparisons see
		// the latest title.
		statusText = title;
		TextView view =
				trackTitleView != null
						? trackTitleView
						: (trackTitleView = (TextView) findViewById(R.id.track_title));
		if (view != null) {
			view.setText(title);
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(final int ringtoneType) {
		int labelId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				final String format = "Invalid type: %d";
				throw new IllegalArgumentException(String.format(format, ringtoneType));
		}
		return getString(labelId);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * telephony for ringtones. Then it passes the item, folder and type to SetRingtoneService.
	 * Each failed check shows its own toast.
	 */
	private void setTrackAsSound(final int trackIndex, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(trackIndex)
					? playlist.getItem(trackIndex)
					: null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						final String format = getString(R.string.
							unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
						Toast.makeText(this, format, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String format = getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeLabel(ringtoneType));
			Toast.makeText(this, format, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The local index is set first. The item comes from the adapter, and nothing else happens
	 * without an adapter item and a bound service object. If the binding has dropped, the play
	 * intent is also used to bind again.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) (adapter.getItem(trackIndex));
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent =
				new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Whether the first track should start playing once the playlist is available.
	 */
	private boolean autoPlayOnLoad;

	/**
	 * The stored name, defaulting to SEQUENTIAL, is used whenever preferences exist. The playlist,
	 * service and SEQUENTIAL fallbacks apply only when getSettingsPrefs returns null, and valueOf
	 * throws on an unknown stored name.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getSettingsPrefs();
		Playlist.ShuffleMode shuffleMode = prefs != null ?
			Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same scheme as getSavedShuffleMode, with OFF as the stored default and final fallback.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getSettingsPrefs();
		Playlist.RepeatMode repeatMode = prefs != null ?
			Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private int initialRotation = -1;

	/**
	 * Values 1 to 4 are also the context-menu group ids; REQUEST_WRITE_SETTINGS is 50, outside
	 * that range, so onActivityResult can tell it apart.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_SET_TRACK_AS_SHARE = 4;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Records the request first, since the rationale dialog, the permission result and
	 * onActivityResult read the pending fields later. With storage already granted it acts at
	 * once, for example code 1 on track 4 calls setTrackAsSound(4, TYPE_RINGTONE), then clears the
	 * pending state.
	 */
	private void requestStoragePermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// Uses the stored pendingRequestCode so the result arrives under
								// the same code in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio194580.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							} else {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this,
				new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Opens the system write-settings screen for this package; the answer comes back through
	 * onActivityResult under REQUEST_WRITE_SETTINGS, where the storage step continues.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					} else {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * One Toast is reused, so quick repeated mode changes replace the text instead of queuing
	 * several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager's shared slot with a playlist built from the expander's folder, modes and
	 * id only. The resource ids sent in the intent let the manager add the tracks. The manager
	 * saves after expanding and reports PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs
	 * until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194580.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio194580_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio194580/playlist_662325_661033_194580";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = getClass().getName();
		Audio194580_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio194580_track_files);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio194580_track_titles);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio194580_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio194580_track_types);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194580_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and later only given the new playlist, keeping its listeners
		// and the list's scroll state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					Audio194580.this, Audio194580.this, playlist,
					R.layout.audio_list_row_audio194580));
		} else {
			PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int currentItemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentItemIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// Precedence makes the test isStopped() || (isPaused() && !matches): a stopped
			// service, or one paused on another playlist, starts the track. The index is consumed
			// even when nothing plays.
			if (autoPlayTrackIndex >= 0) {
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// Without a pending auto-play the method returns here and leaves autoPlayOnLoad
				// unchanged.
				if (!autoPlayOnLoad) {
					return;
				}
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(0);
				}
			}
			autoPlayOnLoad = false;
		}
	}
}
