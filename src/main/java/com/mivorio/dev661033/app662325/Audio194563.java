/*
 * Shows a list of tracks in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService handles downloads, deletion and the cache state of each track.
 * The playlist is built at once from resource arrays, or, when it is expandable, it is loaded,
 * expanded and saved by Audio194563_PlaylistManager, whose results come back as local broadcasts
 * that swap in the manager's shared playlist and hand it to the service. Broadcasts from the
 * playback service then drive the seek bar, the time labels, the track title, the play and pause
 * buttons and the blinking time while paused. onStart binds both services and registers the
 * receivers, and onStop undoes both, so audioService and audioCacheService may be null wherever
 * they are read. Setting a track as a ringtone, notification or alarm sound goes through a
 * write-settings step and then a storage-permission step, with pendingRequestType and
 * pendingTrackIndex carrying the request from one callback to the next.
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

public class Audio194563 extends MivorioActivity 
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, 
PlaylistAdapter.ItemClickListener { 
	private static boolean autoPlayEnabled = true;
	/**
	 * static, so every instance of this activity shares one policy object, and shouldShowAds asks
	 * it with the key "none".
	 */
	private static MivorioActivity.ActivityHelper adPolicy = new MivorioActivity.ActivityHelper();
	
	/**
	 * set by applyToolbarColors when it gets a real background colour, and used as the background
	 * of the music controls row.
	 */
	private int listBackgroundColor;
	/**
	 * the last text given to setTrackTitle; it is saved as "StatusText" so the title survives
	 * recreation, and the receivers compare it with the no_track string to decide whether to
	 * overwrite it.
	 */
	private String statusText;
	/**
	 * set when the binder connects and cleared in onDestroy; it stays null until the asynchronous
	 * bind finishes, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * when this is null, the download and delete actions fall back to starting AudioCacheService
	 * with an intent that carries the same data.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * cancelled and cleared in onStop when one is set.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * root of the track info dialog (id 2); onPrepareDialog fills its rows and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * vertical scroll offset of the track info dialog; it is saved across recreation and reapplied
	 * with a posted scrollTo, and it is reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * the six trackInfo strings feed the rows of dialog 2; a null or empty value hides that row's
	 * heading, divider line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * the item whose information is being fetched; it is non-null only while a fetch is pending,
	 * and it is parcelled on save so that dialog 3 restarts the fetch after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * the running info fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * uri of the last stream whose metadata came back null or empty; isNewBadHtml stops the same
	 * uri from being fetched again, and the value is written from the HtmlFetchTask result
	 * callback.
	 */
	volatile String lastBadHtml;
	/**
	 * true when the track list comes from Audio194563_PlaylistManager rather than straight from
	 * the resource arrays; it decides whether onStop saves the playlist file and whether onRestart
	 * reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * when true, a service connection or refreshList plays track 0 and then clears it; onCreate
	 * resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * the refresh action item; it is null when needRefreshAction is false or before the options
	 * menu exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * records that the refresh spinner was asked for before refreshMenuItem existed, so
	 * onCreateOptionsMenu can start it once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * keeps the refresh action in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needRefreshAction;
	/**
	 * true while dialog 2 is on screen; its OK and cancel handlers clear it, and onCreate restores
	 * it from saved state.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheCallbacks cacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * passed to TitleFormatter.format to build the share text when nothing better is available.
	 */
	int lastTrackIndex = -1;
	/**
	 * the pending set-as-sound request type (1 ringtone, 2 notification, 3 alarm) and its track
	 * index, both -1 when nothing is pending; they carry the request across the settings screen
	 * and the permission dialogs.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType preferredPlayer = PlayerType.STREAM;
	/**
	 * created once and reused by showToast, so a new mode message replaces the text of the same
	 * toast.
	 */
	private Toast toast = null;
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * bindPending stops onStart from issuing a second bindService while the first connection has
	 * not arrived; onStop clears both flags after it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * these three flags gate both the context menu entries and the handling of those entries in
	 * onContextItemSelected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	/**
	 * canShare gates the share entry of the context menu; showShareAction decides whether the
	 * share item stays in the options menu as an always-shown action.
	 */
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * flipped on every blink tick so the current time label alternates between shown and hidden.
	 */
	private boolean titleVisible = false;
	/**
	 * created on the thread that constructs the activity, so the runnables posted to it run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * track index taken from the launch intent's "AutoPlayTrack" extra, -1 when there is none; it
	 * is used once, by the service connection or by refreshList, and then reset.
	 */
	private int autoPlayTrack = -1;

    @Override protected final String getActivityTitle() {
        return getString(R.string.Audio194563_activity_title);
    }

	@Override protected final String getActivityType() {
		return "Audio";
	}

    @Override public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * delegates to the shared adPolicy with the key "none".
     */
    @Override protected final boolean shouldShowAds() {
        return adPolicy.isEnabled(this, "none");
    }

    @Override protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * shows the banner in the content ad container after the base class has loaded its ads.
     */
    @Override public final void loadAds() {
    	super.loadAds();
    	LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
    	AdManager.showBanner(this, adContainer);
    }

	/**
	 * on connect, takes the service from the binder, syncs the controls, then reconciles
	 * playlists: if the service already holds a non-empty playlist that isSameAs ours, the
	 * activity adopts the service's instance; otherwise it hands its own playlist to the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// serviceRef.get() can yield null, which is why the steps below check audioService
			// again.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// restarts the blinking time when the reconnected service is paused on this playlist.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist != null && existingPlaylist.size() != 0) {
					if (playlist.isSameAs(existingPlaylist)) {
						// sharing the service's instance makes index and state changes made by the
						// service show in the list without copying.
						playlist = existingPlaylist;
						// every handoff in this class resets startIndex to 0 and turns auto-play
						// off, leaving the explicit PLAY intents to start playback.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existingPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
				    audioService.startIndex = 0;
				    audioService.setAutoPlay(false);
				}
				// a track from the launch intent wins over refreshPending; both are cleared here
				// so that refreshList does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// run on every connect because the icons read the stored modes and may have missed
			// them before the views were ready.
			refreshModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// only clears the flag; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// once bound, tells the cache service which file to use and preloads this activity's
			// own cache file.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio194563_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// dropping cacheTask on disconnect means no callback object from the lost connection
			// is kept.
			cacheTask = null;
		}
	};

	// toggles the current time label while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		// each tick applies titleVisible and then flips it; for example, false hides the label and
		// the next tick, now true, shows it again.
		@Override public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * reschedules itself every second only while the service reports playing, so pausing, or
	 * onStop nulling seekBar, ends the loop; updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {

			if (audioService == null) {
				return;
			} 
			if (seekBar == null) {
				return;
			}
			int offset = audioService.getPosition();
			// a position of -1 means the service has none, and the label then shows "0:00" instead
			// of a formatted time.
			if (offset != -1) {
				seekBar.setProgress(offset);
				setCurrentTime(TimeFormatter.format(offset));
			}
			else {
				seekBar.setProgress(offset);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000L);
			}
		}
	};

	@Override
	protected final void applyToolbarColors(int backColor, int textColor) {
		// a background colour of -1 keeps the current background, and only the text colour is
		// reapplied.
		if (backColor != -1) {
			listBackgroundColor = backColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(listBackgroundColor);
			}
		}
		applyColors(textColor);
	}
	
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		// positions outside the playlist produce no menu entries at all.
		if (!playlist.isValidIndex(position)) {
			return;
		}
		// the track info entry (group FIRST+5) appears only when the row has an item; otherwise
		// the header falls back to a generic title.
		AudioItem selectedItem = playlist.getItem(position);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// the ringtone entry also needs a phone-capable device; hasTelephony treats a missing
		// TelephonyManager as capable.
		if (canSetRingtone && hasTelephony()) {
			menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotificationSound) {
			menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarmSound) {
			menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// the position is taken from the item id; -1 means the item was not built by
		// onCreateItemMenu, so it goes to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		// Menu.FIRST is 1, so the groups FIRST to FIRST+5 (1 to 6) do not overlap the literal
		// groups 11 to 19 handled below.
		switch(item.getGroupId()) {
		case Menu.FIRST: // set ringtone
			if (!canSetRingtone) {
				break;
			}

			// with write-settings access, the flow goes straight to the storage permission;
			// otherwise the user is first sent to the system write-settings screen, and
			// onActivityResult code 50 resumes the request. Types 1, 2 and 3 become ringtone,
			// notification and alarm in setAsSound.
			if (canWriteSettings()) {
				requestStoragePermission(1, position);
			}
			else {
				requestSettingsPermission(1, position);
			}
			break;

		case Menu.FIRST + 1: // set notification sound
			if (!canSetNotificationSound) {
				break;
			}

			if (canWriteSettings()) {
				requestStoragePermission(2, position);
			}
			else {
				requestSettingsPermission(2, position);
			}
			break;

		case Menu.FIRST + 2: // set alarm sound

			if (!canSetAlarmSound) {
				break;
			}

			if (canWriteSettings()) {
				requestStoragePermission(3, position);
			}
			else {
				requestSettingsPermission(3, position);
			}
			break;

		case Menu.FIRST + 3: // share
			if (!canShare) {
				break;
			}
			// nowPlaying stays null when there is no playlist or no item at the position, and in
			// that case only an error toast is shown and no share intent is sent.
			String nowPlaying = null;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					nowPlaying = buildNowPlayingText(audioItem);
					if (nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.listening_to,
								TitleFormatter.format(this, lastTrackIndex));
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (nowPlaying != null) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
			}
			break;

		case Menu.FIRST + 5: // track info
			// storing trackInfoItem before showDialog(3) matters, because onPrepareDialog reads it
			// to start the fetch that fills dialog 2.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;

		// builds a PLAY intent for the service wrapped in a PendingIntent that the cache service
		// fires after the download; the intent also carries a second PendingIntent that loads the
		// saved playlist file, so the service can rebuild the list.
		case 11: // download track and play it when done
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					// each PendingIntent gets a fresh request code from IdGenerator, so the system
					// does not treat it as the same PendingIntent as an earlier one with an equal
					// intent.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
							Audio194563_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", trackTitle);
					}
					Intent loadPlaylistIntent = Audio194563_PlaylistManager.createLoadIntent(this, "Audio194563_playlist.json");
					playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
					
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					// if no PendingIntent could be made, an error toast is shown and the menu
					// event still counts as handled.
					if (pendingIntent == null) {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// the bound service is called directly; without it the same download request
					// goes out as a DOWNLOAD intent with autoplay and the PendingIntent attached.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, pendingIntent);
					}
					else {
						intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					getEventName();
					getString(R.string.Audio194563_activity_title);
				}
			}
			break;

		case 12: // download track without playing
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				// live streams and items that are not downloadable are skipped, for both download
				// actions.
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
					}
					else {
						intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		case 13: // cancel download
			// cancelling works only through the bound cache service; there is no intent fallback
			// as there is for download and delete.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case 14:
		case 15: // play track
			playTrack(position);
			getEventName();
			getString(R.string.Audio194563_activity_title);
			break;

		case 16: // pause the current track
			// pause and stop act only when the row is the service's current track in this same
			// playlist; on any other row the action does nothing.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;

		case 17: // stop the current track
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;

		case 18: // rewind track to the beginning
			// rewinding the current track seeks the service to 0 and clears the cached progress
			// for its uri; for any other row only the cached progress is cleared, and then only
			// when the cache service is bound. The rows are redrawn only if something changed.
			if (audioService != null && playlist != null) {
				boolean needRefresh = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(position), 0);
					}
					needRefresh = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.updateProgress(playlist.getUri(position), 0);
					needRefresh = true;
				}
				if (needRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19: // remove from cache
			// deletion goes to the bound cache service or, without it, to a DELETE intent carrying
			// the item's uri.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// groups handled above report true even when a disabled flag made them skip their action.
		return true;
	}
	
	private boolean isNewBadHtml(String html) {
		// true only for a non-null uri that differs from the last stream that returned bad
		// metadata; for example, lastBadHtml "x" with html "x" gives false, and dialog 3 then
		// shows blank stream info without fetching.
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// code 50 is the return from the write-settings screen; write access is checked again
		// rather than trusting resultCode, and the pending request is dropped if it is still
		// missing.
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override 
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		Intent intent;

		if (v == null) {
			return;
		}

		switch(v.getId()) {
		case R.id.play:
			// play hands the activity's playlist to the service and asks for the playlist's
			// current index, or 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio194563_activity_title);
			}
			break;

		case R.id.pause:
			if (audioService != null) { 
				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.stop:
			if (audioService != null) { 
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.prev:
			// while the service plays this playlist, prev and next go to the service; otherwise
			// they only move the local current index and redraw the rows.
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.next:
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.indicator_shuffle:
			// the toggle reads the stored mode, so it flips between SEQUENTIAL and SHUFFLE even
			// when no playlist is loaded yet.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// each press moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
			// OFF, with a toast naming the new mode.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
			break;
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio194563_activity_title);

		// inflate music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// with NO_ID the inflated layout keeps the id it declares, and a failed inflation hides
		// the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// the button fields may already be set, so the lookup runs only when they are null.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that changes to the adapter's contents do not
		// change its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// a non-null trackInfoItem counts as restoring track info too, which later makes
			// loadPlaylist use a maximum age of 0 instead of one day.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// the "LastBad7Html" key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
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
			statusText = savedInstanceState.getString("StatusText");
			// the restored title is shown at once, before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		// see if a track to be autoplayed was set on the intent when launching
		Intent intent = getIntent();
		if (intent != null) {
			// the "fromNotification" extra is read below, but its value is not used.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		refreshPending = false;
		// a new load is started only when the playlist manager is not already loading or
		// expanding, so an activity recreated mid-load does not queue a second request.
		if (!Audio194563_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio194563_track_types, R.array.Audio194563_track_files);
			// an expandable playlist shows the refresh action and asks the manager for the saved
			// file, whose contents arrive later through PlaylistManagerReceiver.
			if (playlistExpandable) {
				needRefreshAction = true;
				// a saved playlist up to one day old is reused unless track info is being shown or restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				// a playlist that is not expandable is built at once from the resource arrays,
				// with the stored modes and the class name as id, and shown straight away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio194563/playlist_662325_661033_194563";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio194563_track_files,
						R.array.Audio194563_track_titles,
						R.array.Audio194563_track_descriptions, R.array.Audio194563_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else {
			// loading or expanding is already underway
			if (savedInstanceState == null) {
				// on a fresh start the expandable flags are set here; on recreation they come from
				// the saved state instead.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio194563_track_types, R.array.Audio194563_track_files);
			}
			// the spinner is restored only for an expand in progress, not for a load.
			if (Audio194563_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// makes the volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adContainer);

		// the rotation is taken from the default display when the activity is created.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyColors to take the text colour from the toolbar theme.
		applyColors(-1);
	}

	@Override 
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
		case 2: // track information dialog
			// the view is kept in a field so that onPrepareDialog and onSaveInstanceState can
			// reach its rows and its scroll view.
			trackInfoView = LayoutInflater.from(Audio194563.this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// clearing the flag on OK or cancel keeps the dialog from being
							// reopened after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case 3: // retrieving track info progress dialog
			ProgressDialog progressDialog = new ProgressDialog(Audio194563.this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// cancelling the progress dialog stops the fetch, drops the pending item and discards
			// the dialog instance, so a later showDialog(3) builds a new one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);


		// the share item is forced to show as an action with its icon; when sharing is off it is
		// removed from the menu.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// the refresh item exists only for expandable playlists; a spinner asked for before the
		// menu was built starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		// cancels any pending info fetch and stops the blink timer before the base class tears
		// down.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		Playlist.ShuffleMode shuffleMode;

		switch (item.getItemId()) {

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// the scroll position is saved before expanding, so refreshList can restore it when
			// the expanded list arrives.
			savePosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio194563_activity_title);
			handled = true;
			break;

		// the repeat menu items act only when a playlist exists; otherwise they go on to the base
		// class.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;

		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;

		// prefers the service's now-playing text (ignored if it equals no_track) plus the item's
		// uri when it is shareable; failing that, the text built for the playlist's current item;
		// failing both, the text from TitleFormatter. For example, text "Song" with a shareable
		// uri gives listening_to("Song") followed by a space and the uri.
		case R.id.share:
			String msg = "";
			if ((audioService != null) && audioService.hasTrack()) {
				String playingText = audioService.getNowPlayingText();
				if (playingText != null) {
					int len = playingText.length();
					if (len > 0 && !playingText.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, playingText);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isUriShareable()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg +=  audioItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				msg = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, TitleFormatter.format(this, lastTrackIndex));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			handled = true;
			break;

		// stop is reported as handled even when no service is bound.
		case R.id.stop: // stop playback
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}

		// unhandled ids return the base class's result.
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// each pause stores the scroll position and current track, so refreshList can return to
		// the same row.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2: // track info
			// the rows are filled only while showingTrackInfo is set; each field shows its
			// heading, divider line and text when non-empty, and hides all three when null or
			// empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// the scroll is posted so that it runs after the dialog lays out the
						// description text, and this restores the saved offset.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3: // obtaining track information
			// case 3 starts the fetch for the item stored before showDialog(3); the result later
			// replaces this progress dialog with dialog 2.
			final AudioItem track = this.trackInfoItem;

			if (track != null) {
				// for a live stream, metadata is fetched only when this uri has not already
				// failed; a repeat request shows the blank info straight away.
				if (track.type.isLiveStream()) {
					if (isNewBadHtml(track.uri)) {
						this.trackInfoItem = track;
						HtmlFetchTask htmlTask = new HtmlFetchTask(new HtmlFetchTask.ResultCallback() {

							@Override
							public void onError(String url, int code) {
							}

							@Override
							public void onResult(ShoutcastInfo info) {
								// a null or empty result records the uri as bad, so the next
								// request skips the network fetch, and the dialog is still shown
								// with whatever info came back.
								if (info == null || info == ShoutcastInfo.empty()) {
									lastBadHtml = track.uri;
								}
								showTrackInfo(track, info);
							}
						});
						infoTask = htmlTask;
						htmlTask.execute(track.uri);
					}
					else {
						// show blank stream info
						showTrackInfo(track, ShoutcastInfo.empty());
					}
				}
				else {
					this.trackInfoItem = track;
					// the listener clears the fetch state and then posts to the handler so that
					// the dialog swap runs on the UI thread.
					TrackInfoListener listener = new TrackInfoListener() {

						@Override
						public void onTrackInfo(TrackInfo info) {
							final String album = info.album, artist = info.artist, year = info.year;
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										// initTrackInfo is called with null metadata, which leaves
										// album, artist and year empty, so the values from the
										// fetch are written after it.
										initTrackInfo(track, null);
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (track.isAsset()) {
						// get track information from asset data
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						// asset tracks are opened as folder + '/' + uri, so the folder
						// "Audio194563/playlist_662325_661033_194563" and the uri "a.mp3" give
						// "Audio194563/playlist_662325_661033_194563/a.mp3"; an empty folder uses
						// the uri alone.
						infoTask = assetTask;
						try {
							String filename = track.uri;
							String directory = playlist != null ? playlist.folder
									: "Audio194563/playlist_662325_661033_194563";
							String path;
							if (directory != null && !"".equals(directory)) {
								path = directory + '/' + filename;
							}
							else {
								path = filename;
							}
							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							// if the asset cannot be opened, the pending state is cleared and
							// blank info is shown, so the progress dialog does not stay on screen.
							infoTask = null;
							this.trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										showTrackInfo(track, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else {
						// tracks that are neither live streams nor assets are read from their uri
						// by RemoteInfoTask, with the same listener.
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						infoTask = remoteTask;
						remoteTask.execute(track.uri);
					}
				}
			}
			else {
				// with no item to fetch, which is the case after a cancelled or finished fetch,
				// the progress dialog is removed in a posted runnable.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}

			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set item for selected shuffle mode as checked
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		// the check marks come from the stored modes, not from the playlist object.
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = subMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		// Set item for selected repeat mode as checked
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String permissions[], int[] grantResults) {
		// the request code equals the pending type, 1 to 3; the pending fields are cleared
		// afterwards whatever the result, including for codes passed to the base class.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// on return to an expandable playlist, the manager's saved status decides the action: an
		// expanded list is expanded again, and a saved one is reloaded with a maximum age of 1440
		// × 60 × 1000 = 86,400,000 ms, one day.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio194563_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1440L * 60L * 1000L);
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
		// records that a non-config instance is being retained; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// the pending fetch item is saved only when a fetch is in progress, and onCreate treats
		// its presence as a track info restore.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// the scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored trackInfoScrollY is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		int flags;
		IntentFilter filter;

		// the preferred player type is read on every start, but the bind intent below still sends
		// player type 0.
		preferredPlayer = PodcastPreferences.getPlayerType(this);

		// binds only when not already bound and no bind is in flight; onServiceConnected finishes
		// the setup.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
			flags = Context.BIND_AUTO_CREATE;
			bindService(intent, audioServiceConnection, flags);
		}
		// the cache service is bound separately; its connection sets the cache files it uses.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// the receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
		// this process reach them; each is registered only if the field is null, and onStop
		// unregisters and clears it.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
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
		
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194563.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app662325.Audio194563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app662325.Audio194563.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app662325.Audio194563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app662325.Audio194563.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// syncs the controls right away, though the service may not be bound yet.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// the playlist file is saved on stop only for expandable playlists, and not while the
		// manager is already saving or expanding.
		if (playlistExpandable && !Audio194563_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// unbinding resets both bind flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// these views are looked up again the next time they are used, and a null seekBar ends the
		// progressUpdater loop.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void onItemClick(int index) {
		// a negative index from the adapter is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getString(R.string.Audio194563_activity_title);
	}

	// refreshes the cache state of every playlist item
	final class CacheUpdateTask extends AsyncTask<Void,Integer,Boolean> {
		/**
		 * doInBackground and onPostExecute read the playlist, the services and the RecyclerView
		 * through this reference.
		 */
		Audio194563 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * for each item with a ready cache entry: a pinned item is unpinned unless auto-keep is on
		 * and its file exists; an unpinned downloaded item is pinned under that same test and
		 * otherwise reset to NONE; a queued item is downloaded when auto-download is on; a playing
		 * or streaming item that is not current becomes STOPPED. The return value reports whether
		 * any entry changed.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist currentPlaylist;
			AudioCacheService cs;
			boolean changed;

			currentPlaylist = activity.playlist;
			changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean autoKeep;
				boolean autoDownload;

				autoKeep = CacheSettings.isCacheEnabled();
				autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					AudioItem currentAudioItem;
					boolean samePlaylist;
	
					samePlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					// when the service plays another playlist, the current item is
					// AudioItem.empty(), so no row is treated as current.
					currentAudioItem = (samePlaylist ? 
							activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = currentPlaylist.size();
					boolean songPlaying;
					boolean songNeedsPurging;
					CacheItem.CacheState cs_state;
					// the loop checks isCancelled on each pass, so a cancel in onStop stops it
					// between items.
					for (int index = 0; index < size && !this.isCancelled(); index++) {
						AudioItem audioItem = currentPlaylist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);

							if (activity.audioCacheService.isReady(url)) {
								CacheItem item;
								
								item = activity.audioCacheService.getItem(url);
								if (item.pinned) {
									songNeedsPurging = !(autoKeep 
											&& activity.isFileCached(item.fileName));
									if (songNeedsPurging) {
										activity.audioCacheService.setPinned(url, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									songNeedsPurging = !(autoKeep
											&& activity.isFileCached(item.fileName));
									if (!songNeedsPurging) {
										activity.audioCacheService.setPinned(url, true);
									}
									else {
										activity.audioCacheService.updateStatus(url, 
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								cs_state = item.state;
								if (autoDownload && cs_state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(url);
									}
								}
								else if (cs_state == CacheItem.CacheState.PLAYING
										|| cs_state == CacheItem.CacheState.STREAMING) {
									songPlaying = (samePlaylist && isCurrentItem);
									if (!songPlaying) {
										activity.audioCacheService.updateStatus(url, 
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// the current item's state is set from the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused, and left unchanged when
							// stopped.
							if (samePlaylist && isCurrentItem) {
								songPlaying = activity.audioService.isPlaying();
								if (songPlaying) {
									activity.audioCacheService.updateStatus(url, 
											activity.audioService.isStreaming() ?
													CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.updateStatus(url, 
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else { // audioService not available so check cached status of all songs
					int size = currentPlaylist.size();
					boolean songNeedsPurging;
					for (int index = 0; index < size && !this.isCancelled(); index++) {
						AudioItem audioItem = currentPlaylist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;

							if (activity.audioCacheService.isReady(url)) {
								CacheItem item;

								item = activity.audioCacheService.getItem(url);
								if (item.pinned) {
									songNeedsPurging = !(autoKeep 
											&& activity.isFileCached(item.fileName));
									if (songNeedsPurging) {
										activity.audioCacheService.setPinned(url, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									songNeedsPurging = !(autoKeep
											&& activity.isFileCached(item.fileName));
									if (!songNeedsPurging) {
										activity.audioCacheService.setPinned(url, true);
									}
									else {
										activity.audioCacheService.updateStatus(url, 
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				cs = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// the rows are redrawn only when the task finished without a cancel and changed at
			// least one cache entry.
			if (!this.isCancelled() && result.booleanValue() == true) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	 }

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			// every broadcast is ignored unless the service is playing this activity's playlist.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
				String state;
				AudioService.PlaybackState playbackState;
				state = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
				// the state extra must be a PlaybackState constant name, because valueOf throws
				// for any other string.
				playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				case Playing:
					updatePlaybackUi();
					updatePlayPauseVisibility(true);
					stopTimeBlink();
					break;

				case Paused:
					updatePlayPauseVisibility(false);
					startTimeBlink();
					break;

				// a stop resets progress and clears the title, unless the title already shows
				// no_track.
				case Stopped:
					resetProgress();
					updatePlayPauseVisibility(false);
					stopTimeBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// while preparing, the title shows the service's now-playing text, and the
				// progress restarts at 0 with the pause button shown.
				case Preparing: 
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				default:
					break;
				}
				// the rows are redrawn after every state change, so they can show the playing
				// track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
				// null or empty text shows no_track; while stopped, any other text replaces a
				// non-no_track title with "" instead, the same way the Stopped case clears it.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null 
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do when the track changes
			}
			else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
				// an error message replaces the track title only when the broadcast carries one.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// ringtone is now set
			}
			else if ("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action)) {
				// ringtone could not be set
			}
		}  
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist p;
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app662325.Audio194563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlist has been loaded
				boolean wasPlayingList = audioService != null
						&& (audioService.getPlaylist() == null
						|| (audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist)));
				// the stored shuffle and repeat modes are applied to the loaded list, so the
				// file's modes do not override the user's choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				p = Audio194563_PlaylistManager.getSharedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					refreshModeIcons();
					// the loaded list is saved back at once, after its modes have been set.
					savePlaylistFile();
					if (wasPlayingList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if ("com.mivorio.dev661033.app662325.Audio194563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// could not load saved playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app662325.Audio194563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// playlist has been expanded
				boolean wasPlayingList = audioService != null
						&& (audioService.getPlaylist() == null
						|| (audioService.getPlaylist() != null 
						&& audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				p = Audio194563_PlaylistManager.getSharedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					refreshModeIcons();
					if (wasPlayingList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// the spinner stops even when the manager has no shared playlist to give.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev661033.app662325.Audio194563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// playlist has been saved to file
			}
			else if ("com.mivorio.dev661033.app662325.Audio194563.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stat = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
				if (stat != null) {
					// the status extra must be a PlaylistStatus constant name; only
					// ERROR_EXPANDING has any effect, which is to stop the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(stat);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}  
	}
	
	/**
	 * the heading is the item title, with two line breaks and the stream's song title appended
	 * when the metadata has one; the metadata text lists online or offline status (streamStatus 0
	 * means offline), current and unique listeners, peak and max listeners, and bitrate, one per
	 * line. Album, artist and year are set to empty, and callers with file info fill them
	 * afterwards.
	 */
	void initTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
		String heading = "";
		StringBuffer shoutcast = new StringBuffer();
		String artist = "";
		String album = "";
		String year = "";
		String description = audioItem.description;
		final String br = System.getProperty("line.separator");

		// ShoutcastInfo.empty() is compared by identity, the same way as in the fetch callback.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			if (shoutcastInfo.getSongTitle().length() > 0) {
				heading = 
						audioItem.title + br + br + shoutcastInfo.getSongTitle();
			}
			else {
				heading = audioItem.title;
			}
			shoutcast.append(getString((shoutcastInfo.streamStatus == 0 ?
					R.string.metadata_status_offline : R.string.metadata_status_online)));
			shoutcast.append(br);
			shoutcast.append(getString(R.string.metadata_current_listeners,
					shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
			shoutcast.append(br);
			shoutcast.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
			shoutcast.append(br);
			shoutcast.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
			shoutcast.append(br);
			shoutcast.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
		}
		else {
			heading = audioItem.title;
		}
		this.trackInfoTitle = heading;
		this.trackInfoAlbum = album;
		this.trackInfoArtist = artist;
		this.trackInfoYear = year;
		this.trackInfoDescription = description;
		this.trackInfoShoutcast = shoutcast.toString();
	}

	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		// the fetch state is cleared at once; the dialog swap is posted so that it runs on the UI
		// thread.
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override public void run() {
					removeDialog(3);

					initTrackInfo(audioItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	// getter

	private Playlist.ShuffleMode getShuffleMode() {
		// the stored name defaults to SEQUENTIAL; the chain through the playlist, the service and
		// SEQUENTIAL runs only when no preferences object is returned.
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getPlaylistPrefs();

		if (prefs != null) {
			shuffleMode =
					Playlist.ShuffleMode.valueOf(
							prefs.getString(Audio194563.PLAYLIST_MODE, 
									Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// the same pattern as getShuffleMode, with OFF as both the stored default and the last
		// fallback.
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPlaylistPrefs();

		if (prefs != null) {
			repeatMode =
			Playlist.RepeatMode.valueOf(
					prefs.getString(Audio194563.REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	// setter

	private void loadPlaylist(long maxAgeMillis) {
		Intent intent;

		// the maximum age is sent in milliseconds; onCreate passes one day, or 0 while track info
		// is shown or being restored, and onRestart passes one day.
		intent = new Intent("com.mivorio.dev661033.app662325.Audio194563.PlaylistManager.action.LOAD", null,
				this, Audio194563_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194563_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		// builds "title (artist, album, year)", leaving out the missing parts, or the bare title
		// when all three are missing; for example, title "T", artist "A" and year "1999" give "T
		// (A, 1999)", and album "B" alone gives "T (B)". Without a title it uses the uri; a
		// shareable uri is appended after a space, and the result is wrapped by listening_to.
		String currentTrack = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					currentTrack = title + " (";
					if (haveArtist) {
						currentTrack += artist;
						if (haveAlbum) {
							currentTrack += ", " + album;
						}
						if (haveYear) {
							currentTrack += ", " + year;
						}
					}
					else if (haveAlbum) {
						currentTrack += album;						
						if (haveYear) {
							currentTrack += ", " + year;						
						}
					}
					else {
						if (haveYear) {
							currentTrack += year;						
						}
					}
					currentTrack += ")";
				}
				else {
					currentTrack = title;
				}
				
				if (audioItem.isUriShareable()) {
					if (currentTrack.length() > 0) {
						currentTrack += " ";
					}
					currentTrack += audioItem.uri;
				}
			}
			else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					currentTrack = audioItem.uri;
				}
			}
        }
		return getString(R.string.listening_to, currentTrack);
	}

	private void savePosition() {
		// stores the first fully visible row (0 if none) with the playlist's playback state and
		// current index; refreshList reads "listIndex" back, and commit writes synchronously.
		if (layoutManager == null) {
			return;
		}

		// save scroll position
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.playbackState.name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// Commit to storage
				prefsEditor.commit();
			}
		}
	}

	private void savePlaylistFile() {
		Intent intent;

		// the shared playlist is set before the service starts, so the manager reads the current
		// list when it handles SAVE.
		intent = new Intent("com.mivorio.dev661033.app662325.Audio194563.PlaylistManager.action.SAVE", null,
				this, Audio194563_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194563_playlist.json");
		Audio194563_PlaylistManager.setSharedPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * keys in the preferences from getPlaylistPrefs; the values are enum constant names read back
	 * with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	// helpers

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private void refreshModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * the mode preferences live in their own named file, apart from the activity's private
	 * preferences that hold the scroll position.
	 */
	private SharedPreferences getPlaylistPrefs() {
		return getSharedPreferences("com.mivorio.dev661033.app662325." +
				   "AudioActivity", Context.MODE_PRIVATE);
	}

	// keeps the service's current track when a reloaded playlist replaces the old one
	private void mergePlaylist(Playlist newPlaylist) {
		// when the service holds a playlist that does not match the current one but isSameAs the
		// new one, its position is carried over: the service's current index is used if it still
		// points at the service's current item; otherwise that item is looked up in the new list,
		// by item and then by uri. The service then receives the new list, unless its playlist
		// differs from both.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object)playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// for example, if the service's index is 4 but its current item now sits at
					// index 2 in the new list, indexOf returns 2 and the new list starts from 2;
					// an index that is not found, -1, is not applied.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// the playback state is copied from the service, so the rows show the right play
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// the local list is reshuffled when SHUFFLE is chosen; the service's list is reshuffled
		// only if its order differs from the local one, or if there is no local list, and then the
		// mode is stored and the toast shown.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs;
		SharedPreferences.Editor prefsEditor;
		prefs = getPlaylistPrefs();
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(Audio194563.PLAYLIST_MODE, shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// the repeat mode is set on the service and the local list, then shown on the icon and
		// stored.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs;
		SharedPreferences.Editor prefsEditor;
		prefs = getPlaylistPrefs();
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(Audio194563.REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setCurrentTime(String tc) {
		// the time and title views are looked up lazily, so the setters also work after onStop has
		// nulled trackTitleView.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(tc);
		}
	}

	private void setTotalTime(String tc) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(tc);
		}
	}
	
	private void setTrackTitle(String track) {
		// statusText is updated even when the title view is missing, so the text is still saved on
		// recreation.
		statusText = track;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(track);
		}		
	}

	// ringtone
	
	private boolean canWriteSettings() {
		// before Android M, writing system settings needs no runtime grant, so this returns true
		// there.
		boolean canWrite = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}
		return canWrite;
	}

	private boolean hasTelephony() {
		// a missing TelephonyManager counts as telephony-capable; only a reported PHONE_TYPE_NONE
		// returns false.
		TelephonyManager tm = 
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = (tm == null 
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		
		return hasTelephony;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// the OK and Cancel buttons share one listener, which tells them apart by the button value
		// it receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestSettingsPermission(int type, int trackIndex) {
		DialogInterface.OnClickListener listener;
		DialogInterface.OnCancelListener cancelListener;

		// the request is stored before the dialog opens; OK opens the system write-settings screen
		// for this package with request code 50, while Cancel or dismissing clears the pending
		// request.
		this.pendingRequestType = type;
		this.pendingTrackIndex = trackIndex;
		listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int which) {
				Intent intent;

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
					startActivityForResult(intent, 50); 
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			} 
		};

		cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface d) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}; 

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	private void requestStoragePermission(int type, int trackIndex) {
		DialogInterface.OnClickListener listener;
		DialogInterface.OnCancelListener cancelListener;

		// the request is stored first; without the storage permission, either an explanation
		// dialog or a direct permission request follows, with the type as request code, so
		// onRequestPermissionsResult can finish it. With the permission already granted, the sound
		// is set at once.
		this.pendingRequestType = type;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio194563.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						} 
					} 
				};

				cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface d) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}; 

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} 
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} 
		else { // Permission has already been granted.
			switch (type) {

			case 1:
				setAsSound(trackIndex, 
						RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(trackIndex, 
						RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(trackIndex, 
						RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setAsSound(int index, int type) {
		// the sound is set only when external storage is mounted, the index is valid and the item
		// is not a live stream; ringtones also need telephony. A SetRingtoneService intent then
		// carries the item, the playlist folder and the RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = (playlist.isValidIndex(index) ?
						playlist.getItem(index) : null);
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent service;
					service = new Intent(this, SetRingtoneService.class);
					service.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", selectedItem);
					service.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					service.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", type);
					startService(service);
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

 
	private String getSoundTypeName(int type) {
		// maps a RingtoneManager type to its display name; any other type throws
		// IllegalArgumentException.
		int stringId;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}
	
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

	private void resetProgress() {
		// seekBar is looked up if onStop nulled it, and the time label is reset either way.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updatePlaybackUi() {
		// seekBar is looked up on every call; when the service plays this playlist, the bar is
		// enabled with the track duration as its maximum and the one-second updater is started;
		// otherwise the controls reset to no_track and the rows are redrawn.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) { 
			return;
		}

		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true); 
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// the service's title is taken only when no title view is cached or the title is
				// empty or no_track, so an error message already shown is kept.
				if (trackTitleView == null || this.statusText == null 
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int offset = audioService.getPosition();
				if (offset != -1) {
					seekBar.setProgress(offset);
					setCurrentTime(TimeFormatter.format(offset));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// only drags by the user seek, and only while the service plays this playlist;
					// progress set by code does not come back to the service.
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}	
			});
			updatePlayPauseVisibility(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// true only when the service is bound and holds a playlist that isSameAs the one this
		// activity shows.
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())); // playlists match
	}

	private void startTimeBlink() {
		// resumes the BlinkTimer that alternates the current time label.
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void stopTimeBlink() {
		// stopping the blink also makes the time label visible, in case the last tick left it
		// hidden.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseVisibility(boolean playing) {
		// the pause button appears only when the caller says playing and the service plays this
		// playlist; in every other case the play button shows.
		boolean isPlayingList;
		isPlayingList = isPlayingPlaylist();
		playing = playing && isPlayingList;

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE uses the accent colour and SEQUENTIAL the secondary colour, with the shuffle
		// drawable reset for SEQUENTIAL.
		ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImage == null) {
			return;
		}

		int color;
		switch (shuffleMode) {
		case SEQUENTIAL:
			shuffleImage.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			color = secondaryColor;
			break;

		case SHUFFLE:
			color = accentColor;
			break;

		default:
			shuffleImage.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the
		// accent colour, and OFF with the secondary colour.
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage == null) {
			return;
		}

		int color;
		switch (repeatMode) {
		case OFF:
			repeatImage.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			color = secondaryColor;
			break;

		case ONE_TRACK:
			repeatImage.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
			color = accentColor;
			break;

		case ALL_TRACKS:
			repeatImage.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			repeatImage.setColorFilter(
					ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			color = accentColor;
			break;

		default:
			repeatImage.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private boolean isFileCached(String fileUrl) {
		// false when the cache service is unbound or the name is null or empty; otherwise the
		// service maps the name to a path and the file's existence decides.
		boolean isCached = false;
		if (audioCacheService != null) {
			if (fileUrl != null && fileUrl.length() > 0) {
				String filePath = audioCacheService.getFilePath(fileUrl);
				File f = new File(filePath);
				isCached = f.exists();
			}
		}
		return isCached;
	}

	private void applyColors(int textColor) {
		// -1 means the accent colour comes from the toolbar theme's text colour when the theme
		// attribute exists, and otherwise keeps its current value. The secondary colour starts as
		// the accent and is replaced by the theme's secondary text colour when the theme exists;
		// transport buttons and labels get the accent, the mode indicators the secondary colour.
		int themeId;

		if (textColor == -1) {
			themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				accentColor = textColor;
			}
		}
		else {
			accentColor = textColor;
		}
		secondaryColor = accentColor;
		themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}

		ImageView imgView;
		imgView = (ImageView)findViewById(R.id.play);
		if (imgView != null) {
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imgView = (ImageView)findViewById(R.id.pause);
		if (imgView != null) {
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imgView = (ImageView)findViewById(R.id.prev);
		if (imgView != null) {
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imgView = (ImageView)findViewById(R.id.next);
		if (imgView != null) {
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imgView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imgView != null) {
			imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imgView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imgView != null) {
			imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	private void expandPlaylist() {
		// the manager receives a playlist built from an expander with the folder, modes and id set
		// but no resource arrays, plus the four resource array ids and an instruction to save
		// after expanding; the result arrives as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194563.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio194563_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio194563/playlist_662325_661033_194563";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio194563_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio194563_track_files);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio194563_track_titles);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio194563_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio194563_track_types);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194563_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	void refreshList() {
		// the adapter is created on the first call and updated on later ones, then the saved
		// scroll row is restored.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio194563);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs;
		prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// a pending track plays only when the service is stopped, or is paused on a different
			// playlist, so a paused track of this list is not restarted.
			if (autoPlayTrack >= 0) {
				boolean wasPlayingList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (refreshPending) {
				boolean wasPlayingList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingList)) {
					playTrack(0);
				}
			}
			else {
				// with nothing pending, refreshPending is left as it is.
				return;
			}			
			refreshPending = false;
		}
	}

	void playTrack(int index) {
		// the local index is set first, and the item is checked through the adapter; without an
		// adapter item or a bound service, nothing plays.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem requestedItem = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if (requestedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);
			startService(intent);
			// the title view is dropped so that the next update looks it up again.
			this.trackTitleView = null;
			// if the service is not bound yet, the same PLAY intent is used to bind, and
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private void startRefreshAnimation() {
		// without the menu item, the request is kept in startProgressWhenReady until
		// onCreateOptionsMenu can start the spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// clears the deferred request as well, so a menu built later does not start a spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}
}
