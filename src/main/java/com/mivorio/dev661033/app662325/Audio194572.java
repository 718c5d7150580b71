/*
 * Shows an audio playlist in a RecyclerView under a now-playing bar and controls playback through
 * a bound AudioService, while a bound AudioCacheService tracks downloaded copies of tracks.
 * onCreate either builds the playlist from resource arrays or asks Audio194572_PlaylistManager to
 * load or expand it, and the manager's broadcasts, handled in PlaylistManagerReceiver, replace the
 * playlist field. onStart binds both services and registers three local receivers, and onStop
 * saves, unbinds and unregisters them. AudioServiceReceiver copies state, position and title
 * broadcasts into the bar only while the service plays this playlist. Shuffle and repeat modes
 * persist in SharedPreferences and are pushed to both the local and the service playlist.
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

public class Audio194572 extends MivorioActivity implements View.OnClickListener, 
                PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean firstRun = true;
	
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it whether
     * ads apply to this screen.
     */
    private static MivorioActivity.ActivityHelper adGate = new MivorioActivity.ActivityHelper();
	
	/**
	 * Passed to TitleFormatter.format to build fallback share text when neither the service nor
	 * the playlist yields any text; the shown code never changes it from -1.
	 */
	int sourceType = -1;
	
	/**
	 * These codes serve three roles: runtime-permission request codes, values kept in
	 * pendingRequestCode, and selectors in setSoundWithPermission. WRITE_SETTINGS_REQUEST is the
	 * startActivityForResult code checked in onActivityResult, so it must differ from the other
	 * three.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;
	
	/**
	 * Keep a sound request alive across an asynchronous permission dialog or the system settings
	 * screen; -1 in either means nothing is pending, and every outcome path resets both to -1.
	 */
	private int pendingRequestCode = -1; 
	private int pendingTrackIndex = -1;
	
	// Context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * The group id of a context-menu item selects the action, and its item id carries the playlist
	 * position, because onCreateItemMenu passes the row position as the item id.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION_TONE = 2;
	private static final int CONTEXT_MENU_ALARM_TONE = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_PIN = 12;
	private static final int CONTEXT_MENU_UNPIN = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_TITLE = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
    
	/** Options available to the user. */
	private boolean ringtoneEnabled = false;
	/**
	 * Each flag gates both the entry added in onCreateItemMenu and its handling in
	 * onContextItemSelected. With these initial values, sharing is the only sound-or-share option
	 * offered.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Read in onCreateOptionsMenu: true pins the share item to the action bar with an icon, and
	 * false removes the item from the menu.
	 */
	private boolean shareInMenu = true;
	
	/**
	 * One Toast is reused by showToast, so a quick series of mode changes replaces the text shown
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;

    /* On-screen widgets */
    private TextView trackTitleView;
    /**
     * The widget fields are filled lazily by findViewById wherever they are used; onStop and
     * playTrackAt set trackTitleView and seekBar back to null so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView totalTimeView;
    private TextView currentTimeView;
    
    // Music controls background color
    private int musicControlsColor;
    
    /**
     * Set when the refresh spinner is requested before the options menu exists.
     * onCreateOptionsMenu starts the spinner once the item is found, and the flag is kept in the
     * saved instance state.
     */
    private boolean   startProgressWhenActionReady;
    /**
     * Null until onCreateOptionsMenu runs, or whenever the refresh item has been removed;
     * startRefreshAnimation and stopRefreshAnimation both check for null.
     */
    private MenuItem refreshMenuItem;
    
    // Intent keys
    private static final String START_FROM_NOTIFICATION_KEY = "fromNotification";
    /**
     * Intent extra holding a track index to start automatically; onCreate copies it into
     * autoPlayTrack, with -1 meaning none.
     */
    private static final String AUTOPLAY_TRACK_INDEX_KEY = "AutoPlayTrack";
    
    // Playlist management
    private Playlist playlist;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
     * be expanded from resources and is kept across recreation.
     */
    private boolean       needRefreshAction;
    /**
     * True from the moment the info dialog is requested until its OK button or cancel clears it;
     * onPrepareDialog skips filling the dialog while it is false.
     */
    boolean       showingTrackInfo;
    
    /** Connection to the player service */
    private AudioService audioService;
    /**
     * connected records a live binding and binding records a bind in flight; onStart binds only
     * when both are false, so no second bind is issued while one is pending.
     */
    private boolean                playerServiceConnected = false;
    private boolean                playerServiceBinding = false;

    // Audio cache
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection; onStart binds only when it is false, and onStop unbinds and clears
     * it.
     */
    private boolean cacheServiceBound;
    private CacheCallbacks cacheConnectionTask;
    private CacheSyncTask syncTask;
    
    // Playlist auto-expansion
    private boolean playlistExpandable;
    
    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and sets it back to null, so at most one of each is registered between start
     * and stop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Obtained in onCreate; onStart and onStop use it without a null check, so onCreate must run
     * first.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    // Autoplay
    private boolean pendingAutoPlay;
    /**
     * Index requested by the launching intent. Whichever of onServiceConnected or
     * refreshPlaylistView first sees both a service and a playlist consumes it and resets it to
     * -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    
    // Playlist view state
    private boolean retainingInstance;
    
    // Handle screen rotation
    private int displayRotation = -1;
        
    // Titlebar blink
    private boolean titleBlinkOn = false;
    
    // Main thread handler for updates from a remote task
    private final Handler handler = new Handler();
    
    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog: DIALOG_TRACK_INFO shows the gathered details, and this one is the
     * progress dialog whose onPrepareDialog starts the fetch.
     */
    private static final int getTrackInfoDialog = 3;
    
    // Metadata
    private View trackInfoView;
	/**
	 * The text shown by the info dialog. It is filled by the fetch callbacks, read by
	 * onPrepareDialog, and saved and restored across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared as soon as a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last stream page that could not be read; isNewFailedUrl compares against it so
	 * that page is not fetched again. It is volatile, so a write made on any thread is seen by
	 * later reads.
	 */
	volatile String lastFailedUrl;
	
	// Text to show in the now-playing bar
	private String statusText;
	
	// Preference values
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Tints for enabled and disabled controls; applyThemeColors overwrites both from the toolbar
	 * theme or a given color before the indicators use them.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	
    /**
     * Receives the player service once binding completes. It refreshes the bar, reconciles
     * playlists with the service and then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
        	// This is called when the connection with the service has been
    		// established, giving us the service object we can use to
    		// interact with the service.
    		audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
    		// Must be set before updatePlaybackUi and playTrackAt run below, because playTrackAt
    		// binds again instead of updating the UI when this flag is false.
    		playerServiceConnected = true;
    		
    		// Refresh the seek bar, etc.
    		updatePlaybackUi();

            // If this playlist is paused, start blinking the time display.
            if (audioService != null) {
                // When the service is already paused on this playlist, the paused-time blink
                // resumes after binding.
                if (isPlayingPlaylist()) {
                    AudioService.PlaybackState status = audioService.getState();
                    if (status == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            
            // Update the service with the new playlist.
            if (playlist != null) {
                if (audioService != null) {
                	// A non-empty service playlist that matches ours replaces our instance, so the
                	// list shows the service's current track and state. A missing or empty one is
                	// given our playlist. A different non-empty one is left alone.
                	Playlist servicePlaylist = audioService.getPlaylist();
                	if (servicePlaylist != null && servicePlaylist.size() != 0) {
                		if (playlist.isSameAs(servicePlaylist)) {
	                		playlist = servicePlaylist;
		                	audioService.startIndex = 0;
		                    audioService.setAutoPlay(false);
	                		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
		                		adapter.setPlaylist(servicePlaylist);
		                	}
                		}
                	} else {
                    	audioService.setPlaylist(playlist);
	                	audioService.startIndex = 0;
	                    audioService.setAutoPlay(false);
                	}
                    // An index from the launching intent wins over pendingAutoPlay, which starts
                    // track 0. Both are cleared so autoplay fires once; nothing plays unless a
                    // playlist exists.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                   	}
                }
            }
            
            // The indicators reflect the persisted modes, read through getShuffleMode and
            // getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
        	// This is called when the connection with the service has been
        	// disconnected -- that is, Android has killed it to free RAM.
        	// Notice that this doesn't get called when the activity unbinds; only
        	// when Android kills the service.
        	playerServiceConnected = false;
        }
    };
    
    /**
     * Receives the cache service; on connect it selects one cache data file and preloads another,
     * both given as fixed names.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
    		// The binder holds only a reference to the service, so the cast depends on both
    		// services returning a ServiceBinder.
    		cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
    		cacheServiceBound = true;
    		
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio194572_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
        	cacheServiceBound = false;
        	// Cleared only when the system drops the cache service, not on unbind.
        	cacheConnectionTask = null;
        }
    };
    
    // Toggles the current time display while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each BlinkTimer tick flips the current-time label between visible and invisible, so
			// the label blinks while playback is paused.
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
    
    /**
     * Reads the service position every second and posts itself again only while the service
     * reports playing, so the loop ends by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
		
		@Override
		public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        updateCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        updateCurrentTime("0:00");
                   }
                    // Post a task to update the progress.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
		}
	};
    
    /**
     * Builds "title (album, artist, year)" from whichever fields are non-empty, adds the URI when
     * the item is shareable, and wraps the result in the listening_to string. For example, title
     * "Intro", artist "Band", year "1999" and no album give "Intro (Band, 1999)". An item without
     * a title uses its URI alone, and a null item wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				text = title;
				
				// Format the album, artist, and year
				String album = audioItem.album;
				String artist = audioItem.artist;
		    	String year = audioItem.year;
		    	boolean hasAlbum = album != null && album.length() > 0;
		    	boolean hasArtist = artist != null && artist.length() > 0;
		    	boolean hasYear = year != null && year.length() > 0;
		    	if (hasAlbum || hasArtist || hasYear) {
		    		// Add the album, artist, and year
		    		text += " (";
		    		if (hasAlbum) {
		    			text += album;
		    			if (hasArtist) {
		    				text += ", ";
		    				text += artist;
		    			}
		    			if (hasYear) {
		    				text += ", ";
		    				text += year;
		    			}
		    		} else {
		    			if (hasArtist) {
		    				text += artist;
		    				if (hasYear) {
		    					text += ", ";
		    					text += year;
		    				}
		    			} else {
		    				if (hasYear) {
		    					text += year;
		    				}
		    			}
		    		}
		    		text += ")";
		    	}
		    	
		    	// Append the link if this is a podcast
		    	if (audioItem.isUriShareable()) {
		    		// Only a non-empty title section gets a space before the link.
		    		if (text.length() > 0) {
		    			text += " ";
		    		}
		    		text += audioItem.uri;
		    	}
		    } else {
		    	String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
		    }
		}
		
		// Format the complete track title as a sentence.
		return getString(R.string.listening_to, text);
	}
    
    /**
     * Asks the playlist manager to load the saved playlist.
     * @param maxAge the maximum number of milliseconds since the playlist file was last 
     * modified. 
     */
    private void loadPlaylist(long maxAge) {
        // The load result reaches PlaylistManagerReceiver as a LOADED or NOT_LOADED broadcast; the
        // file name must match the one used by savePlaylist and expandPlaylist.
        Intent loadIntent = new Intent("com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.action.LOAD", null,
                this, Audio194572_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194572_playlist.json");
        loadIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
        
    /** Receives notifications from the cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /** Receives notifications from the audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handles the service's local broadcasts registered in onStart: state, position,
            // now-playing text, track change and error.
            final String intentName = intent.getAction();
           	// Every action is ignored unless the service's playlist is this one, so playback
           	// started from another screen never changes this bar.
           	if (!isPlayingPlaylist()) {
        		// Another playlist is being played; don't update.
        		return;
        	}
            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(intentName))
            {
            	String state = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
            	intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            	
    			// The STATE extra must hold the name of an AudioService.PlaybackState constant;
    			// Enum.valueOf throws for any other value, including null.
    			switch (AudioService.PlaybackState.valueOf(state)) {
    			case Preparing:
    				// Update the now-playing text, and show the Pause button
    				if (audioService != null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
    				updatePlayPauseButtons(true);
    	        	
    	        	// Stop the title blinking
    	        	stopTitleBlink();

    	            // Set the seek bar to 0 count and display 0:00
    	            if (seekBar != null) {
    	                seekBar.setProgress(0);
    	            }
    	            updateCurrentTime("0:00");
        			break;
        			
    			// seekBar may have been set to null by onStop, so it is looked up again here
    			// before being reset.
    			case Stopped:
    	            // Set the seek bar to 0 count and display 0:00
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
        	            seekBar.setProgress(0);
                    }
    	        	updateCurrentTime("0:00");
    				// Show the Play button
    	        	updatePlayPauseButtons(false);
    	        	
    	        	// Stop the title blinking
    	        	stopTitleBlink();

                    // Clear the now-playing text
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
        			break;
        			
    			// updatePlaybackUi re-reads duration and position and restarts progressUpdater,
    			// which stopped posting itself during the pause.
    			case Playing:
    				// Update the now-playing text, and show the Pause button
    				updatePlaybackUi();
    				updatePlayPauseButtons(true);
    	        	
    	        	// Stop the title blinking
    	        	stopTitleBlink();
        			break;
        			
    			case Paused:
    				// Show the Play button
    				updatePlayPauseButtons(false);
    	        	
    	        	// Start the title blinking
    	        	if (titleBlinker != null) {
    	        		titleBlinker.start();
    	        	}
        			break;

    			default:
    				break;
    			}
    			// Refresh the playlist view.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			// Rebuilding the rows lets each row redraw its playing or paused indicator for the
    			// new state.
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(intentName)) {
            	if (seekBar != null) {
	            	// The extra holds the position directly; a missing extra reads as 0 and shows
	            	// 0:00.
	            	int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
	            	seekBar.setProgress(seekPosition);
	            	updateCurrentTime(TimeFormatter.format(seekPosition));
            	}
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName)) {
            	String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
            	// Empty text becomes the no_track placeholder. Non-empty text that arrives while
            	// the service is stopped becomes "" unless the bar already shows the placeholder,
            	// in which case the new text is kept.
            	if (nowPlaying == null || nowPlaying.length() == 0) {
            	    nowPlaying = getString(R.string.no_track);
            	} else {
            	    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            	        // Discard the now-playing text while stopped.
            	        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            	            nowPlaying = "";
            	        }
            	    }
            	}
            	setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(intentName)) {
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(intentName)) {
            	// Errors are shown in place of the track title; a missing message leaves the bar
            	// unchanged.
            	String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
            	if (errorMessage != null) {
            		setTrackTitle(errorMessage);
            	}
        	}
        }
    }
    
    /** Receives notifications from the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String intentName = intent.getAction();
            if ("com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentName)) {
            	// Computed before the playlist field changes: true when the service has no
            	// playlist or holds the one this screen was showing, which means the service
            	// should be switched to the new list.
            	boolean playIntentStarted = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
            	
            	// Remember shuffle mode and repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
            	// The modes are read before replacement, so the user's persisted choices overwrite
            	// whatever modes the loaded playlist carried.
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Refresh the view when the playlist manager service reports that it
            	// has loaded a playlist. 
            	Playlist loadedPlaylist = Audio194572_PlaylistManager.getCurrentPlaylist();
            	// A null current playlist leaves the screen as it is; only a playlist that
            	// actually loaded is adopted, synced, shown and saved again.
            	if (loadedPlaylist != null) {
            		playlist = loadedPlaylist;
					// Apply the current repeat mode and shuffle mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

              		refreshPlaylistView();

              		updateShuffleIndicator(getShuffleMode());
            		updateRepeatIndicator(getRepeatMode());

            		// Save the loaded playlist.
					savePlaylist();

					// Hands the new playlist to the service when it was idle or showing this list;
					// syncServicePlaylist above may already have done so.
					if (playIntentStarted) {
	               		audioService.setPlaylist(playlist);
	               		audioService.startIndex = 0;
					}
            		
              		// Update the now-playing bar to reflect the new contents.
             		updatePlaybackUi();

              		// If this playlist is paused, start blinking the time display.
             		if (audioService != null) {
             			if (isPlayingPlaylist()) {
             				AudioService.PlaybackState status = audioService.getState();
		            		if (status == AudioService.PlaybackState.Paused) {
        	        			if (titleBlinker != null) {
        	        				titleBlinker.start();
        	        			}
        	        		}
        				}
        			}
            	}
            }
            else if ("com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentName)) {
            	// No saved playlist was found; expand it.
	          	expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentName)) {
            	// Mirrors the LOADED branch except that nothing is saved here, because the EXPAND
            	// intent asks the manager to save after expanding. The spinner stops even when no
            	// playlist came back.
            	boolean playIntentStarted = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
               	// Remember shuffle mode and repeat mode
               	Playlist.RepeatMode repeatMode = getRepeatMode();
               	Playlist.ShuffleMode shuffleMode = getShuffleMode();
              	
               	// Refresh the playlist view.
              	Playlist expandedPlaylist = Audio194572_PlaylistManager.getCurrentPlaylist();
              	if (expandedPlaylist != null) {
              		playlist = expandedPlaylist;
					// Apply the current repeat mode and shuffle mode
              		playlist.repeatMode = repeatMode;
              		playlist.shuffleMode = shuffleMode;
              		syncServicePlaylist(playlist);

              		refreshPlaylistView();

              		updateShuffleIndicator(getShuffleMode());
 	           		updateRepeatIndicator(getRepeatMode());

					if (playIntentStarted) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
             	}
                 
              	// Stop the refresh animation.
            	stopRefreshAnimation();
            }
            else if ("com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentName)) {
            }
            else if ("com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.broadcast.ERROR".equals(intentName)) {
            	// The STATUS extra must name a PlaylistStatus constant. Only an expansion error
            	// stops the refresh spinner; load and save errors are ignored.
            	String statusExtra = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
            	if (statusExtra != null) {
            		PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
            		switch (status) {
            		case ERROR_EXPANDING:
                		stopRefreshAnimation();
            			break;
            			
            		case ERROR_LOADING:
            		case ERROR_SAVING:
            			break;

            		default:
            			break;
            		}
            	}
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(final Context context, final Intent intent) {
            final String intentName = intent.getAction();
            if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(intentName)) {
            }
            else if ("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(intentName)) {
            }
        }
    }
    
    /**
     * Hands a newly loaded playlist to the player service, carrying over the
     * current track and playback state of the service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
    	// Callers assign the playlist field before calling, so the matches check compares the
    	// service's playlist with the new one. If the service holds an unrelated list, the method
    	// returns without touching the service. Otherwise the service's track is located in the
    	// new list: first by the service's own index, when that still points at the playing item,
    	// then by item and finally by URI. For example, if the service plays a track that sits at
    	// index 5 of the new list but its own index is -1, the new list's current index becomes 5.
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.prepare();
    			if (!servicePlaylist.matches((Object) playlist)) {
    				if (!servicePlaylist.isSameAs(newPlaylist)) {
    					return;
    				}
    				// Find the track the service is playing in the new playlist.
    				int index = servicePlaylist.getCurrentIndex();
    				if (index == -1 ||
    						!AudioItem.areSame(servicePlaylist.getItem(index),
    								audioService.getCurrentItem())) {
    					AudioItem item = audioService.getCurrentItem();
    					if (item != null) {
    						index = newPlaylist.indexOf(item);
    						if (index == -1) {
    							index = newPlaylist.indexOfUri(item.uri);
    						}
    					} else {
    						index = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			// Copies the service's state so rows show the right playing or paused marker; with
    			// no service playlist the new list is handed over as is.
    			newPlaylist.playbackState = audioService.getState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.startIndex = 0;
    	}
    }
    
    @Override
    protected final void applyToolbarColors(int musicControlsColor, int themeColor) {
    	// -1 means keep the current controls background; the theme color is applied in every case,
    	// and applyThemeColors treats -1 as "read it from the theme".
    	if (musicControlsColor != -1) {
	    	this.musicControlsColor = musicControlsColor;
	        LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
	        if (musicControls != null) {
	        	musicControls.setBackgroundColor(this.musicControlsColor);
	        }
    	}
    	applyThemeColors(themeColor);
    }
    
    @Override
	public final void onCreateItemMenu(ContextMenu menu, final int position)
    {
   		// Invalid positions add nothing. Each entry uses the row position as its item id so
   		// onContextItemSelected can find the track, and the ringtone entry appears only on devices
   		// whose TelephonyManager reports a phone type.
   		if (this.playlist != null && this.playlist.isValidIndex(position)) {
	   		AudioItem audioItem = this.playlist.getItem(position);
	   		if (audioItem != null) {
		   	    menu.setHeaderTitle(audioItem.title);
		   	    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
	   		} else {
	   	    	menu.setHeaderTitle(R.string.audio_context_menu_title);
	   		}
	   	    if (ringtoneEnabled && hasPhoneService()) {
	   	    	menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
	   	    }
	   	    if (notificationSoundEnabled) {
	   	    	menu.add(CONTEXT_MENU_NOTIFICATION_TONE, position, 0, R.string.audio_context_menu_notification_sound);
	   	    }
	   	    if (alarmSoundEnabled) {
	   	    	menu.add(CONTEXT_MENU_ALARM_TONE, position, 0, R.string.audio_context_menu_alarm_sound);
	   	    }
	   	    if (shareEnabled) {
	   	    	menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
	   	    }
   		}
    }

    @Override
    public final String[] getActivityClasses() {
    	// Class names come from a string-array resource, so the list changes with resources rather
    	// than code.
    	return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	
    @Override
	public final void onItemClick(int position) 
	{
    	// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    	if (position < 0) {
    		return;
    	}

        playTrackAt(position);
        
        getEventName();
        getString(R.string.Audio194572_activity_title);
	}

    @Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio194572_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Delegates to the shared static gate with the key "none".
		return adGate.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
  	  	setContentView(R.layout.audio_main);  	  	        
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// Calls the base implementation first, then places a banner in the contentAdLayout
		// container.
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	 /**
     * Returns a SharedPreferences object for the audio player
     * @return the object
     */
    private SharedPreferences getPrefs() {
    	// One private preferences file holds the REPEAT_MODE and PLAYLIST_MODE keys for every
    	// instance of this screen.
    	return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity",
    			Context.MODE_PRIVATE);
    }
    
    /**
     * A missing key defaults to OFF. Because valueOf returns a constant or throws, the fallbacks
     * to the playlist, the service and finally OFF run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	SharedPreferences prefs = getPrefs();
    	Playlist.RepeatMode repeatMode;
    	if (prefs != null) {
    		repeatMode = Playlist.RepeatMode.valueOf(
    				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    	} else {
    		repeatMode = null;
    	}
    	if (repeatMode == null) {
    		if (playlist != null) {
    			return playlist.repeatMode;
    		}
    		if (audioService != null) {
    			return audioService.getRepeatMode();
    		}
    		repeatMode = Playlist.RepeatMode.OFF;
    	}
    	return repeatMode;
    }
    
    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with a SEQUENTIAL default and the
     * same fallback chain.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	SharedPreferences prefs = getPrefs();
    	Playlist.ShuffleMode shuffleMode;
    	if (prefs != null) {
    		shuffleMode = Playlist.ShuffleMode.valueOf(
    				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    	} else {
    		shuffleMode = null;
    	}
    	if (shuffleMode == null) {
    		if (playlist != null) {
    			return playlist.shuffleMode;
    		}
    		if (audioService != null) {
    			return audioService.getShuffleMode();
    		}
    		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	return shuffleMode;
    }
    
    /**
     * SHUFFLE keeps the current drawable and uses the active tint; every other mode resets the
     * shuffle drawable and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    	ImageButton shuffleIndicator =
			(ImageButton)findViewById(R.id.indicator_shuffle);
    	if (shuffleIndicator != null) {
    		int indicatorColor;
    		switch (shuffleMode) {
	    		case SEQUENTIAL:
	    			shuffleIndicator.setImageDrawable(
	                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    			indicatorColor = inactiveColor;
	    			break;
	    			
	    		case SHUFFLE:
	    			indicatorColor = activeColor;
	    			break;
				default:
	    			shuffleIndicator.setImageDrawable(
	                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    			indicatorColor = inactiveColor;
					break;
    		}
    		shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    	}
    }
    
    /**
     * Updates the local playlist first, shuffling it when turning shuffle on. The service playlist
     * is shuffled only when its order differs from the local one, which skips a second shuffle
     * when the two already agree. The mode is then saved with a synchronous commit, and a toast
     * appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
    	// Remember the new mode for future player service instances.
    	if (playlist != null) {
    		playlist.shuffleMode = newMode;
    		if (newMode == Playlist.ShuffleMode.SHUFFLE) {
	    		// Shuffle the playlist
	    		playlist.shuffle();
	    	}
    	}
    	Playlist servicePlaylist = null;
    	if (audioService != null) {
    		servicePlaylist = audioService.getPlaylist();
    	}
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = newMode;
    		if (newMode == Playlist.ShuffleMode.SHUFFLE) {
    			if (playlist != null) {
	    			if (!servicePlaylist.hasSameOrder(playlist)) {
	    				servicePlaylist.shuffle();
	    			}
    			} else {
    				// The playlist is null, and we can't compare it with the
    				// service's playlist, so shuffle the service's playlist.
    				servicePlaylist.shuffle();
    			}
    		}
    	}
		updateShuffleIndicator(newMode);
    	
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString("PLAYLIST_MODE",
    					newMode.name());
    			prefsEditor.commit();
    		}
    	}
    	
    	if (message != null && message.length() > 0) {
        	showToast(message); 
    	}
    }
    
    /**
     * ONE_TRACK gets the repeat-one drawable and every other mode the plain repeat drawable. The
     * setColorFilter call after the switch runs last, so its active or inactive tint is what
     * shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    	int indicatorColor;
    	ImageView repeatIndicator =
			(ImageView)findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null) {
	    	switch (repeatMode) {
	    		case OFF:
	    			repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			indicatorColor = inactiveColor;
	    			break;
	    			
	    		case ONE_TRACK:
	    			repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	    			indicatorColor = activeColor;
	    			break;
	    			
	    		case ALL_TRACKS:
	    			repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	    			indicatorColor = activeColor;
	    			break;

	    		default:
	    			repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			indicatorColor = inactiveColor;
	    			break;
	    	}
	    	
    		repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    	}
    }
    
    /**
     * Pushes the mode to the service and to the local playlist, updates the icon and persists it;
     * menu callers pass null, so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
    	if (audioService != null) {
    		audioService.setRepeatMode(newMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = newMode;
    	}
    	updateRepeatIndicator(newMode);

    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString("REPEAT_MODE",
    					newMode.name());
    			prefsEditor.commit();
    		}
    	}
    	
    	if (message != null && message.length() > 0) {
        	showToast(message); 
    	}
    }
    
    private void showToast(String message) {
    	// Empty or null messages are dropped; otherwise the shared toast gets the new text and is
    	// shown again.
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
    
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
    		DialogInterface.OnCancelListener cancelListener) {
    	// The same listener handles both buttons and tells them apart by the which argument; back
    	// or outside-tap cancels go to cancelListener.
    	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
   
    /**
     * The manager saves whatever is set as its current playlist, so setCurrentPlaylist must run
     * before the SAVE intent starts.
     */
    private void savePlaylist() {
    	Intent saveIntent = new Intent("com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.action.SAVE", null,
                this, Audio194572_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194572_playlist.json");
        Audio194572_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds a playlist from the expander's folder, source, modes and id and makes it the
     * manager's current playlist. It then asks the manager to fill it from the four resource
     * arrays and save the result. Completion arrives as a PLAYLIST_EXPANDED broadcast, which stops
     * the spinner started here.
     */
    private void expandPlaylist() {
        Intent createIntent = new Intent("com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio194572_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194572/playlist_662325_661033_194572";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        
        Audio194572_PlaylistManager.setCurrentPlaylist(expander.build());
        
        createIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio194572_track_files);
        createIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio194572_track_titles);
        createIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio194572_track_descriptions);
        createIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio194572_track_types);
        createIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194572_playlist.json");
        createIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(createIntent);
    	startRefreshAnimation();
    }
    
    /**
     * True only when both sides exist and the service holds a playlist isSameAs ours; receivers
     * and controls use it to ignore playback of other lists.
     */
    private boolean isPlayingPlaylist() {
    	// Is the service playing this playlist?
    	return audioService != null && playlist != null &&
    		playlist.isSameAs(audioService.getPlaylist());
    }
    
    private boolean canWriteSettings() {
    	boolean canWrite;
    	// System settings needed a runtime grant only from API 23; earlier versions always report
    	// true.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		canWrite = Settings.System.canWrite(this);
    	} else {
    		canWrite = true;
    	}
    	return canWrite;
    }
    
    private boolean hasPhoneService() {
    	// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
    	// Wi-Fi-only tablets, returns false.
    	boolean retVal = true;
    	TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	if (tm != null) {
    		int phoneType = tm.getPhoneType();
    		if(phoneType == TelephonyManager.PHONE_TYPE_NONE){
    		   retVal = false;
    		}
    	}
    	return retVal;
    }
    
    /**
	 * Reloads the playlist view so it will show the current/required cache state of each item, and
	 * sets its scroll position to the correct place.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			// The view hasn't been created or inflated yet.
			return;
		}
		// The first call creates the adapter with this activity as menu and click listener; later
		// calls only swap in the current playlist so the existing adapter redraws.
		if (recyclerView.getAdapter() == null) {
			// The view is new; add the adapter.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio194572);
        	recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
	            adapter.setPlaylist(playlist);
	        }
		}

    	// Set the scroll position of the list view.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Restores the first row saved by saveListPosition, defaulting to 0.
        if (settings != null) {
	        int visibleId = settings.getInt("listIndex", 0);
	        if (layoutManager != null) {
                layoutManager.scrollToPosition(visibleId);
            }
        }
        // A pending autoplay is consumed whenever a service exists, but it starts playback only
        // when the service is stopped or paused on a different list. For example, with
        // autoPlayTrack 2 and the service paused on this same list, nothing plays and the index is
        // still reset to -1. Without a service both values stay pending for onServiceConnected.
        if (playlist != null) {
        	if (audioService != null) {
		        if (autoPlayTrack >= 0) { 
		    		Playlist servicePlaylist = audioService.getPlaylist();
		        	boolean trackListsAreEqual = playlist.isSameAs(servicePlaylist);
		        	if (audioService.isStopped() || 
		        			(audioService.isPaused() && !trackListsAreEqual)) {
		        		playTrackAt(autoPlayTrack);
			        }
			        autoPlayTrack = -1;
		        } else {
		        	if (pendingAutoPlay) {
		        		Playlist servicePlaylist = audioService.getPlaylist();
			        	boolean trackListsAreEqual = playlist.isSameAs(servicePlaylist);
		        		if (audioService.isStopped() || 
		        				(audioService.isPaused() && !trackListsAreEqual)) {
	        				playTrackAt(0);
		                }
		        	} else {
		        		// Leave the player alone.
		        		return;
		        	}
				}
        		pendingAutoPlay = false;
        	}
        }
	}
    
    /**
     * Sets the seek bar position and header text based on the playback 
     * position.
     */
    private void updatePlaybackUi() {
    	// If the service is currently playing the contents of
    	// this playlist, the now-playing bar indicates the
    	// playing/pause state of the service. If it isn't,
    	// the now-playing bar is inactive.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // When the service plays this playlist, the bar is enabled and filled from the service's
        // duration, position and title. Otherwise it is reset to an inactive, empty state. The
        // seek bar is looked up fresh on each call because onStop clears the field.
        if (seekBar != null) {
	        if (audioService != null && (isPlayingPlaylist())) {
	        	seekBar.setEnabled(true);

	            // Without a loaded track the bar stays at 0 but remains enabled. The title is
	            // replaced only when the view is unknown or still shows the placeholder, so text
	            // from a broadcast is not overwritten.
	            if (audioService.hasTrack()) {
	            	seekBar.setMax(audioService.getDuration());

                    // Set the now-playing text
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
	
	                // Set the count
	    			int currentTime = audioService.getPosition();            		
	                if (currentTime != -1) {
	                	seekBar.setProgress(currentTime);
	                	updateCurrentTime(TimeFormatter.format(currentTime));
	                } else {
	                	seekBar.setProgress(0);
	                	updateCurrentTime("0:00");
	                }

	    			// A duration of -1 from the service shows 0:00 instead of a formatted time.
	    			int totalTime = audioService.getDuration();            		
	                if (totalTime != -1) {
	                	updateTotalTime(TimeFormatter.format(totalTime));
	                } else {
	                	updateTotalTime("0:00");
	                }
		                
	                if (audioService.isPlaying()) {
	                    // Start a task to update the position every second.  
	                    seekBar.postDelayed(progressUpdater, 1000L);
	                }
	            } else {
                    seekBar.setProgress(0);
                }
	    		
	            // Set the seek bar change listener.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	            {
	                @Override
	                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	                {
	                    // Only user drags seek, and only while the service plays this playlist.
	                    // The time label follows the drag whenever a service exists.
	                    if (fromUser)
	                    {
	                    	if (audioService != null) {
		                    	if (isPlayingPlaylist()) {
		                            audioService.seekTo(progress);
	                        	}
	
		                        // Update the current time text immediately to display feedback while the user is dragging
	                            updateCurrentTime(TimeFormatter.format(progress));
	                    	}
	                    }
	                }
	
	                @Override
	                public final void onStartTrackingTouch(SeekBar seekBar) {}
	
	                @Override
	                public final void onStopTrackingTouch(SeekBar seekBar) {}
	            });
	
	            // Set the Play/Pause button states.
	            updatePlayPauseButtons(audioService.isPlaying());
	        } else {
	            // With another list playing or no service, the bar is disabled and cleared, and
	            // the rows are redrawn so none shows a playing marker.
	            seekBar.setEnabled(false);
	
	            // Set the seek bar to 0 count and display 0:00
	            seekBar.setProgress(0);
	        	updatePlayPauseButtons(false);
	        	updateCurrentTime("0:00");
	        	updateTotalTime("0:00");

	        	// Clear the now-playing text
	        	setTrackTitle(getString(R.string.no_track));
	
	        	// Stop the title blinking
	        	stopTitleBlink();

	            // Clear all playing indicators from the list view.
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	        }
    	}
    }
    
    private void updateCurrentTime(String timeString) {
    	// The view is looked up on first use; if the layout lacks time_current the call does
    	// nothing.
    	if (currentTimeView == null) {
        	currentTimeView = (TextView)findViewById(R.id.time_current);
	    }
    	if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
    }
    
    private void updateTotalTime(String timeString) {
    	if (totalTimeView == null) {
        	totalTimeView = (TextView)findViewById(R.id.time_total);
	    }
    	if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
    }
    
    /**
     * A null URI returns false, so it is never fetched. Any other URI is worth fetching unless it
     * equals the last one that failed.
     */
    private boolean isNewFailedUrl(String uri) {
    	boolean needFetch;
    	if (uri == null) {
    		needFetch = false;
    	} else {
    		needFetch = !uri.equals(lastFailedUrl);
    	}
    	return needFetch;
    }
    
    /**
     * Clears the task fields immediately, then on the main thread replaces the progress dialog
     * with the info dialog. Stream details are added only when metadata is non-null and is not the
     * ShoutcastInfo.empty() instance, compared by identity. For example, item title "Radio" with
     * song title "Tune" gives "Radio", two line breaks, then "Tune". Artist, album and year are
     * cleared because this path does not supply them.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
		// Hide the progress dialog
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
			
				@Override
				public final void run() {
					removeDialog(getTrackInfoDialog);
					String metadataString = "";
					if (metadata != null && metadata != ShoutcastInfo.empty()) {
						// Style the track title
						String eol = java.lang.System.getProperty("line.separator");
						trackInfoTitle = audioItem.title;
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle += eol + eol + metadata.getSongTitle();
						}
						// Format the ShoutCast info as a list of details
						metadataString = getString(metadata.streamStatus != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						metadataString += eol;
						metadataString += getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						metadataString += eol;
						metadataString += getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
						metadataString += eol;
						metadataString += getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
						metadataString += eol;
						metadataString += getString(R.string.metadata_bitrate,
								metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = metadataString;
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
			
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
			
					isNewFailedUrl(audioItem.uri);
				}
			});
		}
	}
    
    private void updatePlayPauseButtons(boolean showAsStarted)
    {
    	// The pause button shows only when playback is reported started and the service plays this
    	// playlist; the two buttons are always set to opposite visibility.
    	boolean showPause = showAsStarted && isPlayingPlaylist();
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Sets a track as a sound once the storage permission is granted,
     * asking for the permission first if needed.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
    	// Stores the request before asking for the storage permission, because the answer arrives
    	// later in onRequestPermissionsResult, which reads pendingTrackIndex. When a rationale is
    	// due, a dialog asks first: OK requests the permission and Cancel or back clears the
    	// pending pair. When the permission is already granted, the code maps to a sound type,
    	// setTrackAsSound runs and the pair is cleared.
    	pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        	    	!= PackageManager.PERMISSION_GRANTED) {
			// Show a message explaining why the app needs this permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        showConfirmDialog(getString(R.string.file_save_permission_request),
			        	new DialogInterface.OnClickListener() {
			        		@Override
			        		public final void onClick(DialogInterface dialog, int which) {
			        			switch (which) {
			        			case Dialog.BUTTON_POSITIVE:
						        	// Request the permission
						    		ActivityCompat.requestPermissions(Audio194572.this,
						                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						                    pendingRequestCode);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
		       	    	    		pendingTrackIndex = -1;
									break;
			        			}
			        		}
			    		},
						new DialogInterface.OnCancelListener() {
			        	    @Override
			        	    public final void onCancel(DialogInterface dialog) {
			        	    	pendingRequestCode = -1;
		       	    	    	pendingTrackIndex = -1;
			        	    }
			        	});
		        return;
	    	}
	    	// No explanation needed; request the permission
	    	ActivityCompat.requestPermissions(this,
	                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                requestCode);
	    	return;
    	}
		int soundType;
		switch (requestCode) {
	    case RINGTONE_REQUEST:
	    	setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
	    	break;
	    case NOTIFICATION_REQUEST:
	    	soundType = RingtoneManager.TYPE_NOTIFICATION;
	    	setTrackAsSound(trackIndex, soundType);
	    	break;
	    case ALARM_REQUEST:
	    	soundType = RingtoneManager.TYPE_ALARM;
	    	setTrackAsSound(trackIndex, soundType);
	    	break;
	    default:
	    	break;
	    }
		
		pendingRequestCode = -1;
	    pendingTrackIndex = -1;
	}
    
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    	// Opens the system screen that grants this package permission to write settings.
    	// onActivityResult resumes the stored request through setSoundWithPermission, so the
    	// storage check still follows.
    	pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
    	// Show a message explaining why we need this permission
		showConfirmDialog(getString(R.string.write_settings_permission_request),
        	new DialogInterface.OnClickListener() {
        		@Override
        		public final void onClick(DialogInterface dialog, int which) {
        			switch (which) {
        			case Dialog.BUTTON_POSITIVE:
	    	    		// Request permission to write settings
			    	    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                    intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
	                    startActivityForResult(intent,
    						WRITE_SETTINGS_REQUEST);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
   	    	    		pendingTrackIndex = -1;
						break;
        			}
        		}
    		},
			new DialogInterface.OnCancelListener() {
        	    @Override
        	    public final void onCancel(DialogInterface dialog) {
        	    	pendingRequestCode = -1;
   	    	    	pendingTrackIndex = -1;
        	    }
        	});
	}
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Returning from the write-settings screen resumes the stored request only when the grant
    	// was given and both pending values are set; a refusal drops the request.
    	if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
	    	    pendingTrackIndex = -1;
			}
		}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Sets the specified track as a sound (such as ringtone)
     * @param trackIndex the index of the item in the playlist
     * @param type the type of sound requested
     */
    private void setTrackAsSound(int trackIndex, int type) {
    	// Checks run in order: external storage mounted, playlist present, item found at a valid
    	// index, item not a live stream, and, for ringtones, a phone radio. Each failure shows its
    	// own long toast. Success hands the item, playlist folder and type to SetRingtoneService.
    	String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
    		AudioItem audioItem = null;
    		if (playlist != null) {
    			if (playlist.isValidIndex(trackIndex)) {
	    			audioItem = playlist.getItem(trackIndex);
	    		}
    			if (audioItem != null) {
    				if (!audioItem.type.isLiveStream()) {
						String toastText;
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		            	} else {
	        				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
	        		       	setRingtoneIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", audioItem);
	        		       	setRingtoneIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        		       	setRingtoneIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", type);
	        		       	startService(setRingtoneIntent);
		            	}
    				} else {
		            	String toastText;
		            	toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)); 
			        	Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
    				}
    			} else {
        	        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		} else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else {
        	String toastText;
        	toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
        	Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }     
    
    private String getSoundTypeName(int type) {
		// Only the three RingtoneManager types map to names; any other type throws
		// IllegalArgumentException.
		int stringId = -1;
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
		}
		if (stringId == -1) {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}  

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
    public void onClick(View v) 
    {
        // Handles every button wired in onCreate by comparing view ids.
        if (v != null)
        {
        	int id = v.getId();
        	// Play hands the current playlist to the service and asks it to play the playlist's
        	// current index, or 0 without a playlist; nothing happens until a service is bound.
        	if (id == R.id.play)
	        {
				if (audioService != null) {
            		audioService.setPlaylist(playlist);
               		audioService.startIndex = 0;

		            // Play the track and start the service if it's not already running.
                    Intent playerServiceIntent = new Intent(
			        		audioService.getPlayAction(), null, this,
			        		audioService.getClass());
			        playerServiceIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
			               	playlist != null ? playlist.getCurrentIndex() : 0);
			        playerServiceIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
					startService(playerServiceIntent);

                    getEventName();
                    getString(R.string.Audio194572_activity_title);
                }
	        }
	        else if (id == R.id.pause)
	        {
	        	if (audioService != null) {
                    // Pause the track and start the service if it's not already
        			// running.
	        		Intent intent = new Intent(
        				audioService.getPauseAction(), null,
        				this, audioService.getClass());
        			startService(intent);
                }
	        }
	        else if (id == R.id.stop)
	        {
	        	if (audioService != null) {
        			// Stop the track and start the service if it's not already
        			// running.
	        		Intent intent = new Intent(
        				audioService.getStopAction(), null,
        				this, audioService.getClass());
        			startService(intent);
                }
	        } else if (id == R.id.prev) {
				// While another list plays, prev moves only this playlist's cursor and redraws the
				// rows, so no playback starts from here.
				if (isPlayingPlaylist()) {
	        		Intent intent = new Intent(
        				audioService.getPrevAction(), null,
        				this, audioService.getClass());
        			startService(intent);
				} else {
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
	        	
	        } else if (id == R.id.next) {
				// Same as prev: the service skips when it plays this playlist, and otherwise only
				// the local cursor advances with reason MANUAL.
				if (isPlayingPlaylist()) {
	        		Intent intent = new Intent(
        				audioService.getNextAction(), null,
        				this, audioService.getClass());
        			startService(intent);
				} else {
		        	if (playlist != null) {
			        	// Move to the next track.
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
	        } else if (id == R.id.indicator_shuffle) {
	        	 // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the
	        	 // change with a toast.
	        	 Playlist.ShuffleMode shuffleMode =
		        		getShuffleMode();
	        	 if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
	        		 setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
	        				 getString(R.string.audio_shuffle_is_on));
	        	 } else {
        			 setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,  
	        				 getString(R.string.audio_shuffle_is_off));
	        	 }
	        } else if (id == R.id.indicator_repeat) {
	        	// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
	        	// toast for each step.
	        	Playlist.RepeatMode repeatMode =
	        		getRepeatMode();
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
	        }
        }
    }    

    @Override
    public void onCreate(Bundle icicle)
    {
    	super.onCreate(icicle);
    	
    	// Get a local manager for broadcasts
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        // The base onCreate already set the content view, so findViewById below can see the
        // layout.
        setActivityTitle(R.string.Audio194572_activity_title);
        
        // Inflate the now-playing bar
        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        // Inflates the now-playing controls in place of the stub; NO_ID keeps the root id from the
        // inflated layout, and the stub is hidden if inflation yields nothing.
        if (musicControlsView != null) {
        	musicControlsView.setLayoutResource(R.layout.music_controls);
        	musicControlsView.setInflatedId(View.NO_ID);
        	View inflated = musicControlsView.inflate();
        	if (inflated == null) {
        		musicControlsView.setVisibility(View.GONE);
        	}
        }
        
        // Wires every control that exists in the layout to onClick; a missing button is skipped
        // without error.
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
        
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }
        
        // Set up the list view
       	recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, because this line and several later methods use
		// recyclerView without a null check.
		recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Restore saved state
        boolean restoringTrackInfo;
        if (icicle != null)
        {
    		// Instance state restores the dialog text, status line, spinner flags and
    		// expandability so a rotated screen looks the same.
    		restoringTrackInfo = icicle.getBoolean("ShowingTrackInfo");
    		showingTrackInfo = restoringTrackInfo;
    		
    		// Track info task
    		lastFailedUrl = icicle.getString("LastBad7Html");
    		// A pending info request counts as restoring the dialog, which makes the playlist load
    		// below accept only a fresh file (max age 0).
    		trackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
    		if (trackInfoItem != null) {
    			restoringTrackInfo = true;
    		}
    		
    		// Track/stream metadata
    		trackInfoTitle = icicle.getString("TrackInfoTitle");
        	trackInfoAlbum = icicle.getString("TrackInfoAlbum");
        	trackInfoArtist = icicle.getString("TrackInfoArtist");
        	trackInfoYear = icicle.getString("TrackInfoYear");
        	trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
        	trackInfoDescription = icicle.getString("TrackInfoDescription");
        	trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
    		
    		// Now-playing text
    		statusText = icicle.getString("StatusText");
            // The restored status text is shown right away, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

			// Progress indicator
    		startProgressWhenActionReady = icicle.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = icicle.getBoolean("NeedRefreshAction");
    		
        	playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
        	restoringTrackInfo = false;
        }
        
        // Process intent
        final Intent intent = getIntent();
        if (intent != null) {
        	// Only the autoplay index is kept; the from-notification flag is read but not stored.
        	autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_INDEX_KEY, -1);
        	intent.getBooleanExtra(START_FROM_NOTIFICATION_KEY, false);
        }
        
        pendingAutoPlay = false;
        
        // Initialize the playlist.
    	if (!Audio194572_PlaylistManager.isLoading(this)) {
    		// When the manager is idle and the playlist can be expanded, the saved file is loaded,
    		// accepted if at most 86400000 ms (24 hours) old, or 0 while track info is showing or
    		// being restored. Otherwise the playlist is built synchronously from the four resource
    		// arrays and shown at once.
    		playlistExpandable = Playlist.isExpandable(this,
                	R.array.Audio194572_track_types, R.array.Audio194572_track_files);
        	if (playlistExpandable) {
        		// Display an expansion progress indicator.
                needRefreshAction = true;
                
            	// Get potentially-old playlist from saved file
        		loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                		86400000L : 0L); 
        	} else {
        		// Create a playlist from built-in assets.
        		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        	    expander.folder = "Audio194572/playlist_662325_661033_194572";
        	    Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
        			R.array.Audio194572_track_files,
				    R.array.Audio194572_track_titles,
				    R.array.Audio194572_track_descriptions,
				    R.array.Audio194572_track_types);
        	    resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        	    resourceExpander.shuffleMode = getShuffleMode();
        	    resourceExpander.repeatMode = getRepeatMode();
        	    resourceExpander.id = getClass().getName();
        	    playlist = resourceExpander.build();
      	        refreshPlaylistView();
        	}
        } else {
        	// While the manager is already busy, only a fresh start recomputes expandability; a
        	// recreated screen keeps the restored flags and resumes the spinner if expansion is
        	// still running.
        	if (icicle == null) {
	        	playlistExpandable = Playlist.isExpandable(this,
	            		R.array.Audio194572_track_types, R.array.Audio194572_track_files);
	        	needRefreshAction = playlistExpandable;
        	}
        	
        	if (Audio194572_PlaylistManager.isExpanding(this)) {
        		// Indicate progress.
        		startRefreshAnimation();
        	}
        }
        
        // Make this an STREAM_MUSIC stream activity for volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Initialize the ads.
    	AdManager.showBanner(this, 
    			(LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Get the display orientation.
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    // Records the rotation at creation; a missing display leaves -1.
	    if (display != null) {
	    	displayRotation = display.getRotation(); 
	    }
		
        // -1 makes applyThemeColors read the active tint from the toolbar theme.
        applyThemeColors(-1);
    }
    
    private void applyThemeColors(int themeColor) {
        // -1 takes the toolbar theme's text color as the active tint, and any other value is used
        // directly. The inactive tint starts equal to it and becomes the theme's secondary text
        // color when a toolbar theme exists. Shuffle and repeat start inactive until the indicator
        // methods recolor them.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        toolbarTheme));
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,
                    toolbarTheme), activeColor);
        }
        
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        
        ImageView previous = (ImageView)findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }
    
    private void setTrackTitle(String title) {
    	// statusText is stored even when the view is missing, so it still reaches the saved
    	// instance state and the placeholder checks elsewhere.
    	statusText = title;
    	if (trackTitleView == null) {
        	trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
	}
    
    private void playTrackAt(int trackIndex) {
    	// Make sure this activity's playlist is current so the track index will be correct
    	if (playlist != null) {
    		// Setting the local index first keeps the playlist's current track consistent with the
    		// index sent to the service.
    		playlist.setCurrentIndex(trackIndex);
    	}
    	
		// Ensure there's a track
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The adapter's item confirms the index holds a track; playback starts only with both an
		// item and a service object.
		AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
		
    	if (audioItem != null && audioService != null)
        {
    		audioService.setPlaylist(playlist);
    		audioService.startIndex = 0;
            audioService.setAutoPlay(false);
    		
            // Play the track and start the service if it's not already running.
            Intent playerServiceIntent = new Intent(
	        		audioService.getPlayAction(), null, this,
	        		audioService.getClass());
	        playerServiceIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
	               	trackIndex);
	        startService(playerServiceIntent);
	        
	        // The title view is looked up again on the next update after playback starts.
	        trackTitleView = null;
    		
	        // Without a live connection, binding again with the play intent lets
	        // onServiceConnected refresh the UI, so the update is skipped here.
	        if (!playerServiceConnected) {
            	playerServiceBinding = true;
		        bindService(playerServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		        return;
            }
           	updatePlaybackUi();
        }
	}
    
    /**
     * Reconciles the cache service's per-track records with files on disk and with the player's
     * state, off the main thread. owner must be set before execute, since the task reads only that
     * field.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio194572 owner;
		
    	@Override
		protected final void onCancelled() {
		}
    	
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			// Without the service, only pin and download records are checked. With it, play-state
			// markers are also corrected, and queued downloads restart when auto-download is on.
			// fileExists is false whenever caching is disabled, so in that case pinned items are
			// unpinned and downloaded ones reset to NONE.
			if (owner.playlist != null && owner.cacheService != null) {
	    		boolean cacheEnabled = CacheSettings.isCacheEnabled();
	            boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
	            if (owner.audioService != null) {
	            	// Update the play state of the currently-playing track.
	        		boolean currentListIsPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
	        		AudioItem playingSong = currentListIsPlaying ?
	        			owner.audioService.getCurrentItem() : AudioItem.empty();
	        		int songCount = owner.playlist.size();
	        		for (int i = 0; i < songCount; ++i) {
                        // Cancellation is checked once per track, so onStop's cancel ends the loop
                        // at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
	                		String uri = item.uri;
		        			boolean currentItemHasIndex =
		        				item.isSameAs(playingSong);
	                		if (owner.cacheService.isReady(uri)) {
	                			CacheItem cacheItem = owner.cacheService.getItem(uri);
	    	            		if (cacheItem.pinned) {
	    	            			boolean fileExists =
	    	            				cacheEnabled &&
	                        			owner.cacheService != null &&
		            					cacheItem.fileName != null &&
		            					cacheItem.fileName.length() > 0 &&
		            					(new File(owner.cacheService.getFilePath(cacheItem.fileName))).exists();
    	            				if (!fileExists) {
    	            					// The pinned file is gone; unpin it.
	    	                    		owner.cacheService.setPinned(uri, false);
	    	            				changed = true;
	    	            			}
	    	            		} else {
	    	            			if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	    	                			boolean fileExists =
		                        			cacheEnabled &&
		                        			owner.cacheService != null &&
	    	                				cacheItem.fileName != null &&
	    	                				cacheItem.fileName.length() > 0 &&
	    	                				(new File(owner.cacheService.getFilePath(cacheItem.fileName))).exists();
	    	                			if (fileExists) {
			                        		// Re-pin the file
			                        		owner.cacheService.setPinned(uri, true);
	    	                			} else {
	    	                				owner.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
	    	                			}
	    	            				changed = true;
	    	                		}
	    	            		}
	    	            		
	    	            		// If the item is queued, and downloading is enabled, restart the queued download
	                			CacheItem.CacheState cacheState = cacheItem.state;
	                			if (downloadEnabled &&
	                					cacheState == CacheItem.CacheState.QUEUED) {
	                				if (item.isDownloadable() && !item.type.isLiveStream()) {
	                					// Restart the download
	                					owner.cacheService.downloadFile(item.uri);
	                				}
	                			} else {
				        			// A row still marked PLAYING or STREAMING that is not the
				        			// service's current track of this list is set to STOPPED.
				        			if (cacheState == CacheItem.CacheState.PLAYING ||
				        					cacheState == CacheItem.CacheState.STREAMING) {
				        				if (!currentListIsPlaying || !currentItemHasIndex) {
		                					owner.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
		                					changed = true;
		                				}
		                			}
	                			}
	                		}
	                			
                    		// The current track's marker follows the service: STREAMING or PLAYING
                    		// while playing, depending on isStreaming, and PAUSED while paused.
                    		if (currentListIsPlaying && currentItemHasIndex) {
        	                	// Update the play status of this track
    	            			if (owner.audioService.isPlaying()) {
    	                    		if (owner.audioService.isStreaming()) {
                    					owner.cacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                    				} else {
                    					owner.cacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                    				}
    	            				changed = true;
    	                        } else if (owner.audioService.isPaused()) {
                					owner.cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                					changed = true;
    	            			}
    	            		}
	        			}
                    }
	            } else {
	            	int songCount = owner.playlist.size();
	        		for (int i = 0; i < songCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
	        			AudioItem item = owner.playlist.getItem(i);
	        			if (item != null) {
		                	String uri = item.uri;
		                	if (owner.cacheService.isReady(uri)) {
		                		CacheItem cacheItem = owner.cacheService.getItem(uri);
		                		if (cacheItem.pinned) {
			                		boolean fileExists =
			                    		cacheEnabled &&
			                        	owner.cacheService != null &&
			                			cacheItem.fileName != null &&
			                			cacheItem.fileName.length() > 0 &&
		            					(new File(owner.cacheService.getFilePath(cacheItem.fileName))).exists();
		                			if (!fileExists) {
			                			// The pinned file was deleted; unpin it.
			                			owner.cacheService.setPinned(uri, false);
			                			changed = true;
			                		}
			                	} else {
			                		if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				                		boolean fileExists =
				                    		cacheEnabled &&
				                        	owner.cacheService != null &&
				                			cacheItem.fileName != null &&
				                			cacheItem.fileName.length() > 0 &&
		            						(new File(owner.cacheService.getFilePath(cacheItem.fileName))).exists();
				                		if (fileExists) {
				                			// Re-pin the file
				                			owner.cacheService.setPinned(uri, true);
				                		} else {
				                			// Reset the file status
				                			owner.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
				                		}
			                			// State was changed; we will need to refresh the view
			                			changed = true;
			                		}
			                	}
		                	}
	        			}
	                }
	            }
	        } else if (owner.playlist != null) {
	        	AudioCacheService service = owner.cacheService;
	        }
	        
			// Indicates whether playlist view should be refreshed.
			return changed;
		}

		@Override
        protected final void onPostExecute(Boolean result) {
        	// The rows are redrawn only when some record changed and the task was not cancelled;
        	// the Boolean is never null because doInBackground returns a primitive.
        	boolean refreshView = result.booleanValue();
        	if (!isCancelled() && refreshView &&
        			owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
        	}
		}   
    }
    
    @Override
	protected void onUserLeaveHint()
    {
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is pinned to the action bar or removed per shareInMenu. Refresh is kept only when
		// needRefreshAction is set, and a spinner requested before the menu existed starts now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareInMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareMenuItem != null) {
	            	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
 	        if (startProgressWhenActionReady) {
 	    	    startRefreshAnimation();
 	        }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.createOptionsMenu(inflater, menu);
		return result;
	}

	@Override
	public  boolean onPrepareOptionsMenu(Menu menu) {
		// Set the shuffle mode
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
			if (shuffleModeSubMenu != null) {
				int shuffleSubMenuItemId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleSubMenuItemId = R.id.shuffle_mode_off;
				} else {
					shuffleSubMenuItemId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleModeItem =
					shuffleModeSubMenu.findItem(shuffleSubMenuItemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		
		// Set the repeat mode
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode(); 
				int repeatSubMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatSubMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatSubMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeItem =
					repeatModeSubMenu.findItem(repeatSubMenuItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// Go-to-current-track only shows a toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track,
			            Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}
			// Refresh saves the scroll position first so refreshPlaylistView can restore it after
			// expansion.
			case R.id.refresh:
			{
				// Expand the playlist to see if a new version is available.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio194572_activity_title);
				handled = true;
            	break;
			}
			// Each repeat entry applies its mode only when a playlist exists, and otherwise falls
			// through to the base class.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
	    					null);
	    			handled = true;
	    			break;
	            }
        	    handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.OFF, 
	    					null);
	    			handled = true;
	    			break;
	            }
        	    handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
	    					null);
	    			handled = true;
	    			break;
	            }
        	    handled = false;
				break;
			}
			// The user presses the Share button in the Actionbar.
		    case R.id.share: {
		        // Share text comes from the service's now-playing text plus a shareable URI when a
		        // track is loaded; otherwise from the playlist's current item via
		        // buildNowPlayingText. Only an empty result falls back to the formatted source
		        // title.
		        String text = "";
		        if (audioService != null && audioService.hasTrack()) {
		            String nowPlaying = audioService.getNowPlayingText();
		            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
		                text = getString(R.string.listening_to, nowPlaying);
		            }
		            AudioItem audioItem = audioService.getCurrentItem();
		            if (audioItem != null && audioItem.isUriShareable()) {
		                if (text.length() > 0) {
		                    text += " ";
		                }
		                text += audioItem.uri;
		            }
		        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
		            text = buildNowPlayingText(playlist.getCurrentItem());
		        }
				if (text.length() == 0) {
					text = getString(R.string.listening_to, 
							TitleFormatter.format(this, sourceType));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
		        break;
		    }
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
						null);	
        	    // The shuffle entries change the mode but report unhandled, so the base class also
        	    // receives the item.
        	    handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
       			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
       					null);
        	    handled = false;
				break;
			}
		    case R.id.stop: {
		    	if (audioService != null) {
            		// Stop the track and start the service if it's not already
        			// running.
	        		Intent intent = new Intent(
        				audioService.getStopAction(), null,
        				this, audioService.getClass());
        			startService(intent);
            	}
		        handled = true;
		    	break;
		    }
			default:
				handled = false;
				break;
		}
		if (handled) {
			return true;
		} else { 
			if (super.onOptionsItemSelected(item)) { 
				return true;
			}
			return false;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
    {
    	// Item id -1 goes straight to the base class. For other items the group id selects the
    	// action and the item id is the playlist position. Every group except an unknown one in
    	// the inner switch ends by returning true, whether through a plain break, a labelled break
    	// out of menuGroups or a direct return.
    	int itemId = item.getItemId();
    	if (itemId != -1)
        {
        	int groupId = item.getGroupId();
        	if (groupId != CONTEXT_MENU_TRACK_INFO) {
        		menuGroups:
	        	switch (groupId) {
			        case CONTEXT_MENU_RINGTONE: {
			        	if (ringtoneEnabled) {
			        		// Without write-settings permission, the settings screen is requested
			        		// first and onActivityResult continues into the storage-permission
			        		// step.
			        		if (canWriteSettings()) {
			        			setSoundWithPermission(RINGTONE_REQUEST, itemId);
			        		} else {
			        			requestWriteSettingsPermission(RINGTONE_REQUEST, itemId);		        		
			        		}
			        		return true;
			        	}
			        	break;
			        }
			        
			        case CONTEXT_MENU_NOTIFICATION_TONE: {
			        	if (notificationSoundEnabled) {
			        		if (canWriteSettings()) {
			        			setSoundWithPermission(NOTIFICATION_REQUEST, itemId);
			        		} else {
			        			requestWriteSettingsPermission(NOTIFICATION_REQUEST, itemId);		        		
			        		}
			        		return true;
			        	}
			        	break;
			        }
			        
			        case CONTEXT_MENU_ALARM_TONE: {
			        	if (alarmSoundEnabled) {
			        		if (canWriteSettings()) {
			        			setSoundWithPermission(ALARM_REQUEST, itemId);
			        		} else {
			        			requestWriteSettingsPermission(ALARM_REQUEST, itemId);		        		
			        		}
			        		return true;
			        	}
			        	break;
			        }
			        
			        case CONTEXT_MENU_SHARE: {
			        	if (shareEnabled) {
			        		Intent intent = null;
			        		
			        		// Shares the tapped row's text, not the playing track's, and toasts
			        		// when the playlist or item is missing.
			        		if (playlist != null) {
		        			    AudioItem audioItem = playlist.getItem(itemId);
		        			    if (audioItem != null) {
		        			        String text = buildNowPlayingText(audioItem);
		        			        if (text.length() == 0) {
					                    text = getString(R.string.listening_to, 
							                       TitleFormatter.format(this, sourceType));
		                            }
		        		
		        			        intent =
						                new Intent(android.content.Intent.ACTION_SEND);
		        		            intent.setType("text/plain");
		        		            intent.putExtra(android.content.Intent.EXTRA_TEXT,
						                text);
		            	        } else {
	        	        	        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    			            }
	            	        } else {
	            	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            	        }	        	
			        	
			        	    if (intent != null) {
		    			        startActivity(intent);
		    			        return true;
		            	    }
			        	}
			        	break;
			        }

			        default: {
			        	switch (groupId) {
				        	case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
				        		// Download the song into the cache and play it when done
				        		if (playlist != null) {
				        			AudioItem audioItem = playlist.getItem(itemId);
				        			if (audioItem != null &&
				        					audioItem.isDownloadable() &&
				        					!audioItem.type.isLiveStream()) {
				        				// Each pending intent gets a fresh request code from
				        				// IdGenerator so a new one does not replace an earlier
				        				// one. The play intent carries the track index, playlist
				        				// id, manager prefix, title and a pending load intent for
				        				// the service. A bound cache service downloads directly;
				        				// otherwise a DOWNLOAD intent with AUTOPLAY starts the
				        				// cache service.
				        				int requestCode = IdGenerator.next();
				        				Playlist currentPlaylist = playlist;
				        				String title = audioItem.title;
				        				Intent playIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY",
				        						null, this, AudioService.class);
				        				playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
				        						itemId);
				        				playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
				        				if (currentPlaylist != null) {
				        					playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID",
				        							currentPlaylist.id);
				        				}
				        				playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
				        						Audio194572_PlaylistManager.getPackagePrefix());
				        				if (title != null && !title.isEmpty()) {
				        					playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
				        				}
				        				Intent loadIntent = Audio194572_PlaylistManager.createLoadIntent(this,
				        						"Audio194572_playlist.json");
				        				playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT",
				        						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				        				PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				        				if (playPendingIntent != null) {
				        					if (cacheService != null) {
				        						cacheService.download(audioItem.uri, false, true, playPendingIntent);
				        						break;
				        					}
				        					Intent downloadIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
				        							null, getApplicationContext(), AudioCacheService.class);
				        					downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI",
				        							audioItem.uri);
				        					downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
				        					downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT",
				        							playPendingIntent);
				        					startService(downloadIntent);
				        					break;
				        				}
				        				Toast.makeText(this, R.string.error_unable_to_start_audio_service,
				        						Toast.LENGTH_LONG).show();
				        				return true;
				        			}
				        		}
				        		break menuGroups;
				        	}
				        	// Pinning downloads downloadable, non-live items through the bound
				        	// cache service, or through a DOWNLOAD intent with AUTOPLAY false when
				        	// it is not bound.
				        	case CONTEXT_MENU_PIN: {
				        		// Instruct the audio cache service to download the file
				        		if (playlist != null) {
			                        AudioItem audioItem = playlist.getItem(itemId);
			                        if (audioItem != null && 
				        				audioItem.isDownloadable() &&
				        				!audioItem.type.isLiveStream()) {
				        				if (cacheService != null) {
				        					cacheService.downloadFile(audioItem.uri);
				        					return true;
				        				}
		                                Intent downloadIntent = new Intent(
		                                        "com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
		                                        null,
		                                        getApplicationContext(),
		                                        AudioCacheService.class);
		                                downloadIntent.putExtra(
		                                        "com.mivorio.dev661033.app662325.extra.FROM_URI",
		                                        audioItem.uri);
		                                downloadIntent.putExtra(
		                                        "com.mivorio.dev661033.app662325.extra.AUTOPLAY",
		                                        false);
				        				startService(downloadIntent);
				        				return true;
				        			}
				        		}
				        		break menuGroups;
				        	}
				        	// Unpinning cancels the item's download and needs a bound cache
				        	// service.
				        	case CONTEXT_MENU_UNPIN: {
				        		if (playlist != null && cacheService != null) {
			                        AudioItem audioItem = playlist.getItem(itemId);
			                        if (audioItem != null) {
			                        	cacheService.cancelDownload(audioItem.uri);
			                        	return true;
			                        }
				        		}
				        		break menuGroups;
				        	}
				            case CONTEXT_MENU_PLAY:
				            case CONTEXT_MENU_PLAY_TITLE: {
			        			playTrackAt(itemId);
			        			break;
					    	}
				            // Pause and stop act only when the row is the service's current track
				            // in this playlist; other rows do nothing.
				            case CONTEXT_MENU_PAUSE: {
				            	if (audioService != null && playlist != null &&
				    	        		playlist.isSameAs(audioService.getPlaylist()) &&
				    	        		playlist.isCurrentIndex(itemId)) {
				            		audioService.startIndex = 0;
				            		audioService.setAutoPlay(false);
						            Intent seekerIntent = new Intent(audioService.getPauseAction(),
						            		null,
						            		this,
						            		audioService.getClass());
				            		startService(seekerIntent);
				            		return true;
			            		}
				            	break menuGroups;
				            }
				            case CONTEXT_MENU_STOP: {
						        if (audioService != null && playlist != null &&
				    	        		playlist.isSameAs(audioService.getPlaylist()) &&
				    	        		playlist.isCurrentIndex(itemId)) {
					            	audioService.startIndex = 0;
					            	audioService.setAutoPlay(false);
						            Intent seekerIntent = new Intent(audioService.getStopAction(),
						            		null,
						            		this,
						            		audioService.getClass());
						            startService(seekerIntent);
						            return true;
					            }
						        break menuGroups;
				            }
				            // For the playing row, the service seeks to 0 and the cached progress
				            // is cleared. For any other row, only the cached progress is cleared.
				            // The rows redraw when either happened.
				            case CONTEXT_MENU_RESET: {
				            	if (audioService != null && playlist != null) {
				            		boolean reset = false;
				            		if (playlist.isSameAs(audioService.getPlaylist()) &&
				            				playlist.isCurrentIndex(itemId)) {
				            			audioService.startIndex = 0;
				            			audioService.setAutoPlay(false);
				            			audioService.seekTo(0);
				            			if (cacheService != null) {
				            				cacheService.updateProgress(playlist.getUri(itemId), 0);
				            			}
				            			reset = true;
				            		} else if (cacheService != null) {
				            			cacheService.updateProgress(playlist.getUri(itemId), 0);
				            			reset = true;
				            		}
				            		if (reset) {
				            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
				            			if (adapter != null) {
				            				adapter.notifyDataSetChanged();
				            				return true;
				            			}
				            		}
				            	}
				            	break menuGroups;
				            }
				        	// Deletes the cached file through the bound service, or through a
				        	// DELETE intent to the cache service when it is not bound.
				        	case CONTEXT_MENU_DELETE: {
				        		// Delete the requested song
				        		if (playlist != null) {
			                        AudioItem audioItem = playlist.getItem(itemId);
				        			if (audioItem != null) {
				        				if (cacheService != null) {
				        					cacheService.deleteCachedFile(audioItem.uri);
				        					return true;
				        				}
				        				Intent deleteIntent = 
					        				new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", 
					        					null,
					        					getApplicationContext(),
					        					AudioCacheService.class);
					        			deleteIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", 
					        					audioItem.uri);
					        			startService(deleteIntent);
					        			return true;
						        	}
				        		}
				        		break menuGroups;
				        	}
				            default: {
				            	return super.onContextItemSelected(item);
				            }
			        	}
			        	getEventName();
			        	getString(R.string.Audio194572_activity_title);
			        	return true;
			        }
			    }
        	} else if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(itemId);
    			if (audioItem != null) {
    				audioItem.type.isLiveStream();
    				// Stores the item for onPrepareDialog, which starts the fetch once the
    				// progress dialog is shown.
    				trackInfoItem = audioItem;
    				showDialog(getTrackInfoDialog);
    			}
        	}
        	return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
	    	// The inflated view is kept in trackInfoView for onPrepareDialog to fill; the OK
	    	// button and cancel both clear showingTrackInfo.
	    	case DIALOG_TRACK_INFO: {
		        // Show the track info
	    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    		return new android.support.v7.app.AlertDialog.Builder(this)
	    				.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
	    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    					@Override
	    					public final void onClick(DialogInterface dialog, int which) {
	    						showingTrackInfo = false;
	    					}
	    				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
	    					@Override
	    					public final void onCancel(DialogInterface dialog) {
	    						showingTrackInfo = false;
	    					}
	    				}).create();
	    	}
	    	case getTrackInfoDialog: {
	    		ProgressDialog progress = new ProgressDialog(this);
		        progress.setMessage(getString(R.string.getting_track_info));
	    	    progress.setIndeterminate(true);
	    	    // Cancelling the progress dialog cancels a running fetch and removes the dialog;
	    	    // without a task it only closes.
	    	    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	    	@Override
		    	    public final void onCancel(DialogInterface dialog) {
	    	        	// Cancel the track info task
	    	    		if (trackInfoTask != null) {
	    	    			trackInfoTask.cancel(true);
	    	    			trackInfoTask = null;
	    	    			trackInfoItem = null;
		    	    		removeDialog(getTrackInfoDialog);
	    	    		}
	    	        }
	    	    });
	    	    return progress;
	    	}
	    	default:
	    		return super.onCreateDialog(id);
    	}
    }
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// The info dialog fills each section and hides its heading, divider and text when the
    	// value is empty. The progress dialog starts the fetch suited to the item: stream page,
    	// asset file or remote file.
    	super.onPrepareDialog(id, dialog);
    	switch (id)
        {
	        case DIALOG_TRACK_INFO:
		    	// Update the track info contents
	        	if (!showingTrackInfo) {
		    		// The dialog was dismissed; don't bother.
		    		break;
		    	}
	        	if (trackInfoView != null) {
	        		String title = trackInfoTitle;
	        		TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
			    	if (view != null) {
			    		if (title == null || title.length() == 0) {
			    			title = getString(R.string.track_has_no_title);
			    		}
			    		view.setText(title);
			    	}
			    	
			    	// Artist, album, year, stream details and description each follow the same
			    	// rule: all three views are shown only for non-empty text.
			    	View heading = trackInfoView.findViewById(R.id.artist_heading);
			    	View line = trackInfoView.findViewById(R.id.artist_line);
			    	view = (TextView)trackInfoView.findViewById(R.id.artist_text);
			    	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			    		if (heading != null) {
			    			heading.setVisibility(View.VISIBLE);
			    		}
			    		if (line != null) {
			    			line.setVisibility(View.VISIBLE);
			    		}
			    		if (view != null) {
				    		view.setText(trackInfoArtist);
				    		view.setVisibility(View.VISIBLE);
			    		}
			    	} else {
			    		if (heading != null) {
			    			heading.setVisibility(View.GONE);
			    		}
			    		if (line != null) {
			    			line.setVisibility(View.GONE);
			    		}
			    		if (view != null) {
			    			view.setVisibility(View.GONE);
			    		}
			    	}
			    	
			    	heading = trackInfoView.findViewById(R.id.album_heading);
			    	line = trackInfoView.findViewById(R.id.album_line);
			    	view = (TextView)trackInfoView.findViewById(R.id.album_text);
			    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			    		if (heading != null) {
			    			heading.setVisibility(View.VISIBLE);
			    		}
			    		if (line != null) {
			    			line.setVisibility(View.VISIBLE);
			    		}
			    		if (view != null) {
				    		view.setText(trackInfoAlbum);
				    		view.setVisibility(View.VISIBLE);
			    		}
			    	} else {
			    		if (heading != null) {
			    			heading.setVisibility(View.GONE);
			    		}
			    		if (line != null) {
			    			line.setVisibility(View.GONE);
			    		}
			    		if (view != null) {
			    			view.setVisibility(View.GONE);
			    		}
			    	}
			    	
			    	heading = trackInfoView.findViewById(R.id.year_heading);
			    	line = trackInfoView.findViewById(R.id.year_line);
			    	view = (TextView)trackInfoView.findViewById(R.id.year_text);
			    	if (trackInfoYear != null && trackInfoYear.length() > 0) {
			    		if (heading != null) {
			    			heading.setVisibility(View.VISIBLE);
			    		}
			    		if (line != null) {
			    			line.setVisibility(View.VISIBLE);
			    		}
			    		if (view != null) {
				    		view.setText(trackInfoYear);
				    		view.setVisibility(View.VISIBLE);
			    		}
			    	} else {
			    		if (heading != null) {
			    			heading.setVisibility(View.GONE);
			    		}
			    		if (line != null) {
			    			line.setVisibility(View.GONE);
			    		}
			    		if (view != null) {
			    			view.setVisibility(View.GONE);
			    		}
			    	}
			    	
			    	heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			    	line = trackInfoView.findViewById(R.id.shoutcast_line);
			    	view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			    		if (heading != null) {
			    			heading.setVisibility(View.VISIBLE);
			    		}
			    		if (line != null) {
			    			line.setVisibility(View.VISIBLE);
			    		}
			    		if (view != null) {
				    		view.setText(trackInfoShoutcast);
				    		view.setVisibility(View.VISIBLE);
			    		}
			    	} else {
			    		if (heading != null) {
			    			heading.setVisibility(View.GONE);
			    		}
			    		if (line != null) {
			    			line.setVisibility(View.GONE);
			    		}
			    		if (view != null) {
			    			view.setVisibility(View.GONE);
			    		}
			    	}
			    	
			    	heading = trackInfoView.findViewById(R.id.description_heading);
			    	line = trackInfoView.findViewById(R.id.description_line);
			    	view = (TextView)trackInfoView.findViewById(R.id.description_text);
			    	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			    		if (heading != null) {
			    			heading.setVisibility(View.VISIBLE);
			    		}
			    		if (line != null) {
			    			line.setVisibility(View.VISIBLE);
			    		}
			    		if (view != null) {
				    		view.setText(trackInfoDescription);
				    		view.setVisibility(View.VISIBLE);
				    		
				    		// The scroll offset is restored after layout through post, since
				    		// scrolling before layout has no content height to use.
				    		final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	    				    if (scroll != null) {
	    					    scroll.post(new Runnable() { 
	    					    	@Override
	                                public final void run() { 
	                                    scroll.scrollTo(0, trackInfoScrollY);
	                                } 
	                            });
	    				    }
			    		}
			    	} else {
			    		if (heading != null) {
			    			heading.setVisibility(View.GONE);
			    		}
			    		if (line != null) {
			    			line.setVisibility(View.GONE);
			    		}
			    		if (view != null) {
			    			view.setVisibility(View.GONE);
			    		}
			    	}
	        	}
	        	
	            break;
	            
            case getTrackInfoDialog:
            {
            	final AudioItem item = trackInfoItem;
            	if (item != null) {
	            	// A stream URL that failed before skips the fetch and shows the basic info
	            	// straight away.
	            	if (item.type.isLiveStream()) {
	            		// Handle ShoutCast streams
	            		if (isNewFailedUrl(item.uri)) {
	            			// This is a new URI; fetch the data.
	            			trackInfoItem = item;
	            			HtmlFetchTask.ResultCallback listener = new HtmlFetchTask.ResultCallback() {
	            				@Override
	            				public void onError(String url, int code) {
	            					// Only codes -1 and -3 record the URL as failed; other errors
	            					// allow a later retry.
	            					if (code == -1 || code == -3) {
	            						lastFailedUrl = url;
	            					}
	            				}

	            				@Override
	            				public void onResult(ShoutcastInfo info) {
	            					// A null result also marks the page as failed, and the basic
	            					// info is still shown.
	            					if (info == null) {
	            						// Remember the page that could not be read
	            						lastFailedUrl = item.uri;
	            					}
	            					showTrackInfo(item, info);
	            				}
	            			};
	                        HtmlFetchTask task = new HtmlFetchTask(listener);
	                        trackInfoTask = task;
			                task.execute(item.uri);
			                return;
	            		}
	            		// The fetch failed before. Show that as track info.
	            		showTrackInfo(item, ShoutcastInfo.empty());
	            		return;
	            	}
            		// Handle normal item
	            	trackInfoItem = item;
	            	TrackInfoListener listener = new TrackInfoListener() {
	            		@Override
	            		public void onTrackInfo(TrackInfo info) {
	            			// The fetched title is used only when non-empty, and otherwise the
	            			// item's own title; the description always comes from the item.
	            			final String title = info.title, album = info.album, artist = info.artist, year = info.year;
	            			trackInfoTask = null;
	            			trackInfoItem = null;
	            			if (handler != null) {
	            				handler.post(new Runnable() {
	            					@Override
	            					public final void run() {
	            						removeDialog(getTrackInfoDialog);
	            						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
	            						trackInfoAlbum = album;
	            						trackInfoArtist = artist;
	            						trackInfoYear = year;
	            						trackInfoShoutcast = "";
	            						trackInfoDescription = item.description;
	            						trackInfoScrollY = 0;
	            						showingTrackInfo = true;
	            						showDialog(DIALOG_TRACK_INFO);
	            					}
	            				});
	            			}
	            		}
	            	};
        			// Asset items are read from the playlist folder, or the fixed folder when no
        			// playlist exists. For example, folder "F" and URI "a.mp3" open "F/a.mp3". An
        			// IOException shows the basic info instead.
        			if (item.isAsset()) {
	        			AssetInfoTask task = new AssetInfoTask(listener);
	                    trackInfoTask = task;
	                    
	                    try {
		                    String filename = item.uri;
							String srcFileDir = playlist != null ? playlist.folder : "Audio194572/playlist_662325_661033_194572";
						    if (srcFileDir != null && !srcFileDir.equals("")) {
						    	filename =
						        	srcFileDir + '/' + filename;
							}

	    		        	AssetFileDescriptor fileDescriptor =
	    		        		getAssets().openFd(filename); 
	                        task.execute(fileDescriptor);
	                        return;
	                    } catch (IOException e) {
	                    	e.printStackTrace();
	                    	trackInfoTask = null;
	            			trackInfoItem = null;

		                    if (handler != null) {
		                    	handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
		                    return;
	                    }
        			}
        			RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                    return;
	            }
            	// No item to get info about. Dismiss.
            	if (handler != null) {
                    handler.post(new Runnable() {
						@Override
						public final void run() {
	            	        removeDialog(getTrackInfoDialog);
						}
					});
    			}
	            break;
            }
    	}
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Read all pertinent preferences
        playerType = PodcastPreferences.getPlayerType(this);
        
    	// Bind to the player service.
        if (!playerServiceConnected && !playerServiceBinding)
        {
        	playerServiceBinding = true;
        	
	        Intent playerServiceIntent = new Intent(
	        		"com.mivorio.dev661033.app662325.audio.action.START", null, this,
	        		AudioService.class);
	        playerServiceIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
	        bindService(playerServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is requested whenever it is not bound, so the connection callback
        // supplies the service.
        if (!cacheServiceBound)
        {
	        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Initialize the broadcast receivers.
        if (audioServiceReceiver == null) {
        	// Filters match the exact action strings the receivers compare against; both sides
        	// must change together.
        	IntentFilter intentFilter =
    	        new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
    		intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
    	    intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
    	    intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
    	    intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
    	    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    	    
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
        	IntentFilter intentFilter =
    	        new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
    		intentFilter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
    	    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    	    
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
        	IntentFilter intentFilter =
    	        new IntentFilter("com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.broadcast.ERROR");
    	    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    	    
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        
        // Populate the audio player screen.
        updatePlaybackUi();
    }


    @Override
    protected void onPause()
    {
    	super.onPause();
        
    	// Saving on every pause lets refreshPlaylistView and a refresh from the menu restore the
    	// list position.
    	saveListPosition();
        
        retainingInstance = false;
    }
    
    private void saveListPosition() {
    	if (layoutManager != null) {
	        // -1 from findFirstCompletelyVisibleItemPosition, returned for an empty list or when
	        // no row is fully visible, is saved as 0. The playlist's state and current track are
	        // saved alongside, so playbackState must be non-null.
	        int index =
	            layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (index == -1) {
	        	index = 0;
	        }
	        SharedPreferences settings = getPreferences(MODE_PRIVATE);
	        if (settings != null) {
		        SharedPreferences.Editor editor = settings.edit();
		        if (editor != null) {
		            editor.putInt("listIndex", index);
		            if (playlist != null) {
		            	// Explicitly save player state and current track.
			        	editor.putString("playerState",
			        			playlist.playbackState.name());
			        	editor.putInt("currentTrack",
			        			playlist.getCurrentIndex());
		            }
		            editor.commit();
		        }
	        }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The scroll offset is captured only while the info dialog is showing; otherwise the
    	// restored value defaults to 0.
    	if (trackInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
    	outState.putString("LastBad7Html", lastFailedUrl);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		View scroll = trackInfoView.findViewById(R.id.scrollview);
    		if (scroll != null) {
    			trackInfoScrollY = scroll.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

    	// Save the playlist unless it is already being saved.
        if (playlistExpandable && !Audio194572_PlaylistManager.isSaving(this)) {
       	    savePlaylist();
        }

    	// Stop the cache sync task
    	if (syncTask != null) {
	    	syncTask.cancel(true);
	    	syncTask = null;
    	}

    	// Unbind from the player service so the application may close.
        if (playerServiceConnected)
		{
			unbindService(playerConnection);
			playerServiceConnected = false;
			playerServiceBinding = false;
		}
        if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
        
    	if (audioServiceReceiver != null) {
    		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver  = null;
		}
        
    	if (ringtoneReceiver != null) {
    		localBroadcastManager.unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver  = null;
		}
        
    	if (playlistManagerReceiver != null) {
    		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
		}
    	
    	// Cleared views are looked up again after the next start.
    	trackTitleView = null;
		seekBar = null;

    	stopRefreshAnimation();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Indicate that we are retaining the instance
    	retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Stops blinking the current time field.
     */
    private void stopTitleBlink() {
		// Stops the blinker only when the label exists and leaves it visible, so a stop during the
		// hidden phase does not leave the time invisible.
		if (titleBlinker != null) {
			if (currentTimeView != null) {
	        	titleBlinker.stop();
	            currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

    /**
     * Starts the refresh animation, or remembers to start it once the menu item exists.
     */
    private void startRefreshAnimation() {
    	boolean progress;
    	// With the refresh item present, the spinner layout replaces it at once. Otherwise the
    	// flag defers the spinner to onCreateOptionsMenu.
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
    		progress = false;
    	} else {
	     	progress = true;	
	    }
	    startProgressWhenActionReady =  progress;
    }
    
    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        // Also clears the deferred flag, so a menu created later does not start a spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenActionReady = false;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Each sound code is continued with the index stored before the request. Any other code
        // goes to the base class, and the pending pair is cleared in every case.
        switch (requestCode) {
            case RINGTONE_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                	    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                	    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                	    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
       		}
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
	   super.onRestart();

       // Only expandable playlists react on restart: status EXPANDED triggers a new expansion, and
       // SAVED reloads the file with a 24-hour maximum age.
       if (playlistExpandable) {
   		    AdManager.resume();
       	    
       	    PlaylistStatus status =
         	    Audio194572_PlaylistManager.readStatus(this);
       	    if (status == PlaylistStatus.EXPANDED) {
   		        expandPlaylist();
   		        return;
   		    }
       	    if (status == PlaylistStatus.SAVED) {
      	    	loadPlaylist(86400000L); 
          	}
       }
   }
   
   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onDestroy()
   {
       // A running fetch is cancelled, and the service reference is dropped so late callbacks find
       // no service.
       if (trackInfoTask != null) {
    	   trackInfoTask.cancel(true);
    	   trackInfoTask = null;
	   }
	   trackInfoItem = null;
	   
	   audioService = null;
	   
	   // Stops the blink timer so no further ticks are scheduled for this screen.
	   titleBlinker.stop();
	   super.onDestroy();
   }
}
