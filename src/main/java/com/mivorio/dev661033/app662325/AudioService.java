package com.mivorio.dev661033.app662325;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist the audio screens share with it. The screens bind it (START)
 * and send it PLAY, PAUSE, STOP, NEXT and PREV; it answers with the local broadcasts
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 *
 * Asset tracks play from the playlist's asset folder, remote files from the audio cache when
 * AudioCacheService holds them and from their address otherwise, live streams from their address.
 * At the end of a track the playlist decides what comes next (its shuffle order and repeat mode).
 * While a track plays, a notification shows it and opens the screen the playlist belongs to.
 *
 * A PLAY for a playlist the service does not hold (the cache's "download then play") carries that
 * playlist's load intent: the service sends it, and plays the track once the playlist manager has
 * loaded the playlist (onPlaylistLoaded).
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE = "com.mivorio.dev661033.app662325";
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    private static final String ACTION_PREV = PACKAGE + ".audio.action.PREV";
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the playlist managers' hooks. */
    private static AudioService instance;

    /**
     * The track to start from when a playlist arrives to be played by itself (setAutoPlay); the
     * screens reset it whenever they hand the service a playlist.
     */
    public int startIndex;

    private boolean autoPlay;
    private String pendingPlaylistId;
    private BroadcastReceiver pendingLoadReceiver;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean streaming;
    private String nowPlayingText = "";
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** A playlist manager has read a saved playlist (called on its worker thread). */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                // Called on a manager's worker thread, so the work is posted to the main looper.
                // With no running service the playlist is dropped.
                @Override
                public void run() {
                    service.playLoadedPlaylist(playlist);
                }
            });
        }
    }

    /**
     * A playlist manager has expanded a playlist; this is the playlist before expansion (called on
     * its worker thread). A stopped service that holds it lets it go, so the screen hands it the
     * expanded one.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Compared by identity with the object before expansion, and only while
                    // stopped, so a playing list is never pulled away.
                    if (service.playlist == playlist && service.state == PlaybackState.Stopped) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The cache tells which remote tracks are downloaded and where their files are.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Drops posted work still queued, including a playLoadedPlaylist for a pending PLAY.
        handler.removeCallbacksAndMessages(null);
        clearPendingPlay();
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes onRebind be called when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            moveTo(true);
        } else if (ACTION_PREV.equals(action)) {
            moveTo(false);
        }
        // A service killed by the system is not restarted; a null intent does nothing.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // A list that is let go no longer shows a play state in its rows.
        if (this.playlist != null && this.playlist != playlist && !this.playlist.isSameAs(playlist)) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
    }

    /** Whether a playlist that arrives for a pending PLAY is played by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            clearPendingPlay();
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The player holds a prepared track: playing or paused. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The current track plays from its address, not from an asset or a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The track in the player, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The length of the current track in milliseconds, -1 if unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** The play position in milliseconds, -1 if there is none. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    /**
     * PLAY with a track index plays that track of the playlist; the track that is already in the
     * player goes on playing, or resumes when paused. Without a valid index the paused track
     * resumes, or the first track plays.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming another playlist waits for that playlist to load; the index is checked
        // only once it arrives.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent, playlistId, index);
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // The index defaults to -1 when the extra is missing, which counts as invalid here.
        if (!playlist.isValidIndex(index)) {
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // While preparing, playing or paused, the same track is never restarted; a preparing one
        // keeps preparing.
        if (state != PlaybackState.Stopped && item.isSameAs(currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    /** Sends the playlist's load intent; onPlaylistLoaded then plays the track. */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        // Only the latest PLAY waits; any earlier pending one is dropped along with its receiver.
        clearPendingPlay();
        String title = intent.getStringExtra(EXTRA_TITLE);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String failure = getString(R.string.failed_to_open_url, title != null ? title : playlistId);
        if (loadIntent == null) {
            broadcastError(failure);
            return;
        }
        pendingPlaylistId = playlistId;
        // May be -1. playLoadedPlaylist then falls back to the first track.
        startIndex = index;
        autoPlay = true;
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a prefix no failure is heard, and the PLAY waits until something else clears it.
        if (prefix != null) {
            // The manager answers NOT_LOADED or ERROR when it has no playlist to give.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingLoadReceiver = new PendingLoadReceiver(failure);
            broadcastManager.registerReceiver(pendingLoadReceiver, filter);
        }
        if (title != null) {
            nowPlayingText = title;
            broadcastNowPlayingText();
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingPlay();
            broadcastError(failure);
        }
    }

    private void playLoadedPlaylist(Playlist loaded) {
        // Loads of other playlists, or after autoplay is turned off, change nothing.
        if (autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = startIndex;
            clearPendingPlay();
            setPlaylist(loaded);
            if (loaded.size() > 0) {
                playTrack(loaded.isValidIndex(index) ? index : 0);
            }
        }
    }

    private void clearPendingPlay() {
        autoPlay = false;
        pendingPlaylistId = null;
        if (pendingLoadReceiver != null) {
            broadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
    }

    private void playTrack(int index) {
        // The old player goes first. Its callbacks are ignored afterwards because each listener
        // checks mp == player.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        currentItem = item;
        // A track with no title is shown by its uri.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp == player) {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    onTrackCompleted();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    failTrack();
                }
                // Returning true marks the error handled, so MediaPlayer does not also call
                // onCompletion for it.
                return true;
            }
        });
        try {
            setDataSource(item);
        } catch (IOException | RuntimeException e) {
            failTrack();
            return;
        }
        broadcast(new Intent(PACKAGE + ".broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            // With no folder the uri names a file at the asset root. The descriptor can be closed
            // once setDataSource has returned.
            AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
            streaming = false;
            return;
        }
        // Only REMOTE tracks are looked up in the cache. The file is checked again, since a cache
        // entry can outlive its file.
        if (item.isDownloadable() && cacheService != null && cacheService.isInCache(item.uri)) {
            File file = new File(cacheService.getFilePath(item.uri));
            if (file.exists()) {
                player.setDataSource(file.getAbsolutePath());
                streaming = false;
                return;
            }
        }
        player.setDataSource(item.uri);
        streaming = true;
    }

    /** What follows a finished track is the playlist's to decide: its repeat mode and order. */
    private void onTrackCompleted() {
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        // At the end of the list the index is left invalid, which stops playback.
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** NEXT and PREV play the track they move to; at an end of the list that stays put, the track plays on. */
    private void moveTo(boolean next) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int old = playlist.getCurrentIndex();
        if (next) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        int index = playlist.getCurrentIndex();
        // At the last track with nothing to move to, the index stays put and the playing track
        // goes on. If stopped, that same track plays again.
        if (playlist.isValidIndex(index) && (index != old || state == PlaybackState.Stopped)) {
            playTrack(index);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Called only from the Paused state, with a prepared player.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        nowPlayingText = "";
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // Stops the service; clients still bound keep it alive until they unbind.
        stopSelf();
    }

    private void failTrack() {
        // The name is taken before stop() clears currentItem.
        String name = currentItem != null && currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title
                : currentItem != null ? currentItem.uri : "";
        stop();
        broadcastError(getString(R.string.failed_to_open_url, name));
    }

    private void releasePlayer() {
        // Position updates stop before release, so getPosition never reaches a released player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(PACKAGE + ".broadcast.STATE_CHANGED");
        intent.putExtra(PACKAGE + ".extra.STATE", newState.name());
        intent.putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0);
        broadcast(intent);
        // Removed first so that only one update chain runs, whatever the previous state.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        updateNotification();
    }

    /** Shown in the foreground while a track is being prepared or played; it stays while paused. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // The playlist id is the class name of the screen it belongs to.
        if (playlist != null && playlist.id != null) {
            Intent screen = new Intent().setClassName(this, playlist.id);
            screen.putExtra("fromNotification", true);
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent, updated with the
            // latest screen.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (state == PlaybackState.Paused) {
            // false keeps the notification but leaves the foreground while paused. notify with the
            // same id swaps the icon.
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.id.audio_playback_notification, builder.build());
        } else {
            startForeground(R.id.audio_playback_notification, builder.build());
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(PACKAGE + ".broadcast.POSITION_CHANGED");
        intent.putExtra(PACKAGE + ".extra.SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(PACKAGE + ".broadcast.ERROR");
        intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // The screens' filters list CATEGORY_DEFAULT, which an intent carrying it needs in order
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The playlist manager could not load the playlist a pending PLAY waits for. */
    private class PendingLoadReceiver extends BroadcastReceiver {
        private final String message;

        PendingLoadReceiver(String message) {
            this.message = message;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The first failure abandons the pending PLAY and unregisters this receiver.
            clearPendingPlay();
            broadcastError(message);
        }
    }
}
