/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, seek, shuffle and repeat choices to a bound AudioService, while the controls
 * mirror that service's state. onStart binds the audio and cache services and registers three
 * local broadcast receivers; onStop undoes all of it, so any callback that touches audioService or
 * audioCacheService must cope with null. Playlists come from the playlist manager service through
 * LOAD or EXPAND intents, and the manager's broadcasts replace the playlist field and hand it to
 * the service. Context-menu actions set a track as a sound after a chain of permission checks,
 * share text, drive cache downloads, or open a two-step track-info dialog that background tasks
 * fill.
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
import android.media.AudioManager;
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
 * Acts as the click listener for the transport buttons and as both of the adapter's listeners, so
 * refreshPlaylistView can pass this activity to the PlaylistAdapter constructor for each role.
 */
public class Audio194593 extends MivorioActivity
    implements View.OnClickListener
    , PlaylistAdapter.ContextMenuListener
    , PlaylistAdapter.ItemClickListener
{

	private static boolean sFirstRun = true;
	/**
	 * The field is static, so one helper serves every instance of this activity; shouldShowAds
	 * queries it with the key "none" and ignores any per-instance state.
	 */
	private static MivorioActivity.ActivityHelper	sFeatureGate = new MivorioActivity.ActivityHelper();	// Provides the feature gate support

    // Variables for the track info dialog and its background task
    int				currentTrackIndex = -1;
    /**
     * Vertical scroll offset of the track info dialog's description. onSaveInstanceState reads it
     * from the live ScrollView, onCreate restores it with a default of 0, and onPrepareDialog
     * reapplies it after layout.
     */
    int				trackInfoScrollY;
    /**
     * These six strings are the content of dialog 2. showTrackInfo, TrackInfoCallback or
     * TrackInfoErrorRunnable fill them, and they survive recreation through the instance bundle.
     * onPrepareDialog hides each optional section whose string is null or empty.
     */
    String			trackInfoTitle;
    String			trackInfoAlbum;
    String			trackInfoArtist;
    String			trackInfoYear;
    String			trackInfoShoutcast;
    String			trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), and onPrepareDialog reads
     * it to start the task; a result, an error or a cancel clears it. Because it is saved as a
     * Parcelable, an interrupted fetch starts again after recreation.
     */
    AudioItem		pendingTrackItem;
    /**
     * The running background fetch, kept so that both the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask	trackInfoTask;
    /**
     * Being volatile, a write made from any thread is seen by the next differsFromLastBadHtml
     * check on the main thread.
     */
    volatile String	lastBadHtml;	// Live stream URL whose track info is not fetched again

    /**
     * True from the moment a result fills the dialog until OK or cancel. It is saved so that a
     * recreated activity knows the dialog was open, and onCreate then asks for the playlist with a
     * max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * These two fields hold a sound request that is waiting for a permission: the request kind (1
     * ringtone, 2 notification, 3 alarm) and the track index. Both are -1 when idle. They carry
     * the choice across the system settings screen and the runtime permission prompt.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Called when a row is tapped in the adapter. A negative index is ignored; any other index
     * goes straight to playTrack, which checks it against the adapter.
     */
    @Override
    public final void onItemClick(int index)
	{
		if (index < 0)
			return;

		playTrack(index);

		buildEventName();
		getString(R.string.Audio194593_activity_title);
	}

	/**
	 * Always returns "audio_event", because lower-casing the literal gives a fixed result.
	 */
	private static String buildEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final String[] getActivityClasses()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio194593_activity_title);
	}

	/**
	 * Decided only by the static feature gate with the key "none", never by a field of this
	 * instance.
	 */
	@Override
	protected final boolean shouldShowAds()
	{
		return sFeatureGate.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs the base ad loading first, then places a banner in contentAdLayout. onCreate also shows
	 * a banner in the same layout directly.
	 */
	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Starts a rebuild of the playlist. A fresh playlist for the asset folder, carrying the saved
	 * shuffle and repeat modes, goes to the manager through its static setter. The EXPAND intent
	 * carries the four track resource arrays and the JSON file name, with saving afterwards
	 * requested. The result arrives later as PLAYLIST_EXPANDED to PlaylistManagerReceiver, which
	 * hides the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev661033.app662325.Audio194593.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio194593_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio194593/playlist_662325_661033_194593";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.id = getClass().getName();
		Playlist defaultPlaylist = builder.build();
		// The playlist must be set before startService, because the intent carries only resource
		// ids, a file name and a flag, not the playlist itself.
		Audio194593_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
		serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194593_track_files);
		serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194593_track_titles);
		serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194593_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194593_track_types);
		serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194593_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// Starts the spinner now, or marks it as pending when the refresh menu item has not been
		// created yet.
		showRefreshSpinner();
	}

	/**
	 * Asks the manager to write the current playlist to the JSON file. As in expandPlaylist, the
	 * playlist travels through the static setter and only the file name goes in the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194593.PlaylistManager.action.SAVE", null, this, Audio194593_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194593_playlist.json");
		Audio194593_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Inflates the list menu and trims it. The share item stays as an always-visible icon only
	 * when showShareAction is set, and the refresh item exists only while needsRefresh is true.
	 * refreshMenuItem is captured here so that a spinner requested before the menu existed
	 * (refreshRunning true) starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem shareMenuItem;
		if (showShareAction)
		{
			shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		if (needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshRunning)
				showRefreshSpinner();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Returns the base class's createOptionsMenu result, called with the same inflater and
		// menu, as the decision on whether the menu is shown.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * refreshRunning also serves as a pending flag. It is true only while a spinner was asked for
	 * but no menu item could show it; once the action view is set, it goes back to false.
	 */
	private void showRefreshSpinner()
	{
		// Without the menu item yet, remember to start the spinner once it exists
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			refreshRunning = false;
		} else
			refreshRunning = true;
	}

	/**
	 * Clears the action view and the pending flag together, so a menu created later does not start
	 * a spinner for work that has already finished.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshRunning = false;
	}

	/**
	 * Ticks one item in each radio submenu from the saved preferences, not from the live playlist,
	 * so the menu matches what getSavedShuffleMode and getSavedRepeatMode return. Any shuffle mode
	 * other than SEQUENTIAL ticks "on"; any repeat mode other than ALL_TRACKS or ONE_TRACK ticks
	 * "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the appropriate shuffle menu item
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleSubmenu.findItem(menuId);
				if (item != null)
					item.setChecked(true);
			}
		}

		// Check the appropriate repeat menu item
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (repeatSubmenu != null)
			{
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int menuId;
				switch (repeatMode)
				{
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;

				default:
					menuId = R.id.repeat_mode_off;
				}

				MenuItem item = repeatSubmenu.findItem(menuId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * SEQUENTIAL resets the drawable and tints it inactiveColor. SHUFFLE keeps the current
	 * drawable and tints it activeColor. Any other value resets the drawable, tints it inactive
	 * and returns early, so the shared tint at the end is skipped.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int color;

			switch (shuffleMode)
			{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			case SHUFFLE:
				color = activeColor;
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's playlist and the service's playlist, which may
	 * be different objects. It then updates the icon, saves the mode under PLAYLIST_MODE and shows
	 * msg as a toast if msg is non-empty.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
		Playlist csl;

		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		if (audioService != null)
			csl = audioService.getPlaylist();
		else
			csl = null;

		if (csl != null)
		{
			csl.shuffleMode = mode;
			// The service's list is shuffled only when it is not already in the same order as the
			// local list. If the local list was just shuffled and the service's list already
			// matches it, the service's list is not shuffled a second time. With no local list, it
			// is always shuffled.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !csl.hasSameOrder(playlist) : true))
				csl.shuffle();
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes on the calling thread before returning, so the saved mode is
				// stored before getSavedShuffleMode next reads it.
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
	}

	/**
	 * OFF shows the repeat icon in inactiveColor, ONE_TRACK shows the repeat-one icon in
	 * activeColor, and ALL_TRACKS shows the repeat icon in activeColor. Unknown values reset to
	 * the repeat icon, tint it inactive and return before the final tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color;

			switch (repeatMode)
			{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, repeat reaches the service through setRepeatMode rather than by editing the
	 * service's playlist; the local playlist's field is set directly. The mode is saved under
	 * REPEAT_MODE, which getSavedRepeatMode reads back.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
	}

	/**
	 * OK and Cancel both go to the same listener, which must tell them apart by its which argument
	 * (Dialog.BUTTON_POSITIVE for OK). Back or a touch outside the dialog goes to cancelListener
	 * instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Binds both services and registers the three local receivers, each behind a guard so that a
	 * repeated onStart neither binds nor registers twice; onStop releases each of them.
	 * bindRequested covers the gap between bindService and onServiceConnected, while serviceBound
	 * is still false.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			// Register the broadcast receiver
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
			// An intent matches this filter only if each of its categories is in the filter, so
			// broadcasts with no category or with only the default one are delivered.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194593.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app662325.Audio194593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app662325.Audio194593.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app662325.Audio194593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app662325.Audio194593.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Draws the controls from whatever service state is known. On the first start audioService
		// is still null, so the controls are reset, and onServiceConnected redraws them later.
		refreshPlaybackUi();
	}

	/**
	 * When the activity returns from being stopped, an expandable playlist is refreshed according
	 * to the status the manager stored. EXPANDED starts a new expand; SAVED starts a load with a
	 * limit of 24*60*60*1000 = 86,400,000 ms, one day. Any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio194593_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Saves what onCreate needs to rebuild the track info dialog and the refresh state. The scroll
	 * offset is read and stored only while the dialog is showing; otherwise no offset is stored,
	 * and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Record the active request to get the track info
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// The key string must match the one onCreate reads, character for character, or the value
		// is lost on recreation.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Record the dialog contents
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		// Save the title text and progress spinner state
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync task, unbinds both services and unregisters the receivers. bindRequested is
	 * cleared only together with serviceBound. The cached title view and seek bar are dropped, so
	 * setTrackTitle and refreshPlaybackUi look them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio194593_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * Looks the view up on first use and caches it; if the layout has no such view, the call does
	 * nothing. setTotalTimeText below works the same way for the total time.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Second step of setting a sound, reached once canWriteSettings has passed. It records the
	 * request, then either asks for WRITE_EXTERNAL_STORAGE, with an explanation dialog first when
	 * Android says one is due, or calls setAsSound at once if the permission is already granted.
	 * permId doubles as the permission request code, so onRequestPermissionsResult can map it
	 * back.
	 */
	private void setRingtoneWithPermission(int permId, int index)
	{
		pendingPermissionRequest = permId;
		pendingTrackIndex = index;
		int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request)
						, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case Dialog.BUTTON_POSITIVE:
									// pendingPermissionRequest is read when OK is tapped, not
									// captured when the dialog was built.
									ActivityCompat.requestPermissions(Audio194593.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
									break;

								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
						, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permId);
		} else
		{
			// Request kinds map to the type passed to setAsSound: 1 to 1, 2 to 2, and 3 to 4. For
			// example, an alarm request with kind 3 becomes type 4, which getSoundTypeLabel names
			// alarm_sound. Any other kind sets nothing but still clears the pending fields.
			int ringtoneType;
			switch (permId)
			{
			case 1:
				ringtoneType = 1;
				setAsSound(index, ringtoneType);
				break;

			case 2:
				ringtoneType = 2;
				setAsSound(index, ringtoneType);
				break;

			case 3:
				ringtoneType = 4;
				setAsSound(index, ringtoneType);
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Finishes a storage request started by setRingtoneWithPermission. Codes 1, 2 and 3 call
	 * setAsSound with types 1, 2 and 4 and the track index saved earlier; any other code goes to
	 * the base class. The pending fields are cleared in every case, including denial and the
	 * default branch.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, 1);
			}
			break;

		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, 2);
			}
			break;

		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Receives the result of the HTML fetch for a live stream, or is called directly with the
	 * empty info when the stream URL failed before. The work is posted to the handler, so it runs
	 * on the main thread, and it fills the fields that onPrepareDialog reads for dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;		// When this is called, the task is finished
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Closes the progress dialog first. removeDialog also discards it, so the next
					// showDialog(3) builds a new one.
					removeDialog(3);

					String shoutcastInfo;

					// No stream info: just show the title and description
					if ((info == null) || (info == ShoutcastInfo.empty()))
					{
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					} else
					{
						// With stream info, the song title follows the item title after a blank
						// line; for example, "Radio" and "Song" give "Radio", two line separators,
						// then "Song". The status, listeners, peak, max and bitrate lines follow,
						// one per line.
						String newline = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (info.getSongTitle().length() > 0)
							trackInfoTitle += newline + newline + info.getSongTitle();

						// Any non-zero streamStatus counts as online.
						int statusId = (info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						shoutcastInfo = getString(statusId) + newline;
						shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
						shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
						shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked so that values from an earlier file track
					// do not appear for a stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * statusText is updated even when there is no view, because onSaveInstanceState saves it and
	 * several handlers compare it with the no_track text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Final step of setting a sound. It requires mounted external storage, a valid index, an item
	 * that is not a live stream, and phone service when the type is 1 (ringtone). It then passes
	 * the item, the playlist folder and the type to SetRingtoneService. Each failure shows a long
	 * toast and stops.
	 */
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// getSoundTypeLabel throws IllegalArgumentException for any type other
						// than 1, 2 or 4, so only these may reach this method.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && (ringtoneType == 1))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist's current index, then asks the service to play that index. The index is
	 * set before the adapter check, so it changes even when the adapter has no item there. Without
	 * a service, nothing is started.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem targetItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (targetItem == null)
			return;

		if (audioService != null)
		{
			// The service is given this activity's playlist object on every call, so a row from
			// this list plays even if the service held another list.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// With the cached title view dropped, refreshPlaybackUi treats the title as unset and
			// fetches the service's now-playing text.
			trackTitleView = null;

			// If the service is not bound, binding with the play intent lets onServiceConnected
			// redraw the controls; when it is bound, the controls are redrawn at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			} else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the position that savePlaybackPosition stored under listIndex. If a track came in the
	 * AutoPlayTrack extra, or autoPlayFirst is set, it plays only when the service is stopped, or
	 * paused on a different list, so a paused track of this list is not restarted.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio194593);
			recyclerView.setAdapter(adapter);
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				Playlist remotePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSameAs(remotePlaylist);
				if ((audioService.isStopped()) || (audioService.isPaused() && !sameList))
					playTrack(autoPlayTrack);
				// autoPlayTrack is used up whether or not it played, so a later refresh does not
				// try it again.
				autoPlayTrack = -1;
			} else if (autoPlayFirst)
			{
				Playlist remotePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSameAs(remotePlaylist);
				if ((audioService.isStopped()) || (audioService.isPaused() && !sameList))
					playTrack(0);
			} else
				return;

			autoPlayFirst = false;
		}
	}

	/**
	 * Asks the manager to load the JSON file, passing maxAgeMilliseconds as the limit; onCreate
	 * passes 0 instead of a day while a dialog or fetch is being restored. The answer arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the receiver handles by expanding.
	 */
	private void requestPlaylistLoad(long maxAgeMilliseconds)
	{
		Intent loadIntent = new Intent("com.mivorio.dev661033.app662325.Audio194593.PlaylistManager.action.LOAD", null, this, Audio194593_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194593_playlist.json");
		loadIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * -1 means "no color" for both arguments. A controlsColor of -1 leaves the controls background
	 * unchanged, and a foregroundColor of -1 makes applyThemeColors take the accent from the
	 * toolbar theme.
	 */
	@Override
	protected final void applyToolbarColors(int controlsColor, int foregroundColor)
	{
		if (controlsColor != -1)
		{
			this.controlsColor = controlsColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(this.controlsColor);
			}
		}

		applyThemeColors(foregroundColor);

	}

	/**
	 * Sets activeColor and inactiveColor and tints every control. The inactive color starts equal
	 * to the active one and, when toolbar_theme is defined, becomes the theme's secondary text
	 * color derived from activeColor. If accentColor is -1 and there is no toolbar theme,
	 * activeColor keeps its previous value. Shuffle and repeat start out inactive until the icon
	 * updaters recolor them.
	 */
	private void applyThemeColors(int accentColor)
	{
		// -1 takes the accent color from the toolbar theme
		if (accentColor == -1)
		{
			final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.activeColor = accentColor;
			}
		} else
		{
			this.activeColor = accentColor;
		}
		this.inactiveColor = this.activeColor;

		final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(activeColor);

		TextView currentTimView = (TextView) findViewById(R.id.time_current);
		if (currentTimView != null)
			currentTimView.setTextColor(activeColor);

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(activeColor);
	}

	/**
	 * Maps a sound type to its label: 1 to ringtone, 2 to notification sound, 4 to alarm sound.
	 * Any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int ringtoneType)
	{
		int labelResId;

		switch (ringtoneType)
		{
		case 4:
			labelResId = R.string.alarm_sound;
			break;

		case 2:
			labelResId = R.string.notification_sound;
			break;

		case 1:
			labelResId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(labelResId);
	}

	/**
	 * Once the write settings screen closes, the saved request is retried through
	 * setRingtoneWithPermission, but only if the permission is now granted and a request is
	 * pending; otherwise the request is dropped. The result code is not used, because
	 * canWriteSettings is checked directly.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50: returning from the write settings screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1))
					setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
			} else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves the list's scroll position and the playback state each time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Before the base call, cancels any running info fetch (allowing interruption), clears the
	 * service reference and stops the blink timer.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		timeBlinker.stop();
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Stores the first fully visible row in getPreferences(0), the same store refreshPlaylistView
	 * reads, or 0 when no row is fully visible. The playlist's playback state and current index
	 * are stored with it. Nothing is stored without a layout manager.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == RecyclerView.NO_POSITION)
				currentIndex = 0;
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", currentIndex);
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

    /**
     * Builds each of the two managed dialogs once; onPrepareDialog fills the content every time
     * one is shown. Dialog 2 keeps its inflated view in trackInfoView, which onPrepareDialog and
     * onSaveInstanceState search for child views. OK and cancel both clear showingTrackInfo, so a
     * recreated activity does not reopen the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
        case 2:	// Track info
        	{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(DialogInterface dialog, int which)
								{
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							}).create();
						}

        case 3:	// Getting track info
        	{
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog,
				// so it is rebuilt for the next request. With no task running, cancelling only
				// closes it.
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return pdialog;
			}
        }

        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2, copies the trackInfo fields into the view and hides the heading, line and text
     * of each optional section whose value is null or empty; an empty title shows
     * track_has_no_title. For dialog 3, starts the fetch for pendingTrackItem: an HTML fetch for a
     * live stream, an asset read for a packaged file, or a remote fetch otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
          case 2:	// Track info
          	{
          		if (showingTrackInfo && (trackInfoView != null))
          		{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
						titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted to the view's queue, so it runs after the view
							// has handled the new text rather than before.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
          		}
          	}
            return;

          case 3:	// Getting track info
          	{
				if (pendingTrackItem != null)
				{
					final AudioItem item = pendingTrackItem;
					if (item.type.isLiveStream())
					{
						// Only fetch the page if it is not the last bad URL
						if (differsFromLastBadHtml(item.uri))
						{
							pendingTrackItem = item;

							final HtmlTrackInfoCallback callback = new HtmlTrackInfoCallback(this, item);
							final HtmlFetchTask task = new HtmlFetchTask(callback);
							trackInfoTask = task;

							String[] urls = { item.uri };
							task.execute(urls);
						} else
						{
							// A URL that failed before skips the network, and the item's own title
							// and description are shown at once.
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else
					{
						pendingTrackItem = item;

						final TrackInfoCallback callback = new TrackInfoCallback(this, item);
						if (item.isAsset())
						{
							final AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;

							try
							{
								String path = item.uri;
								// Asset paths are relative to the playlist's folder, or to the
								// default folder when there is no playlist. For example, a uri
								// "a.mp3" becomes the folder, "/", then "a.mp3". An empty folder
								// leaves the path unchanged.
								String prefix = playlist != null ? playlist.folder : "Audio194593/playlist_662325_661033_194593";
								if ((prefix != null) && !"".equals(prefix))
									path = prefix + "/" + path;

								// openFd throws IOException for a missing asset, and also for an
								// asset stored compressed, since only uncompressed assets can
								// provide a file descriptor.
								AssetFileDescriptor[] files = { getAssets().openFd(path) };
								task.execute(files);
							} catch (IOException e)
							{
								// On failure, the progress dialog is closed on the next handler
								// turn and the item's basic info is shown instead.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new TrackInfoErrorRunnable(this, item));
								}
								return;
							}
						} else
						{
							final RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;

							String[] urls = { item.uri };
							task.execute(urls);
						}
					}
				} else
				{
					// If dialog 3 is shown with nothing pending, the dialog is closed on the next
					// handler turn and the unable_to_get_track_info toast appears.
					if (handler != null)
					{
						handler.post(new ResetTrackInfoRunnable(this));
					}
				}
			}
        }
    }

	/**
	 * Matches the cache service's record for each item against the playlist and the player, then
	 * redraws the list if anything changed. The network and disk checks run in doInBackground. It
	 * reaches the activity through its activity field, which doInBackground dereferences, so that
	 * field must be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
	{
		Audio194593 activity;

		@Override
		protected final Boolean doInBackground(Void... unused)
		{
			// update becomes true on any change to a cache record, which tells onPostExecute to
			// redraw the list.
			boolean update = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				final boolean preserve = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// Update the current item status
					boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// current is the service's item only when the service holds this same
					// playlist; otherwise it is the empty item, so no entry counts as current.
					AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameAs(current);

							if (activity.audioCacheService.isReady(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A pinned entry stays pinned only while caching is enabled and
								// its file still exists; otherwise it is unpinned.
								if (cacheItem.pinned)
								{
									if (!(preserve && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.setPinned(url, false);
										update = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unpinned downloaded entry is pinned when caching is
									// enabled and its file exists, and is otherwise reset to NONE;
									// either way it counts as a change.
									if (preserve && activity.isCachedFilePresent(cacheItem.fileName))
										activity.audioCacheService.setPinned(url, true);
									else
										activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
									update = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;
								// Queued entries are downloaded only when auto download is on and
								// the item is downloadable and not a live stream. Entries in
								// PLAYING or STREAMING that are not this playlist's current item
								// are set to STOPPED.
								if (autoDownload && (itemState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.downloadFile(item.uri);
								} else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
								{
									if (!playing || !isCurrent)
									{
										activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
										update = true;
									}
								}
							}

							// Update the state of the current track if it is playing or paused
							if (playing && isCurrent)
							{
								// The current item's record is set to STREAMING, PLAYING or PAUSED
								// from the service's live state, even if its record was not ready
								// above. A service that is neither playing nor paused leaves the
								// record unchanged.
								final AudioService service = activity.audioService;

								if (service.isPlaying())
								{
									if (service.isStreaming())
										activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PLAYING);
									update = true;
								} else if (service.isPaused())
								{
									activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				} else
				{
					// Remove pinned status for items that are not cached
					int itemCount = activity.playlist.size();
					// Without a player, only pinning is reconciled, by the same rules as above;
					// play states are left as they are.
					for (int i = 0; i < itemCount; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.isReady(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned)
								{
									// continue moves to the next item, leaving a pinned entry
									// whose file still exists untouched.
									if (preserve && activity.isCachedFilePresent(cacheItem.fileName))
										continue;

									activity.audioCacheService.setPinned(url, false);
									update = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (preserve && activity.isCachedFilePresent(cacheItem.fileName))
										activity.audioCacheService.setPinned(url, true);
									else
										activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
									update = true;
								}
							}
						}
					}
				}
			}

			return update;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread, and redraws the whole list only when the pass ended without
		 * being cancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Boolean update)
		{
			if ((isCancelled() == false) && (update == true) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// True if the cached file exists on disk
	private boolean isCachedFilePresent(String file)
	{
		// A missing cache service, a null name or an empty name gives false before any disk
		// access. Otherwise the cache service turns the name into a path, which is tested for
		// existence.
		return (audioCacheService != null) && (file != null) && (file.length() > 0)
			&& new File(audioCacheService.getFilePath(file)).exists();
	}

	/**
	 * Builds the row's context menu. The group id encodes the action (1 ringtone, 2 notification,
	 * 3 alarm, 4 share, 6 track info), and the item id carries the row position, which
	 * onContextItemSelected reads back. An invalid position adds no items.
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position)
	{
		if ((playlist == null) || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires phone service, the same test setAsSound repeats for
		// type 1.
		if (ringtoneAllowed && hasPhoneService())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Dispatches on the group id; the item id is the track index, and -1 marks an item built
	 * elsewhere, which goes to the base class. Groups 11 to 19 handle downloads, playback and
	 * cache actions for that track. A known group that cannot act breaks out and still returns
	 * true, so only unknown groups reach the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		Intent startIntent = null;
		int groupId = item.getGroupId();

		switch (groupId)
		{
		case 1:	// Ringtone
			if (ringtoneAllowed)
			{
				// Setting a sound is a two-step check. The system write settings permission comes
				// first (requestWriteSettingsPermission opens the settings screen, and
				// onActivityResult resumes afterwards), then storage in setRingtoneWithPermission.
				if (canWriteSettings())
				{
					setRingtoneWithPermission(1, trackIndex);
				} else
				{
					requestWriteSettingsPermission(1, trackIndex);
				}
				return true;
			}
			break;

		case 2:	// Notification sound
			if (notificationAllowed)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(2, trackIndex);
				} else
				{
					requestWriteSettingsPermission(2, trackIndex);
				}
				return true;
			}
			break;

		case 3:	// Alarm sound
			if (alarmAllowed)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(3, trackIndex);
				} else
				{
					requestWriteSettingsPermission(3, trackIndex);
				}
				return true;
			}
			break;

		case 4:	// Share
			if (shareAllowed)
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null)
					{
						String message = buildNowPlayingText(item2);
						if (message.length() == 0)
						{
							String title = TitleFormatter.format(this, currentTrackIndex);
							message = getString(R.string.listening_to, title);
						}

						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);

						startIntent = intent;
					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (startIntent != null)
				{
					startActivity(startIntent);
					return true;
				}
			}
			break;

		case 6:	// Track info
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					// Storing the item and showing dialog 3 is what starts the fetch, because
					// onPrepareDialog reads pendingTrackItem and launches the task.
					pendingTrackItem = selectedItem;

					showDialog(3);
				}
			}
			break;

		case 11:	// Download, then play
			if (playlist != null)
			{
				AudioItem playItem = playlist.getItem(trackIndex);
				if ((playItem != null) && playItem.isDownloadable() && !playItem.type.isLiveStream())
				{
					// Download-then-play builds a PLAY intent for the track. It carries the
					// playlist id, the manager's action prefix, the title and a pending LOAD
					// intent for the playlist file. The intent is wrapped in a PendingIntent that
					// is handed to the cache service, either directly or inside a DOWNLOAD intent
					// with AUTOPLAY set.
					int actionId = IdGenerator.next();
					Playlist current = playlist;
					final String title2 = playItem.title;
					final Intent playIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
					if (current != null)
						playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", current.id);
					playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX", Audio194593_PlaylistManager.getActionPrefix());
					if (title2 != null && !title2.isEmpty())
						playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title2);
					Intent playlistLoadIntent = Audio194593_PlaylistManager.createLoadIntent(this, "Audio194593_playlist.json");
					// Android matches PendingIntents by action, data, type, component and request
					// code, but not by extras, and with flags 0 an existing match is returned with
					// its old extras. The request codes passed here therefore decide whether an
					// earlier PendingIntent is reused.
					PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
					playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);
					PendingIntent pendingIntent = PendingIntent.getService(this, actionId, playIntent, 0);
					if (pendingIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					if (audioCacheService != null)
					{
						audioCacheService.download(playItem.uri, false, true, pendingIntent);
					} else
					{
						// Ask the cache service to download the file and play it afterwards
						Intent serviceIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", playItem.uri);
						serviceIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(serviceIntent);
					}

					buildEventName();
					getString(R.string.Audio194593_activity_title);
					return true;
				}
			}
			break;

		case 12:	// Download
			if (playlist != null)
			{
				AudioItem items = playlist.getItem(trackIndex);
				if ((items != null) && items.isDownloadable() && !items.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.downloadFile(items.uri);
					} else
					{
						Intent serviceIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", items.uri);
						serviceIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
					return true;
				}
			}
			break;

		case 13:	// Cancel download
			if ((playlist != null) && (audioCacheService != null))
			{
				AudioItem items = playlist.getItem(trackIndex);
				if (items != null)
				{
					audioCacheService.cancelDownload(items.uri);
					return true;
				}
			}
			break;

		// Groups 14 and 15 both play the chosen track.
		case 14:
		case 15:	// Play
			playTrack(trackIndex);

			buildEventName();
			getString(R.string.Audio194593_activity_title);
			return true;

		case 16:	// Pause
			if ((audioService != null) && (playlist != null))
			{
				// Pause, stop and restart act only when the service holds this playlist and the
				// chosen row is its current track; otherwise no intent is sent.
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				boolean active = playing && playlist.isCurrentIndex(trackIndex);
				if (active)
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
			}
			if (startIntent != null)
			{
				startService(startIntent);
				return true;
			}
			break;

		case 17:	// Stop
			if ((audioService != null) && (playlist != null))
			{
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				boolean active = playing && playlist.isCurrentIndex(trackIndex);
				if (active)
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
			}
			if (startIntent != null)
			{
				startService(startIntent);
				return true;
			}
			break;

		case 18:	// Play from the beginning
			if ((audioService != null) && (playlist != null))
			{
				boolean refresh = false;

				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				boolean active = playing && playlist.isCurrentIndex(trackIndex);
				// For the active track, the player seeks to 0 and the cached progress is reset.
				// For any other track, only the cached progress is reset, and only when the cache
				// service is connected.
				if (active)
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
					refresh = true;
				} else if (audioCacheService != null)
				{
					audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
					refresh = true;
				}

				if (refresh)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

		case 19:	// Delete the cached file
			if (playlist != null)
			{
				AudioItem item2 = playlist.getItem(trackIndex);
				if (item2 != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(item2.uri);
					} else
					{
						Intent serviceIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item2.uri);
						startService(serviceIntent);
					}
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

    /**
     * Inflates the music controls stub, wires the buttons, sets up the list and restores the
     * dialog and refresh state from a saved bundle. It then decides how to get the playlist. If
     * the manager is idle, an expandable playlist is requested from file and arrives later by
     * broadcast, while a fixed one is built from resources at once. If the manager is busy, only
     * the flags and the spinner are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio194593_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			View musicControlsView;
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null)
			previousButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size tells RecyclerView that item changes do not change its own size, so it can
		// skip a full relayout.
		recyclerView.setHasFixedSize(true);

        // use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean pendingRefresh;
		if (savedInstanceState != null)
		{
			// Restore state that controls the dialog
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was showing, or a fetch that was interrupted, sets pendingRefresh,
			// which makes the playlist load below ask for a max age of 0 instead of a day.
			pendingRefresh = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				pendingRefresh = true;

			// Retrieve the track info state
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Set the initial title and progress spinner state
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
		{
			pendingRefresh = false;
		}

		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// AutoPlayTrack names a track to play once both the playlist and the service are
			// ready; -1 means none.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		if (!Audio194593_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Decide whether the playlist can be dynamically refreshed; then start the playlist loader
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio194593_track_types,
					R.array.Audio194593_track_files);
			if (playlistExpandable)
			{
				final boolean skipDelay = (showingTrackInfo || pendingRefresh);
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. 0 is passed instead while a
				// dialog or fetch is being restored.
				long maxAgeMilliseconds = (!skipDelay ? (24 * 60 * 60 * 1000) : 0);

				// needsRefresh keeps the refresh item in the options menu for an expandable list.
				needsRefresh = true;

				requestPlaylistLoad(maxAgeMilliseconds);
			} else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio194593/playlist_662325_661033_194593";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio194593_track_files, R.array.Audio194593_track_titles,
					R.array.Audio194593_track_descriptions, R.array.Audio194593_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getSavedShuffleMode();
				trackBuilder.repeatMode = getSavedRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else
		{
			// Only a fresh start recomputes these flags; after recreation, the values restored
			// from the bundle above are kept.
			if (savedInstanceState == null)
			{
				boolean expandable = Playlist.isExpandable(this,
						R.array.Audio194593_track_types,
						R.array.Audio194593_track_files);
				playlistExpandable = expandable;
				needsRefresh = expandable;
			}
			if (Audio194593_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	initialRotation = display.getRotation();

		// Passing -1 makes applyThemeColors take the accent color from the toolbar theme.
		applyThemeColors(-1);
    }

	/**
	 * Handles the options menu. Any item not handled here, including the two shuffle items, also
	 * goes to the base class, and its true result wins. Shuffle items apply even without a
	 * playlist; repeat items need one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		boolean handled = false;

		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			applyShuffleMode(shuffleMode, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			applyShuffleMode(shuffleMode, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.OFF;
				applyRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				applyRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				applyRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		// Saves the scroll position and playback state before expandPlaylist replaces the list.
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();

			buildEventName();
			getString(R.string.Audio194593_activity_title);

			handled = true;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		case R.id.share:
			String message2 = "";
			// Use the service's current track while it is prepared, else the playlist's current track
			if ((audioService != null) && audioService.hasTrack())
			{
				String title2 = audioService.getNowPlayingText();
				// The service's text is used unless it is empty or is the no_track placeholder; a
				// shareable URI is appended after a space.
				if ((title2 != null) && (title2.length() > 0) && !title2.equals(getString(R.string.no_track)))
				{
					message2 = getString(R.string.listening_to, title2);
				}

				AudioItem item2 = audioService.getCurrentItem();
				if ((item2 != null) && item2.isUriShareable())
				{
					if (message2.length() > 0)
						message2 += " ";
					message2 += item2.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				message2 = buildNowPlayingText(playlist.getCurrentItem());
			}

			// If nothing above produced text, the title TitleFormatter gives for currentTrackIndex
			// is used.
			if (message2.length() == 0)
			{
				String title2 = TitleFormatter.format(this, currentTrackIndex);
				message2 = getString(R.string.listening_to, title2);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message2);

			startActivity(intent);
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		// Unhandled items fall through to the base class; if it also declines, false is returned.
		if (handled == false)
			if (super.onOptionsItemSelected(item))
				return true;

		return handled;
	}

	/**
	 * Builds the listening_to text for an item: the title, then whichever of artist, album and
	 * year are non-empty in parentheses, separated by commas, then the URI if it is shareable. For
	 * example, title "Song", artist "A" and album "B" give "Song (A, B)". Without a title, the URI
	 * alone is used even if it is not shareable, and a null item gives listening_to with an empty
	 * name.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String name = "";
		if (item != null)
		{
			final String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				name = title;

				boolean showArtist = ((item.artist != null) && (item.artist.length() > 0));
				boolean showAlbum = ((item.album != null) && (item.album.length() > 0));
				boolean showYear = ((item.year != null) && (item.year.length() > 0));

				// Append the extended metadata if available
				if (showArtist || showAlbum || showYear)
				{
					name += " (";

					if (showArtist)
					{
						name += item.artist;
						if (showAlbum)
							name += ", " + item.album;
						if (showYear)
							name += ", " + item.year;
					} else if (showAlbum)
					{
						name += item.album;
						if (showYear)
							name += ", " + item.year;
					} else if (showYear)
					{
						name += item.year;
					}

					name += ")";
				}

				// Append the stream URL if applicable;
				// add a separator if there was text before this
				if (item.isUriShareable())
				{
					if (name.length() > 0)
						name += " ";
					name += item.uri;
				}
			} else
			{
				if ((item.uri != null) && (item.uri.length() > 0))
					name = item.uri;
			}
		}

		return getString(R.string.listening_to, name);
	}

	/**
	 * A private preferences file, separate from the getPreferences(0) store used for list
	 * position, holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", 0);
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException for a
	 * stored name that is not an enum constant and never returns null, so the fallbacks below run
	 * only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else
		{
			shuffleMode = null;
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Same scheme as getSavedShuffleMode, using REPEAT_MODE with OFF as the default.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else
		{
			repeatMode = null;
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Called during recreation for a configuration change. retainingInstance is set here and
	 * cleared again in the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Routes the control buttons. Play hands the playlist to the service and plays its current
	 * index, or 0 without a playlist. Prev and next go to the service when it holds this playlist;
	 * otherwise they only move the local playlist and redraw the list. Shuffle toggles between
	 * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each
	 * with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		final int viewId = v.getId();
		Intent intent2;

		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				buildEventName();
				getString(R.string.Audio194593_activity_title);
			}
		} else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent3 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent3);
			}
		} else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent2);
			}
		} else if (viewId == R.id.prev)
		{
			if (isPlaylistPlaying())
			{
				intent2 = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent2);
			} else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				intent2 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent2);
			} else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle)
		{
			// The current mode is read from preferences, which applyShuffleMode writes, so the
			// toggle stays in step with the menu's check marks.
			Playlist.ShuffleMode currentMode = getSavedShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

		} else if (viewId == R.id.indicator_repeat)
		{
			String msg;
			Playlist.RepeatMode currentMode = getSavedRepeatMode();
			switch (currentMode)
			{
			case OFF:
				msg = getString(R.string.repeating_current_song);
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
				break;

			case ONE_TRACK:
				msg = getString(R.string.repeating_all_songs);
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
				break;

			case ALL_TRACKS:
				msg = getString(R.string.repeat_is_off);
				applyRepeatMode(Playlist.RepeatMode.OFF, msg);
				break;
			}
		}
	}

	/**
	 * True when the service is connected and holds the same playlist as this activity, as judged
	 * by isSameAs; actual playback is not checked. The receiver and the button handlers use it to
	 * decide whether service state belongs to this list.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null)
			&& (playlist != null)
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Redraws the seek bar, times, title and play/pause buttons from the service when it holds
	 * this playlist. Otherwise it resets to a disabled bar, 0:00 times and the no_track title, and
	 * redraws the list. The seek bar is looked up on every call because onStop clears it. While
	 * playing, progressTicker is posted for one second later.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no text is stored,
					// or the stored text is the placeholder, so a title set by a broadcast is
					// kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					String currentString;
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentString = TimeFormatter.format(position);
					} else
					{
						seekBar.setProgress(0);
						currentString = "0:00";
					}
					setCurrentTimeText(currentString);

					String totalString;
					int duration = audioService.getDuration();
					if (duration != -1)
						totalString = TimeFormatter.format(duration);
					else
						totalString = "0:00";
					setTotalTimeText(totalString);

					// Restart the timer if the playback is running
					if (audioService.isPlaying())
						seekBar.postDelayed(progressTicker, 1000);
				} else
				{
					seekBar.setProgress(0);
				}
				// Each redraw installs a new listener in place of the old one. Only changes made
				// by the user seek, and only while this playlist is in the service; the time text
				// follows the thumb whenever the service is connected.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// updatePlayPauseButtons checks isPlaylistPlaying again before showing pause.
				updatePlayPauseButtons(audioService.isPlaying());
			} else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Before Android M (API 23) the write settings permission is granted at install, so true is
	 * returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Records the request and offers to open the system write settings screen for this package.
	 * The result comes back to onActivityResult under request code 50, which resumes through
	 * setRingtoneWithPermission. Cancel or back clears the request.
	 */
	private void requestWriteSettingsPermission(int permId, int trackIndex)
	{
		pendingPermissionRequest = permId;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request)
				, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
							startActivityForResult(intent, 50);
							break;

						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
				, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
	 * device without a phone radio, returns false.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Shows exactly one of play and pause: pause only when the flag is true and the service holds
	 * this playlist. Both views are looked up and cached on first use.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlaylistPlaying();

		// Show or hide the buttons
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			int visibility = isPlaying ? View.GONE : View.VISIBLE;
			playButton.setVisibility(visibility);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			int visibility = isPlaying ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(visibility);
		}
	}

	/**
	 * True for a non-null URL other than the last one that failed. A null URL therefore counts as
	 * bad, so onPrepareDialog shows the item without fetching.
	 */
	private boolean differsFromLastBadHtml(String html)
	{
		boolean result = (html != null) && !html.equals(lastBadHtml);
		return result;
	}

	// Blinks the current time while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the current time between visible and invisible; timeBlinkOn holds
			// the visibility the next tick will apply.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	private void startTimeBlink()
	{
		if (timeBlinker != null)
			timeBlinker.start();
	}

	/**
	 * Stops the blinking and makes the time visible again, so it never stays hidden in the middle
	 * of a blink. Nothing happens until the time view has been looked up.
	 */
	private void stopTimeBlink()
	{
		if ((timeBlinker != null) && (currentTimeView != null))
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the one on screen instead of queuing behind it.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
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

	// Hands the loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist managedList)
	{
		// If the service's list does not match the activity's playlist field but is the same
		// playlist as managedList, the service's current item is looked up in managedList, first
		// by item, then by URI, and made current there. A service on an unrelated list is left
		// alone by the early return. Otherwise the service's playback state is copied over and
		// managedList becomes the service's list.
		if ((audioService != null) && (managedList != null))
		{
			Playlist audioList = audioService.getPlaylist();
			if (audioList != null)
			{
				Playlist.prepare();
				if (!audioList.matches((Object) playlist))
				{
					if (!audioList.isSameAs(managedList))
						return;

					int currentIndex = audioList.getCurrentIndex();
					// The service's index is trusted only if the item at that index is the
					// service's current item; otherwise the current item is searched for instead.
					if ((currentIndex == -1) || !AudioItem.areSame(audioList.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = managedList.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = managedList.indexOfUri(currentItem.uri);
						} else
						{
							currentIndex = -1;
						}
					}

					if (managedList.isValidIndex(currentIndex))
						managedList.setCurrentIndex(currentIndex);
				}
				managedList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(managedList);
			audioService.startIndex = 0;
		}
	}

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from background callbacks run on the main thread.
     */
    private final Handler handler = new Handler();

    // Service connection for the audio player:
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service from the binder, redraws, and starts the blink if this list's track is
        // paused. It then reconciles the playlists: if the service holds the same non-empty
        // playlist, the activity adopts the service's object so both work on one list; if the
        // service has none or an empty one, it receives the activity's list. Pending autoplay is
        // served, and the icons are set from preferences.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
			// get() may return null, and the code that follows checks audioService before using
			// it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;
			refreshPlaybackUi();

			if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
				startTimeBlink();

			if ((playlist != null) && (audioService != null))
			{
				Playlist activeList = audioService.getPlaylist();
				if ((activeList != null) && (activeList.size() != 0))
				{
					if (playlist.isSameAs(activeList))
					{
						// Use the service's copy of the playlist
						playlist = activeList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Update the adapter with the active playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(activeList);
						}
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

        // Called when the connection to the service is lost. audioService keeps its last value;
        // only the bound flag is cleared.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
			serviceBound = false;
		}
    };
	/**
	 * serviceBound is set by onServiceConnected; bindRequested marks a bind in flight so that
	 * onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * On connect, the cache service is told its current data file and asked to preload this
	 * activity's cache file; on disconnect, the observer reference is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio194593_cache.dat");
		}

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
			cacheBound = false;
			cacheObserver = null;
		}
    };

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
	 * saved modes, sync it to the service and redraw. NOT_LOADED falls back to expanding from
	 * resources. An ERROR during expansion hides the spinner. playingList is computed before
	 * playlist is replaced, so it reflects whether the service had no list or had the old one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app662325.Audio194593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playingList =
					(audioService != null)
					&& ((audioService.getPlaylist() == null)
							|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist managedList = Audio194593_PlaylistManager.getCurrentPlaylist();
				if (managedList != null)
				{
					playlist = managedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// A loaded list is written back to the file; expansion has already asked for
					// saving through SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (playingList)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
						startTimeBlink();
				}
			} else if ("com.mivorio.dev661033.app662325.Audio194593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app662325.Audio194593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playingList =
					(audioService != null)
					&& ((audioService.getPlaylist() == null)
							|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist managedList = Audio194593_PlaylistManager.getCurrentPlaylist();
				if (managedList != null)
				{
					playlist = managedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (playingList)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshSpinner();
			} else if ("com.mivorio.dev661033.app662325.Audio194593.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// PlaylistStatus.valueOf throws IllegalArgumentException for a status name it
					// does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;

					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

    private CacheCallbacks cacheObserver;

    protected LinearLayoutManager layoutManager;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean needsRefresh;
	private MenuItem refreshMenuItem;
	private boolean refreshRunning;
	/**
	 * autoPlayFirst asks for track 0 to play once the list and the service are ready, and is
	 * cleared once served; onCreate sets it to false.
	 */
	private boolean autoPlayFirst, retainingInstance;
	private boolean playlistExpandable;
	private int autoPlayTrack = -1;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private View trackInfoView;
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton, pauseButton;
    private Toast toast = null;
    protected RecyclerView recyclerView;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private TextView trackTitleView, currentTimeView, totalTimeView;
	private SeekBar seekBar;
	private String statusText;

	/**
	 * Defaults used until applyThemeColors runs at the end of onCreate.
	 */
	private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
	private int controlsColor;
	/**
	 * Only sharing is on by default; the ringtone, notification and alarm entries appear in the
	 * context menu only when their flag is true.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
	private boolean cacheBound;
	private boolean showShareAction = true;
	private boolean timeBlinkOn = false;

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int initialRotation = -1;

	/**
	 * Mirrors the service's broadcasts in the controls, but only while the service holds this
	 * playlist. STATE_CHANGED sets the buttons, seek bar, title and blink for each state and then
	 * redraws the list. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title,
	 * and ERROR shows the message in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaylistPlaying())
				return;

			if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
				// valueOf throws for an unknown state name, and a missing name makes it throw as
				// well.
				AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(stateName);
				switch (playState)
				{
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// On stop, the title is cleared unless it already shows the placeholder.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;

				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String displayTitle = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
				if ((displayTitle != null) && (displayTitle.length() != 0))
				{
					// Text that arrives after playback stopped is blanked rather than shown,
					// unless the title currently shows the placeholder. Empty or missing text
					// becomes the placeholder.
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
						displayTitle = "";
				} else
				{
					displayTitle = getString(R.string.no_track);
				}
				setTrackTitle(displayTitle);
			} else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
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
	 * Updates the seek bar and time from the service, then reposts itself every 1000 ms while
	 * playing, so the loop ends by itself when playback stops or the seek bar is gone. A position
	 * of -1 goes to the bar, which clamps it to 0, and is shown as 0:00.
	 */
	private Runnable progressTicker = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					String currentString;
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentString = TimeFormatter.format(position);
					} else
					{
						seekBar.setProgress(position);
						currentString = "0:00";
					}
					setCurrentTimeText(currentString);

					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Links an HtmlFetchTask for a live stream to the activity. A result goes to showTrackInfo,
	 * which posts to the main thread; a recorded error URL makes onPrepareDialog skip that
	 * stream's fetch next time.
	 */
	static final class HtmlTrackInfoCallback implements HtmlFetchTask.ResultCallback {
		final Audio194593 activity;
		final AudioItem currentItem;

		HtmlTrackInfoCallback(Audio194593 audio, AudioItem item) {
			this.activity = audio;
			this.currentItem = item;
		}

		@Override
		public final void onResult(ShoutcastInfo info) {
			this.activity.showTrackInfo(this.currentItem, info);
		}

		@Override
		public final void onError(String url, int code) {
			// The url is stored only for error codes -3 and -1; other error codes are ignored.
			if(code == -3 || code == -1) {
				this.activity.lastBadHtml = url;
			}

		}
	}

	/**
	 * Fills the dialog fields for a file track from the fetched metadata, or with blanks when info
	 * is null, then closes the progress dialog and opens dialog 2. It calls the dialog methods
	 * directly rather than through the handler, so it must be called on the main thread.
	 */
	static final class TrackInfoCallback implements TrackInfoListener {
		final Audio194593 activity;
		final AudioItem currentItem;

		TrackInfoCallback(Audio194593 audio, AudioItem item) {
			this.activity = audio;
			this.currentItem = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			this.activity.removeDialog(3);
			this.activity.pendingTrackItem = null;
			this.activity.trackInfoTitle = this.currentItem.title;
			if(info != null) {
				this.activity.trackInfoArtist = info.artist;
				this.activity.trackInfoAlbum = info.album;
				this.activity.trackInfoYear = info.year;
			} else {
				this.activity.trackInfoArtist = "";
				this.activity.trackInfoAlbum = "";
				this.activity.trackInfoYear = "";
			}

			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.currentItem.description;
			this.activity.trackInfoScrollY = 0;
			this.activity.showingTrackInfo = true;
			this.activity.trackInfoTask = null;
			this.activity.showDialog(2);
		}
	}

	/**
	 * Posted when the asset could not be opened. It shows dialog 2 with the item's own title and
	 * description and blank metadata.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio194593 activity;
		final AudioItem currentItem;

		TrackInfoErrorRunnable(Audio194593 audio, AudioItem item) {
			this.activity = audio;
			this.currentItem = item;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			this.activity.pendingTrackItem = null;
			// Unlike the listener path, the task is dropped before the fields are filled.
			this.activity.trackInfoTask = null;
			this.activity.trackInfoTitle = this.currentItem.title;
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.currentItem.description;
			this.activity.trackInfoScrollY = 0;
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(2);
		}
	}

	/**
	 * Closes the progress dialog when there was nothing to fetch and shows a toast; a duration of
	 * 1 is Toast.LENGTH_LONG.
	 */
	static final class ResetTrackInfoRunnable implements Runnable {
		final Audio194593 activity;

		ResetTrackInfoRunnable(Audio194593 audio) {
			this.activity = audio;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
