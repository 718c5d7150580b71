/*
 * Shows a list of audio tracks with play, pause, previous and next buttons, a seek bar and shuffle
 * and repeat indicators, and plays them through a bound audio service that shares the activity's
 * playlist. The playlist is either built at once from resource arrays or loaded and expanded by a
 * background playlist manager service, whose result comes back as a local broadcast and is then
 * handed to the audio service. onStart binds the audio and cache services and registers three
 * local receivers; onStop unbinds and unregisters them, so service fields and receivers only work
 * between those two calls. Row context-menu actions set a track as a ringtone, notification or
 * alarm sound after permission checks, show a track-info dialog filled by background tasks, share
 * text, or drive cache downloads. Shuffle and repeat modes are stored in shared preferences and
 * copied into both the activity's playlist and the service's playlist.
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
import android.graphics.drawable.Drawable;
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

public class Audio194611 
		extends MivorioActivity 
		implements
				View.OnClickListener, 
				PlaylistAdapter.ContextMenuListener,
				PlaylistAdapter.ItemClickListener
{
	/**
	 * Ids for the managed-dialog calls showDialog and removeDialog; onCreateDialog builds and
	 * onPrepareDialog fills the dialog for each id.
	 */
	private static final int DIALOG_SHOWING_TRACK_INFO = 2;
	private static final int DIALOG_SHOWING_PROGRESS = 3;

	/**
	 * Codes 1 to 3 name the pending sound action: they are passed to the system permission request
	 * and matched again in onRequestPermissionsResult, and they are also passed to
	 * requestWriteSettings.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult recognises the return
	 * from that screen by this value.
	 */
	private static final int PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Preference keys under which the mode enum names are stored; the getters read them back with
	 * valueOf, which throws for a stored name that no longer matches a constant.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	private static boolean autoStart = true;
	/**
	 * Shared by all instances of the activity; shouldShowAds asks it whether ads are enabled.
	 */
	private static MivorioActivity.ActivityHelper helper = 
			new MivorioActivity.ActivityHelper();

	/**
	 * Set by applyToolbarColors only when a real accent color is given, and used as the background
	 * of the controls bar.
	 */
	private int accentColor;

	/**
	 * The activity's playlist; it can be replaced by the service's own instance in
	 * onServiceConnected, or by a newly loaded or expanded list in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Read only by the share fallbacks, where it is passed to TitleFormatter.
	 */
	int currentIndex = -1;

	// Request code and track position waiting for a permission answer
	private int pendingRequestCode = -1;
	/**
	 * A value of -1 in either pending field means nothing is waiting; onActivityResult resumes the
	 * action only when both are set.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so each new message replaces the text of the same toast.
	 */
	private Toast toast = null;

	/**
	 * URI of the last live stream whose metadata fetch failed with code -1 or -3; isNewErrorHtml
	 * compares against it so that stream is not fetched again, and it is kept across restarts in
	 * the saved state.
	 */
	volatile String lastErrorHtml;

	/**
	 * Both colors are overwritten in applyThemeColors: the primary one tints the buttons, texts
	 * and active indicators, the secondary one tints inactive indicators.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Set only by the connection callbacks and cleared in onStop after unbinding.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so onStart does not bind a second time while a bind is in
	 * progress; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;
	/**
	 * The three sound flags start false, so the matching context-menu items appear only when one
	 * is set; sharing is on by default.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * True when the playlist comes through the playlist manager; it decides whether onStop saves
	 * the list and whether onRestart reloads it, and it is kept in the saved state.
	 */
	private boolean playlistExpandable;

	// Track to start once the service and the playlist are both available
	private boolean autoPlayPending;
	/**
	 * Taken from the AutoPlayTrack extra of the launching intent; the first of onServiceConnected
	 * and refreshList that has both a service and a playlist plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// Set while the activity instance is retained across a configuration change
	private boolean retainingInstance;

	/**
	 * Created when the activity object is constructed, so it posts to the main thread; task
	 * callbacks use it to show and remove dialogs.
	 */
	final private Handler handler = new Handler();

	/**
	 * Toggled on every blinker tick so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	private int rotation = -1;

	/**
	 * Set only in onCreateOptionsMenu and only when needRefresh holds; otherwise null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist can be refreshed; controls whether the refresh item stays in the
	 * options menu.
	 */
	private boolean needRefresh;
	/**
	 * Remembers that the refresh spinner should run; updateRefreshIcon sets it when the menu item
	 * does not exist yet, so onCreateOptionsMenu can start the spinner later.
	 */
	private boolean refreshSpinning;

	/**
	 * Looked up again on every refreshPlayerUi and cleared in onStop, so the receivers and
	 * progressUpdater check it for null.
	 */
	private SeekBar seekBar;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Wires the activity to the audio service: on connect it shares playlists in one direction or
	 * the other and starts any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder)
		{
			// The binder holds a reference to the service; the null checks below allow for get()
			// returning null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Refreshes with whatever list the service holds before the sync below; isPlayingQueue
			// inside it compares the two lists.
			refreshPlayerUi();

			if (audioService != null && isPlayingQueue())
			{
				// When the service is paused on this same list the time text stops blinking.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
					stopBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				// A service with no list, or an empty one, gets the activity's list with auto-play
				// off, so the handover does not start playback.
				if (serviceList == null || serviceList.size() == 0)
				{
					// The service has no playlist yet, hand it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(serviceList))
				{
					// When both lists hold the same tracks, the activity adopts the service's
					// instance so index and state are shared, and the adapter is pointed at it;
					// when they differ and the service list is not empty, neither branch runs and
					// each side keeps its own list.
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}

				// An explicit track wins over the generic pending flag; both are cleared so
				// refreshList does not start the same track again.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending == true)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Indicators are redrawn from the stored modes now that the service can be asked as
			// well.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	/**
	 * On connect the cache service is given its data file names; on disconnect the cache flag and
	 * currentInfo are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Audio194611_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			currentInfo = null;
		}
	};
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each tick flips the current-time view between visible and invisible; showProgress starts the
	 * timer and stopBlink stops it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheCallbacks currentInfo;

	private String statusText;

	/**
	 * Builds the share text for an item: the title plus a bracketed list of whichever of album,
	 * artist and year are non-empty, then the URI when the item allows sharing it. Example: title
	 * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". An item without a
	 * title uses its URI alone, and a null item gives an empty title.
	 */
	private String describeItem(AudioItem item)
	{
		String title = "";

		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				title = itemTitle;

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;
					title += ")";
				}

				// The URI is appended only in this titled branch; the untitled branch below uses
				// the URI whether or not it is shareable.
				if (item.isUriShareable())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					title = item.uri;
			}
		}

		// The title always goes through the listening_to format string, even when it is empty.
		String sharingTo = getString(R.string.listening_to, title);
		return sharingTo;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, accepting a cached copy
	 * up to the given age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxCacheAgeMillis)
	{
		Intent loadIntent =
				new Intent("com.mivorio.dev661033.app662325.Audio194611.PlaylistManager.action.LOAD",
							null,
							this,
							Audio194611_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
				"Audio194611_playlist.json");
		loadIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxCacheAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Contents of the track-info dialog, held in fields so onPrepareDialog can fill the view and
	 * onSaveInstanceState can keep them across a restart.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	/**
	 * pendingItem is the row whose info is being fetched and pendingTask the running fetch; the
	 * progress dialog's cancel listener and onDestroy cancel the task.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	/**
	 * Fills the dialog fields from an item and optional stream metadata; artist, album and year
	 * are always cleared here, so onPrepareDialog hides those rows for this path.
	 */
	private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo)
	{
		// Both null and the instance returned by empty() mean no stream metadata, and only the
		// item title is shown.
		if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		else
		{
			String newline = System.getProperty("line.separator");

			String title = shoutcastInfo.getSongTitle();
			// Any non-zero stream status counts as online.
			String streamStatus = getString(shoutcastInfo.streamStatus != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			String currentListeners =
					getString(R.string.metadata_current_listeners,
								shoutcastInfo.currentListeners,
								shoutcastInfo.uniqueListeners);
			String peakListeners =
					getString(R.string.metadata_peak_listeners,
								shoutcastInfo.peakListeners);
			String maxListeners =
					getString(R.string.metadata_max_listeners,
								shoutcastInfo.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate,
								shoutcastInfo.bitrate);

			// With a song title, the dialog title becomes the item title, a blank line, then the
			// song title; an empty song title leaves the item title alone.
			if (title.length() > 0)
				trackInfoTitle = audioItem.title + newline + newline + title;
			else
				trackInfoTitle = audioItem.title;

			// The five status strings are joined with the platform line separator into one block
			// shown in the stream-metadata section.
			trackInfoShoutcast = streamStatus + newline +
				currentListeners + newline +
				peakListeners + newline +
				maxListeners + newline +
				bitrate
				;
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Called from the metadata fetch callback; the pending state is cleared at once so a later
	 * cancel does not act on a finished fetch.
	 */
	private void showTrackInfo(final AudioItem audioItem,
							   final ShoutcastInfo shoutcastInfo)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			// Dialog changes are posted to the main-thread handler rather than run in the calling
			// callback.
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(DIALOG_SHOWING_PROGRESS);

					fillTrackInfo(audioItem, shoutcastInfo);

					// A freshly fetched dialog starts scrolled to the top; only restored state
					// carries another offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOWING_TRACK_INFO);

					isNewErrorHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the shuffle drawable and use the secondary color; SHUFFLE
	 * only retints the current drawable with the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					Drawable drawable =
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					indicator.setImageDrawable(drawable);
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case SHUFFLE:
				{
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				default:
				{
					Drawable drawable =
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					indicator.setImageDrawable(drawable);
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * Sets the mode on the activity's list and on the service's list, reshuffling each when
	 * shuffle is turned on, then redraws the indicator, stores the mode and shows the optional
	 * message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// The playlist held by the service is updated directly as well
		Playlist playingList = null;
		// The service's list is read separately because it can be a different instance from the
		// activity's list.
		if (audioService != null)
			playingList = audioService.getPlaylist();

		if (playingList != null)
		{
			playingList.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service list is shuffled only when there is no activity list or its order
				// differs from the activity list after that list's shuffle, so a list already in
				// the same order is left as is.
				if (playlist == null || playingList.hasSameOrder(playlist) == false)
					playingList.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// The preference is written with commit, which is synchronous; getShuffleMode reads this
		// value first, so it decides the next toggle and the menu check marks.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the secondary color; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null)
		{
			switch (mode)
			{
				case OFF:
				{
					Drawable drawable =
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					indicator.setImageDrawable(drawable);
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ONE_TRACK:
				{
					Drawable drawable =
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					indicator.setImageDrawable(drawable);
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ALL_TRACKS:
				{
					Drawable drawable =
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp);
					indicator.setImageDrawable(drawable);

					int tintColor = ThemeUtils.resolveColor(this,
							R.attr.colorPrimary);
					indicator.setColorFilter(tintColor);

					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				default:
				{
					Drawable drawable =
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					indicator.setImageDrawable(drawable);
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and to the activity's list, redraws the indicator,
	 * stores the mode and shows the message if one is given; the options menu passes null, so no
	 * toast appears there.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shows a simple yes/no dialog.
	 * @param message	The message string.
	 * @param l			Listener for both buttons, the parameter "which" will
	 *					be one of {@link DialogInterface#BUTTON_POSITIVE}
	 *					or {@link DialogInterface#BUTTON_NEGATIVE}
	 * @param cancel	Listener called when the dialog is cancelled.
	 */
	private void showConfirmDialog(String message,
									DialogInterface.OnClickListener l,
									DialogInterface.OnCancelListener cancel)
	{
		// Both buttons share the same listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, l)
			.setNegativeButton(android.R.string.cancel, l)
			.setOnCancelListener(cancel)
			.create()
			.show();
	}

	/**
	 * Shows exactly one of the two buttons: pause only when the caller says playing and the
	 * service plays this activity's list. Example: enabled true while the service plays another
	 * list still shows play.
	 */
	private void updatePlayPauseButtons(boolean enabled)
	{
		boolean isPlaying = enabled && isPlayingQueue();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Resolves the path through the cache service and checks that the file exists; without a bound
	 * cache service or with an empty path it returns false.
	 */
	private boolean isCached(String path)
	{
		boolean cached = false;

		if (cacheService != null)
		{
			if (path != null && path.length() > 0)
			{
				File checkFile = new File(cacheService.getFilePath(path));
				cached = checkFile.exists();
			}
		}

		return cached;
	}

	/**
	 * True for any non-null URI that differs from the last failed one; while lastErrorHtml is
	 * null, every non-null URI counts as new.
	 */
	private boolean isNewErrorHtml(String html)
	{
		return html != null && !html.equals(lastErrorHtml);
	}

	/**
	 * Records the pending action, then either sets the sound at once if WRITE_EXTERNAL_STORAGE is
	 * granted, or asks for it, first through a rationale dialog when the platform says one should
	 * be shown. The grant answer arrives in onRequestPermissionsResult with the same request code.
	 */
	private void requestRingtonePermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		boolean haveWriteExternal =
				ContextCompat
					.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
		if (haveWriteExternal)
		{
			switch (requestCode)
			{
				case PERMISSIONS_REQUEST_SET_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after the immediate path; an unknown request code sets no sound but is
			// cleared too.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
		else
		{
			// When a rationale is due, the user must confirm before the system dialog appears;
			// cancelling or declining clears the pending fields.
			boolean mayShowRationale =
					ActivityCompat.shouldShowRequestPermissionRationale(this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (mayShowRationale)
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							switch (arg1)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the pending field rather than the parameter, so the
									// request carries whatever code is pending when the button is
									// pressed.
									ActivityCompat.requestPermissions(
											Audio194611.this,
											new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				);
			}
			else
			{
				// direct ask for the permission
				ActivityCompat.requestPermissions(
						this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
	        }
		}
	}

	/**
	 * Hands a newly loaded list to the service, carrying over the service's current track when its
	 * old list holds the same tracks. Callers in this file assign the new list to playlist first,
	 * so playlist and newList are the same object here.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null)
			{
				Playlist.prepare();

				// When the service plays another list, only take over its position
				// if that list has the same tracks as the new one.
				if (oldList.matches((Object) playlist) == false)
				{
					// When the service's list does not match the activity list and differs in
					// tracks from the new one, the service keeps its list and nothing is handed
					// over.
					if (oldList.isSameAs(newList) == false)
						return;

					// Example: old index 3 pointing at a different item than the one the service
					// plays is rejected, and the current item is searched in the new list by item
					// and then by URL.
					int newIndex = oldList.getCurrentIndex();

					// If the old index does not point at the service's track, look the
					// service's track up in the new list, first as item then by URL.
					if (newIndex == -1 ||
						AudioItem.areSame(oldList.getItem(newIndex), audioService.getCurrentItem()) == false)
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							newIndex = newList.indexOf(currentItem);
							if (newIndex == -1)
								newIndex = newList.indexOfUri(currentItem.uri);
						}
						else
						{
							newIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's own index
					// untouched.
					if (newList.isValidIndex(newIndex))
						newList.setCurrentIndex(newIndex);
				}

				// The new list takes over the service's playback state so the rows show it
				// correctly.
				newList.playbackState = audioService.getState();
			}

			// Reached when the service had no list or the lists match; the service then plays from
			// the new list starting at index 0.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Records the pending action and asks the user to open the system write-settings screen for
	 * this package; the return is handled in onActivityResult under the write-settings request
	 * code, and declining or cancelling clears the pending fields.
	 */
	private void requestWriteSettings(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		String request = getString(R.string.write_settings_permission_request);

		showConfirmDialog(request,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
								Intent intent = new Intent(action);
								String uri = "package:com.mivorio.dev661033.app662325";
								intent.setData(Uri.parse(uri));
								startActivityForResult(intent, PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}

	/**
	 * The view is looked up once and cached; when the layout has no such view the text is dropped.
	 */
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * Works out primary and secondary colors and tints the controls with them. 0xffffffff means no
	 * contrast color was given, and the primary color is then taken from the toolbar theme's text
	 * color; without such a theme it keeps its previous value.
	 */
	private void applyThemeColors(int themeContrastColor)
	{
		if (themeContrastColor == 0xffffffff) // not given, derive from the toolbar theme
		{
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				primaryColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			primaryColor = themeContrastColor;
		}

		// The mode indicators use a secondary color derived from the toolbar theme
		secondaryColor = primaryColor;
		// The theme is looked up again here because the secondary color is derived from it even
		// when a contrast color was given; without a theme the secondary color equals the primary
		// one.
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, theme),
					primaryColor);
		}

		// The same ImageView variable is reused for the pause button after the play button.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		playView = (ImageView) findViewById(R.id.pause);
		if (playView != null)
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(primaryColor);

		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(primaryColor);

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(primaryColor);
	}

	/**
	 * Checks storage, playlist, index and track type, then starts SetRingtoneService with the
	 * item, the playlist folder and the sound type; results come back as RINGTONE_SET or ERROR
	 * broadcasts to SetRingtoneReceiver. A position of -1 fails the index check and shows the
	 * could-not-get-item toast.
	 */
	private void setAsSound(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);

				if (audioItem != null)
				{
					// Live streams cannot become sounds, and the toast names the sound kind
					// through getSoundTypeName.
					if (audioItem.type.isLiveStream())
					{
						String field = getSoundTypeName(ringtoneType);
						String message =
								getString(R.string.unable_to_set_live_stream, field);
						Toast
							.makeText(this, message, Toast.LENGTH_LONG)
							.show();
						return;
					}
					else
					{
						// A ringtone needs a telephony radio; notification and alarm sounds are
						// allowed without one.
						boolean mayPhone = hasPhoneService();
						if (mayPhone == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast
									.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
							return;
						}
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra(
							"com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast
							.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
							.show();
				}
			}
			else
			{
				Toast
						.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else
		{
			String field = getSoundTypeName(ringtoneType);

			Toast
				.makeText(this, getString(R.string.unable_to_set_no_external_storage, field),
						Toast.LENGTH_LONG)
				.show();
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Moves the activity list to the track and, when the service and the row exist, hands the list
	 * to the service and starts playback of that index; without a service only the index changes.
	 * recyclerView must already be set, which onCreate does.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem localItem =
				adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		// The row is read through the adapter, so an index the adapter does not return yields null
		// and nothing is played.
		if (localItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			trackTitleView = null; // looked up again on the next title update
			// A service instance not bound yet is bound with the same play intent; once bound, the
			// UI is refreshed at once instead.
			if (serviceBound == false)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	/**
	 * The text is stored even when the view is missing, so onSaveInstanceState keeps it and
	 * refreshPlayerUi can check it against the no-track placeholder.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(newTitle);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws, and callers here
	 * only pass the three RingtoneManager types.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int stringId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String field = getString(stringId);

		return field;
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdManager.showBanner(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The shared helper decides with a fixed key whether ads are shown.
	 */
	@Override
	protected final boolean shouldShowAds()
	{
		String helperUri = "none";
		return helper.isEnabled(this, helperUri);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio194611_activity_title);
	}

	/**
	 * Named preferences holding the shuffle and repeat modes; saveListPosition uses the separate
	 * per-activity file from getPreferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF; valueOf either returns a constant or
	 * throws, so the fallback chain below only applies when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String preferredController = Playlist.RepeatMode.OFF.name();
			String modeName = prefs.getString(REPEAT_MODE, preferredController);
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same as getRepeatMode for shuffle, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String preferredController = Playlist.ShuffleMode.SEQUENTIAL.name();
			String modeName = prefs.getString(PLAYLIST_MODE, preferredController);
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, the list's playback state and its current index;
	 * refreshList scrolls back to listIndex. Nothing is written before the layout manager exists.
	 */
	private void saveListPosition()
	{
		int topOfList = 0;

		if (layoutManager != null)
		{
			// NO_POSITION happens when no row is fully visible and is stored as 0.
			topOfList = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topOfList == RecyclerView.NO_POSITION)
				topOfList = 0; // not visible (could be no list or an empty one)

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topOfList);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void stopBlink()
	{
		if (blinker != null)
			blinker.stop();
	}

	/**
	 * True only when the service exists and its list holds the same tracks as the activity's; most
	 * UI updates and the broadcast receiver act only in this case.
	 */
	private boolean isPlayingQueue()
	{
		boolean isPlayingQueue = false;

		if (audioService != null)
		{
			if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
				isPlayingQueue = true;
		}

		return isPlayingQueue;
	}

	/**
	 * Before Android M the permission is granted at install time, so the check only applies from M
	 * on.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * Without a telephony manager the device is assumed able to take calls.
	 */
	private boolean hasPhoneService()
	{
		boolean mayPhone = true;

		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			mayPhone = telephonyManager.getPhoneType() !=
					TelephonyManager.PHONE_TYPE_NONE;
		}

		return mayPhone;
	}

	/**
	 * Puts the spinning action view on the refresh item when it exists; otherwise refreshSpinning
	 * records the request and onCreateOptionsMenu applies it once the menu is built.
	 */
	private void updateRefreshIcon()
	{
		refreshSpinning = refreshMenuItem == null;
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
	}

	/**
	 * Redraws both indicators from the stored modes without writing anything.
	 */
	private void updateModeIndicators()
	{
		// Only the indicators are updated, the stored modes are left as they are.

		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Removes the spinner and forgets any pending spin request.
	 */
	private void stopRefreshIcon()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshSpinning = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. When the service
	 * plays this list the seek bar is enabled and fed from the service; otherwise everything is
	 * reset to the no-track state.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingQueue())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack() == true)
				{
					// The seek bar range is the track duration in the service's units, so progress
					// values from the service and from POSITION_CHANGED fit it directly.
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view has not been looked up, nothing is
					// stored or the stored text is the no-track placeholder, so text from
					// NOW_PLAYING_TEXT_CHANGED or ERROR broadcasts is kept; playTrackAt and onStop
					// clear the view to force a new title.
					if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// A position of -1 is shown as 0 and "0:00"; the duration below uses the same
					// rule.
					int position = audioService.getPosition();
					String positionText;
					if (position != -1)
					{
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);

					int duration = audioService.getDuration();
					String durationText =
							duration != -1
							? TimeFormatter.format(duration)
							: "0:00";
					setTotalTimeText(durationText);

					// While playing, progressUpdater is posted after 1000 ms and keeps posting
					// itself as long as the service plays.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on each refresh.
				SeekBar.OnSeekBarChangeListener l = new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
													int progress,
													boolean fromUser)
					{
						// Only user drags seek; progress set by code passes fromUser false and is
						// ignored.
						if (fromUser)
						{
							if (audioService != null)
							{
								// The service seeks only while it plays this list, but the time
								// text follows the drag either way.
								if (isPlayingQueue())
									audioService.seekTo(progress);

								String position = TimeFormatter.format(progress);
								setCurrentTimeText(position);
							}
						}
					}
				};
				seekBar.setOnSeekBarChangeListener(l);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				// Starts the blinking time text as a sign that nothing is playing.
				showProgress();

				// Rebind the rows so the list shows the new state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds a row's context menu: the item id is the row index and the group id names the action
	 * (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
	 * dispatches on. An invalid index adds nothing.
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu contextMenu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				int groupId;

				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
				    contextMenu.setHeaderTitle(item.title);
					groupId = 6;
				    contextMenu.add(
				    		groupId,
				    		index,
				    		0,
				    		R.string.audio_context_menu_track_info);
				}
				else
				{
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone item also needs a telephony radio, matching the check in
				// setAsSound.
				if (ringtoneEnabled && hasPhoneService())
				{
					groupId = 1;
					contextMenu.add(
							groupId,
							index,
							0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
				{
					groupId = 2;
					contextMenu.add(
							groupId,
							index,
							0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					groupId = 3;
					contextMenu.add(
							groupId,
							index,
							0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					groupId = 4;
					contextMenu.add(groupId,
							index,
							0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Sets up the controls and list, restores saved state, and chooses how the playlist is
	 * obtained: a background load when the list can be expanded, a direct build from resource
	 * arrays otherwise, or nothing new when the playlist manager is already loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio194611_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With -1, which is View.NO_ID, the inflated root keeps the id from its own layout.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// The list and its layout manager must exist before refreshList or playTrackAt run.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when track info was shown or being fetched before a restart
		boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			// Tracks whether a track-info dialog was open or being fetched, which decides the
			// cache age used below.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was running; onPrepareDialog restarts it when the
			// progress dialog is prepared again.
			if (pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Spinner and refresh flags come back from the saved state so the menu built later
			// matches the state before the restart.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The auto-play track is consumed once the service and the playlist are both
			// available.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not loading, the expandable check decides between a background load
		// and an immediate build from resource arrays.
		if (Audio194611_PlaylistManager.isLoading(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio194611_track_types,
					R.array.Audio194611_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				// A cached playlist up to 24 hours old is accepted (24 × 60 × 60 × 1000 =
				// 86,400,000 ms); when a track-info dialog is pending the age is 0.
				long maxAgeMilliseconds =
						!showingTrackInfo &&
						!trackInfoPending
						? 24 * 60 * 60 * 1000L
						: 0;
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio194611/playlist_662325_661033_194611";
				Playlist.PlaylistExpander withResources =
						expander.fromResources(
								this,
								R.array.Audio194611_track_files,
								R.array.Audio194611_track_titles,
								R.array.Audio194611_track_descriptions,
								R.array.Audio194611_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getShuffleMode();
				withResources.repeatMode = getRepeatMode();
				withResources.id = getClass().getName();
				// The directly built list is shown at once with the stored modes and the class
				// name as its id.
				playlist = withResources.build();
				refreshList();
			}
		}
		else
		{
			// A load already in progress is not restarted; on a fresh start the expandable flag is
			// recomputed, while a restart keeps the saved one.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio194611_track_types,
						R.array.Audio194611_track_files);
				needRefresh = playlistExpandable;
			}

			// An expansion in progress keeps the refresh spinner going.
			if (Audio194611_PlaylistManager.isExpanding(this))
				updateRefreshIcon();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// 0xffffffff asks applyThemeColors to take the colors from the toolbar theme.
		applyThemeColors(0xffffffff);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards, then starts the refresh spinner; the result arrives as PLAYLIST_EXPANDED or
	 * ERROR.
	 */
	private void expandPlaylist()
	{
		Context context = getApplicationContext();

		Intent intent =
				new Intent("com.mivorio.dev661033.app662325.Audio194611.PlaylistManager.action.EXPAND",
							null,
							context,
							Audio194611_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio194611/playlist_662325_661033_194611";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// The manager is given a list carrying the folder, source, stored modes and id, alongside
		// the resource ids in the intent.
		Audio194611_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio194611_track_files);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio194611_track_titles);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio194611_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio194611_track_types);

		intent.putExtra(
				"com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
				"Audio194611_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshIcon();
	}

	/**
	 * Creates the adapter once and swaps the list in afterwards, scrolls to the saved row, then
	 * handles pending auto-play. Auto-play starts only when the service is stopped, or paused on
	 * another list; for example, a service paused on this same list is left paused.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio194611));
		}
		else
		{
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist serviceList = audioService.getPlaylist();
				boolean matches = playlist.isSameAs(serviceList);

				// && binds tighter than ||, so this reads: stopped, or paused while playing a
				// different list.
				if (audioService.isStopped() ||
					audioService.isPaused() && matches == false)
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending == true)
			{
				Playlist serviceList = audioService.getPlaylist();
				boolean matches = playlist.isSameAs(serviceList);
				if (audioService.isStopped() || audioService.isPaused() && matches == false)
				{
					playTrackAt(0);
				}
			}
			// The pending flag is cleared whenever service and playlist exist, even when no track
			// was started.
			autoPlayPending = false;
		}
	}

	/**
	 * Publishes the current list to the manager and asks it to write the file; the PLAYLIST_SAVED
	 * answer needs no handling.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194611.PlaylistManager.action.SAVE",
				null,
				this,
				Audio194611_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194611_playlist.json");
		Audio194611_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The blink only starts once the current-time view has been looked up.
	 */
	private void showProgress()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions such as NO_POSITION are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		String event = eventName();
		String label = getString(R.string.Audio194611_activity_title);
	}

	/**
	 * Handles the transport buttons and mode indicators; previous and next act through the service
	 * when it plays this list, and otherwise only move the local list's index.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Play starts from the list's current index, or 0 without a list.
						intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
						startService(intent);

						String event = eventName();
						String label = getString(R.string.Audio194611_activity_title);
					}
				}
				break;

				case R.id.pause:
					if (audioService != null)
					{
						startService(
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						startService(
								new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.prev:
				{
					if (isPlayingQueue())
					{
						startService(
							new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					}
					else
					{
						// Not playing this list, so only the highlighted row moves and the rows
						// are rebound.
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
						{
							Toast
									.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;

				case R.id.next:
				{
					if (isPlayingQueue())
					{
						startService(
							new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else
					{
						if (playlist != null)
						{
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
						{
							Toast
									.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;

				case R.id.indicator_shuffle:
				{
					// Toggles from the stored mode, not the playlist field, so the indicator and
					// the preference stay in step.
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						mode = Playlist.ShuffleMode.SHUFFLE;
						String message = getString(R.string.audio_shuffle_is_on);
						setShuffleMode(mode, message);
					}
					else
					{
						mode = Playlist.ShuffleMode.SEQUENTIAL;
						String message = getString(R.string.audio_shuffle_is_off);
						setShuffleMode(mode, message);
					}
				}
				break;

				case R.id.indicator_repeat:
				{
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode)
					{
						case OFF:
						{
							mode = Playlist.RepeatMode.ONE_TRACK;
							String message = getString(R.string.repeating_current_song);
							setRepeatMode(mode, message);
						}
						break;

						case ONE_TRACK:
						{
							mode = Playlist.RepeatMode.ALL_TRACKS;
							String message = getString(R.string.repeating_all_songs);
							setRepeatMode(mode, message);
						}
						break;

						case ALL_TRACKS:
						{
							mode = Playlist.RepeatMode.OFF;
							String message = getString(R.string.repeat_is_off);
							setRepeatMode(mode, message);
						}
						break;

						default:
							break;
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index set in onCreateItemMenu; -1 marks items from
		// elsewhere, which go to the superclass.
		int trackIndex = item.getItemId();

		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId)
		{
			// Stores the item and shows the progress dialog; the fetch itself starts in
			// onPrepareDialog.
			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_SHOWING_PROGRESS);
					}
				}
			}
			break;

			case 1:
			{
				if (ringtoneEnabled)
				{
					// Write-settings access is checked first; without it the user is sent to the
					// system screen and the storage permission step follows in onActivityResult.
					if (canWriteSettings())
						requestRingtonePermission(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
					else
						requestWriteSettings(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
					return true;
				}
			}
			break;

			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					else
						requestWriteSettings(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					return true;
				}
			}
			break;

			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
					else
						requestWriteSettings(PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
					return true;
				}
			}
			break;

			case 4:
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String payload = describeItem(audioItem);
							// Fallback when describeItem yields nothing.
							if (payload.length() == 0)
							{
								payload = getString(R.string.listening_to,
										TitleFormatter.format(this, currentIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, payload);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
			}
			break;

			// Both groups play the chosen row.
			case 14:
			case 15:
			{
				playTrackAt(trackIndex);

				String event = eventName();
				String label = getString(R.string.Audio194611_activity_title);
			}
			break;

			case 16:
			{
				// Groups 16 and 17 pause or stop only when the chosen row is the current track of
				// the list the service plays.
				if (audioService != null && playlist != null)
				{
					Playlist serviceList = audioService.getPlaylist();

					if (playlist.isSameAs(serviceList) &&
						playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;

			case 17:
			{
				if (audioService != null && playlist != null)
				{
					Playlist serviceList = audioService.getPlaylist();

					if (playlist.isSameAs(serviceList) &&
						playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;

			// Rewinds to 0 when the row is the track playing now; for other rows only the stored
			// cache progress is reset, and only when the cache service is bound.
			case 18:
			{
				boolean resetUi = false;

				if (audioService != null && playlist != null)
				{
					Playlist serviceList = audioService.getPlaylist();

					if (playlist.isSameAs(serviceList) &&
						playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (cacheService != null)
						{
							String url = playlist.getUri(trackIndex);
							cacheService.updateProgress(url, 0);
						}

						resetUi = true;
					}
					else
					{
						if (cacheService != null)
						{
							String url = playlist.getUri(trackIndex);
							cacheService.updateProgress(url, 0);
							resetUi = true;
						}
					}

					if (resetUi)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			break;

			// Deletes the cached file, directly when the cache service is bound and through a
			// DELETE intent otherwise.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent cacheIntent =
									new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
			}
			break;

			// Downloads a non-live track and plays it when done: the play request travels as a
			// PendingIntent to the cache service.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isDownloadable())
					{
						if (audioItem.type.isLiveStream() == false)
						{
							// Each PendingIntent gets its own request code from IdGenerator so one
							// with the same intent but different extras does not reuse an earlier
							// one.
							int uid = IdGenerator.next();

							Playlist currentList = playlist;
							String currentTitle = audioItem.title;

							Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY",
														null,
														this,
														AudioService.class);
							intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);

							if (currentList != null)
								intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", currentList.id);
							intent.putExtra(
									"com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
									Audio194611_PlaylistManager.getActionPrefix());
							if (currentTitle != null && !currentTitle.isEmpty())
								intent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", currentTitle);

							// A load intent for the playlist file goes with the play request, so
							// the playlist can be reloaded when playback starts.
							Intent load = Audio194611_PlaylistManager.newLoadIntent(this, "Audio194611_playlist.json");
							PendingIntent loadIntent =
									PendingIntent.getService(this, IdGenerator.next(), load, 0);
							intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", loadIntent);

							PendingIntent playIntent =
									PendingIntent.getService(this, uid, intent, 0);
							if (playIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true, playIntent);
								}
								else
								{
									Intent cacheIntent =
											new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", playIntent);
									startService(cacheIntent);
								}

								String event = eventName();
								String label = getString(R.string.Audio194611_activity_title);
							}
							else
							{
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG)
										.show();
							}
						}
					}
				}
			}
			break;

			// Downloads a non-live track without auto-play.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isDownloadable())
					{
						if (audioItem.type.isLiveStream() == false)
						{
							if (cacheService != null)
							{
								cacheService.downloadFile(audioItem.uri);
							}
							else
							{
								Intent cacheIntent =
										new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
			}
			break;

			case 13:
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// SEQUENTIAL checks the off item, any other mode the on item.
				int nextItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				MenuItem nextItem = submenu.findItem(nextItemId);
				if (nextItem != null)
				{
					nextItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int nextItemId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
						nextItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						nextItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem nextItem = submenu.findItem(nextItemId);
				if (nextItem != null)
				{
					nextItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		saveListPosition();
		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
		// instance is retained.
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Returns "audio_event".
	 */
	private static String eventName()
	{
		String event = "Audio".toLowerCase();
		return event + "_event";
	}

	/**
	 * Saves the dialog, pending-fetch, title and menu state read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog view only while it shows; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null)
				{
					trackInfoScrollY = scroller.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the services, registers the receivers and refreshes the UI; the null and flag checks
	 * make repeated calls harmless.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound with the START action and player type 0 once per start cycle.
		if (!serviceBound && bindRequested == false)
		{
			bindRequested = true;

			final String startAction = "com.mivorio.dev661033.app662325.audio.action.START";
			Intent intent = new Intent(startAction, null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
			bindService(
					intent,
					serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with the local broadcast manager, so they only get broadcasts
		// sent inside this app.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev661033.app662325.Audio194611.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app662325.Audio194611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app662325.Audio194611.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app662325.Audio194611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app662325.Audio194611.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Run now so the UI reflects any service already bound.
		refreshPlayerUi();
	}

	/**
	 * Undoes onStart: saves an expandable list, cancels the cache task, unbinds, unregisters and
	 * clears cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving.
		if (playlistExpandable && !Audio194611_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next start looks the views up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshIcon();
	}

	/**
	 * Cancels a running info fetch and stops the blink timer before dropping the service
	 * reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		stopBlink();
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Shows share as an action with its icon when enabled, and keeps the refresh item only when
	 * needRefresh holds; without it refreshMenuItem is null and updateRefreshIcon only records the
	 * request.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				updateRefreshIcon();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass builds the rest of the menu with the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * The progress dialog cancels a running fetch when dismissed; the track-info dialog keeps its
	 * inflated view in trackInfoView for onPrepareDialog and for the scroll offset saved in
	 * onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_SHOWING_PROGRESS:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling only does work while a fetch task is running.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_SHOWING_PROGRESS);
						}
					}
				});
				return pd;

			case DIALOG_SHOWING_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
					.create();

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * For the track-info dialog it fills the view; for the progress dialog it starts the fetch
	 * that ends in the track-info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOWING_TRACK_INFO)
		{
			// Each section (artist, album, year, stream metadata, description) is shown with its
			// heading and divider only when its text is non-empty.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// An empty or missing title shows the no-title string.
					String title =
						trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle
						: getString(R.string.track_has_no_title);
					titleView.setText(title);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (valueView != null)
					{
						valueView.setText(trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (valueView != null)
					{
						valueView.setText(trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (valueView != null)
					{
						valueView.setText(trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (valueView != null)
					{
						valueView.setText(trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (valueView != null)
					{
						valueView.setText(trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied after layout by posting, since the
						// content height is not known yet.
						final ScrollView scroller =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null)
						{
							scroller.post(new Runnable() {
								@Override
								public void run()
								{
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_SHOWING_PROGRESS)
		{
			// With no pending item the progress dialog is removed, as in the else branch at the
			// end.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				// Live streams fetch stream metadata; other tracks read tags from an asset or a
				// remote file.
				if (audioItem.type.isLiveStream())
				{
					// A stream whose last fetch failed is not fetched again; the dialog is shown
					// without metadata instead.
					boolean newHtml = isNewErrorHtml(audioItem.uri);

					if (newHtml)
					{
						pendingItem = audioItem;
						HtmlFetchTask.ResultCallback callback = new HtmlFetchTask.ResultCallback()
						{
							@Override
							public void onResult(ShoutcastInfo shoutcastInfo)
							{
								showTrackInfo(audioItem, shoutcastInfo);
							}

							@Override
							public void onError(String url, int code)
							{
								// Only error codes -1 and -3 mark the URI as failed.
								if (code == -3 || code == -1)
									lastErrorHtml = url;
							}
						};
						HtmlFetchTask task = new HtmlFetchTask(callback);
						pendingTask = task;
						task.execute(new String[] {audioItem.uri});
					}
					else
					{
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					// Tag info fills artist, album and year, clears the metadata section and opens
					// the dialog.
					pendingItem = audioItem;
					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							removeDialog(DIALOG_SHOWING_PROGRESS);
							pendingItem = null;
							trackInfoTitle = audioItem.title;
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							pendingTask = null;
							showDialog(DIALOG_SHOWING_TRACK_INFO);
						}
					};

					// Assets are opened from the playlist folder joined with the item URI;
					// example: folder "a" and URI "b.mp3" give "a/b.mp3".
					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try
						{
							String url = audioItem.uri;
							String folder = playlist != null ? playlist.folder : "Audio194611/playlist_662325_661033_194611";
							if (folder != null && folder.equals("") == false)
								url = folder + "/" + url;
							AssetFileDescriptor afd = getAssets().openFd(url);
							task.execute(new AssetFileDescriptor[] {afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// When the asset cannot be opened, the pending state is cleared and
							// the progress dialog removed through the handler.
							pendingTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										removeDialog(DIALOG_SHOWING_PROGRESS);
									}
								});
							}
						}
					}
					else
					{
						// Other tracks are read from their URI by a remote task.
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						task.execute(new String[] {audioItem.uri});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(DIALOG_SHOWING_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * On return from the write-settings screen, resumes the pending sound action through the
	 * permission check when access was granted, and clears it otherwise.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS)
		{
			if (canWriteSettings() == true)
			{
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Handles mode, share, refresh and stop items; anything left unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			}
			break;

			// The shuffle items leave handled false, so the superclass also sees them.
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
			}
			break;

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
			}
			break;

			// Always shows the no-current-track message.
			case R.id.goto_current_track:
			{
				String message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			// Saves the scroll position before asking for a fresh expansion.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();

				String event = eventName();
				String label = getString(R.string.Audio194611_activity_title);
				handled = true;
			}
			break;

			case R.id.share:
			{
				String payload = "";
				// Prefers the service's now-playing text, skipping the no-track placeholder, plus
				// its shareable URI; otherwise the list's current item.
				if (audioService != null && audioService.hasTrack())
				{
					String itemName = audioService.getNowPlayingText();
					if (itemName != null && itemName.length() > 0)
					{
						if (itemName.equals(getString(R.string.no_track)) == false)
						{
							String sharingTo = getString(R.string.listening_to, itemName);
							payload = sharingTo;
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUriShareable())
					{
						if (payload.length() > 0)
							payload += " ";
						payload += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					payload = describeItem(playlist.getCurrentItem());
				}

				// With nothing found, the text comes from TitleFormatter.
				if (payload.length() == 0)
				{
					int playIndex = currentIndex;
					String sharingTo = getString(R.string.listening_to,
													TitleFormatter.format(this, playIndex));
					payload = sharingTo;
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, payload);
				startActivity(intent);
				handled = true;
			}
			break;

			case R.id.stop:
				handled = true;
				if (audioService != null)
				{
					startService(
						new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
		}

		if (handled == false)
		{
			boolean home = super.onOptionsItemSelected(item);
			if (home)
				return true;
		}

		return handled;
	}

	/**
	 * On a grant, sets the pending position as the sound type of the request; refusals and unknown
	 * codes only clear the pending state.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * For expandable playlists, follows the manager's stored status: an expanded list is expanded
	 * again, a saved one is loaded if its cache is under 24 hours old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status =
					Audio194611_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxMilliseconds = 24 * 60 * 60 * 1000L;
				loadPlaylist(maxMilliseconds);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk, the cache settings and
	 * the service's playback, and rebinds the rows when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		/**
		 * Must be set before execute; every step reads the activity through it.
		 */
		Audio194611 activity;

		@Override
		protected Object doInBackground(Object... arg0)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean keepPlayer = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// isPlaylist tells whether the service plays this list; isCurrent only counts
					// together with it.
					boolean isPlaylist =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem =
							isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;

							// Only entries the cache service reports as ready are reconciled.
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isReady(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// A pinned entry stays pinned only while caching is on and its
								// file exists.
								if (cacheItem.pinned)
								{
									boolean cached = keepPlayer && activity.isCached(cacheItem.fileName);
									if (!cached)
									{
										activity.cacheService.setPinned(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unpinned downloaded entry is pinned when its file exists
									// and caching is on, otherwise reset to NONE.
									boolean cached = keepPlayer && activity.isCached(cacheItem.fileName);
									if (cached)
										activity.cacheService.setPinned(url, true);
									else
										activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued non-live downloadable items are downloaded when
								// auto-download is on.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.downloadFile(item.uri);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										  cacheState == CacheItem.CacheState.STREAMING) &&
										 (!isPlaylist || !isCurrent))
								{
									// A playing or streaming entry that is not the service's
									// current track is marked stopped.
									activity.cacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry follows the service: streaming or playing,
							// paused, or left alone when neither.
							if (isPlaylist && isCurrent)
							{
								CacheItem.CacheState cacheState;
								if (activity.audioService.isPlaying())
								{
									cacheState =
											activity.audioService.isStreaming()
												? CacheItem.CacheState.STREAMING
												: CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									cacheState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.updateStatus(url, cacheState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the pinning rules run.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.cacheService.isReady(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.pinned)
								{
									if (keepPlayer && activity.isCached(cacheItem.fileName))
										continue;
									activity.cacheService.setPinned(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (keepPlayer && activity.isCached(cacheItem.fileName))
										activity.cacheService.setPinned(url, true);
									else
										activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			// The flag is boxed so onPostExecute can cast the result back.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Rows are rebound only when something changed and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object object)
		{
			Boolean changed = (Boolean) object;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Applies the playlist manager's results to the activity and, where it matches, to the
	 * service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev661033.app662325.Audio194611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the list is replaced: true when the service has no list or its
				// list matches the old activity list; a missing service gives false, so no call is
				// made on it below.
				boolean matchService = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					matchService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded list takes the stored modes, since the saved file may carry others.
				Playlist newList = Audio194611_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					// Written back at once so the file holds the applied modes.
					savePlaylist();

					if (matchService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingQueue())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							stopBlink();
					}
				}
			}
			else if ("com.mivorio.dev661033.app662325.Audio194611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app662325.Audio194611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean matchService = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					matchService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audio194611_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (matchService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stops the spinner started by expandPlaylist whether or not a list came back.
				stopRefreshIcon();
			}
			else if ("com.mivorio.dev661033.app662325.Audio194611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app662325.Audio194611.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status =
						intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra is an enum name; only an expansion error stops the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshIcon();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the player UI from service broadcasts, ignoring all of them unless the service plays
	 * this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingQueue() == false)
				return;

			if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);

				// The state extra is a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
				{
					// Preparing shows the title, the pause button and the blink, and puts the
					// position back to zero.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						showProgress();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					break;

					// Stopped resets the position and shows play with the blink; a real title is
					// cleared, while the placeholder stays.
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						showProgress();
						if (statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false)
						{
							setTrackTitle("");
						}
					}
					break;

					// Paused shows play and stops the blink so the time stays visible.
					case Paused:
						updatePlayPauseButtons(false);
						stopBlink();
						break;

					// Playing does a full refresh, which also starts the progress updates.
					case Playing:
					{
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						showProgress();
					}
					break;

					default:
						break;
				}

				// Rebind the rows so the new state shows in the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra is in milliseconds, the same unit as the seek bar range.
				if (seekBar != null)
				{
					int positionInMillis = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
					seekBar.setProgress(positionInMillis);
					String position = TimeFormatter.format(positionInMillis);
					setCurrentTimeText(position);
				}
			}
			else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String itemText = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the placeholder; a stopped service with a real title shown
				// gets an empty title, matching the Stopped case.
				if (itemText == null || itemText.length() == 0)
				{
					itemText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						itemText = "";
					}
				}

				setTrackTitle(itemText);
			}
			else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action))
			{
				// Error messages are shown in the title line.
				String itemText = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
				if (itemText != null)
					setTrackTitle(itemText);
			}
		}
	}

	/**
	 * Updates the seek bar and time once a second while the service plays; the chain ends when
	 * playback stops or the seek bar is cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					String positionText;

					// A position of -1 shows "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(position);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Looks the seek bar up when needed, since this can run after onStop cleared it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * 0xffffffff means no accent color: the stored accent and the controls background then stay as
	 * they are, while the theme colors are always applied.
	 */
	@Override
	protected final void applyToolbarColors(int accentColor, int themeContrastColor)
	{
		if (accentColor != 0xffffffff)
		{
			this.accentColor = accentColor;

			LinearLayout controlLayout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
				controlLayout.setBackgroundColor(this.accentColor);
		}

		applyThemeColors(themeContrastColor);
	}
}
