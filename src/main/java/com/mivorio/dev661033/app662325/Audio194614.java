package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194614: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194614 extends AudioPlaylistActivity {

    public Audio194614() {
        super(R.string.Audio194614_activity_title, "Audio194614/playlist_662325_661033_194614",
                R.array.Audio194614_track_files, R.array.Audio194614_track_titles,
                R.array.Audio194614_track_descriptions, R.array.Audio194614_track_types,
                Audio194614_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio194614_PlaylistManager.getCurrent();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194614_PlaylistManager.setCurrent(playlist);
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoLoadedListener(this, item);
    }

    @Override
    Runnable createBlankInfoRunnable(AudioItem item) {
        return new TrackInfoDefaultsRunnable(this, item);
    }

    @Override
    Runnable createInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    /**
     * Passes Shoutcast results back to the activity for the item that was playing when the fetch
     * started.
     */
    static final class TrackInfoCallback implements HtmlFetchTask.ResultCallback
    {
        final /* synthetic */ Audio194614 this$0;
        final /* synthetic */ AudioItem val$playingItem;

        TrackInfoCallback(final Audio194614 this$0, final AudioItem val$playingItem) {
            this.this$0 = this$0;
            this.val$playingItem = val$playingItem;
        }

        @Override
        public final void onResult(final ShoutcastInfo shoutcastInfo) {
            this.this$0.showTrackInfo(this.val$playingItem, shoutcastInfo);
        }

        @Override
        public final void onError(final String url, final int code) {
            // Only status codes -3 and -1 keep the returned text as lastBadHtml; other codes are ignored.
            if (code != -3 && code != -1) {
                return;
            }
            this.this$0.lastBadHtml = url;
        }
    }

    static final class TrackInfoLoadedListener implements TrackInfoListener
    {
        final /* synthetic */ Audio194614 this$0;
        final /* synthetic */ AudioItem val$playingItem;

        TrackInfoLoadedListener(final Audio194614 this$0, final AudioItem val$playingItem) {
            this.this$0 = this$0;
            this.val$playingItem = val$playingItem;
        }

        /**
         * Fills and shows the track info dialog, using empty strings for artist, album and year when
         * no track info was found.
         */
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // The progress dialog (3) is removed before the info dialog (2) is shown.
            this.this$0.removeDialog(3);
            this.this$0.pendingItem = null;
            this.this$0.trackInfoTitle = this.val$playingItem.title;
            if (trackInfo != null) {
                this.this$0.trackInfoArtist = trackInfo.artist;
                this.this$0.trackInfoAlbum = trackInfo.album;
                this.this$0.trackInfoYear = trackInfo.year;
            }
            else {
                this.this$0.trackInfoArtist = "";
                this.this$0.trackInfoAlbum = "";
                this.this$0.trackInfoYear = "";
            }
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$playingItem.description;
            this.this$0.trackInfoScrollY = 0;
            this.this$0.showingTrackInfo = true;
            this.this$0.trackInfoTask = null;
            this.this$0.showDialog(2);
        }
    }

    /**
     * Shows the track info dialog with only the item's title and description, leaving the other fields
     * empty.
     */
    static final class TrackInfoDefaultsRunnable implements Runnable
    {
        final /* synthetic */ Audio194614 this$0;
        final /* synthetic */ AudioItem val$playingItem;

        TrackInfoDefaultsRunnable(final Audio194614 this$0, final AudioItem val$playingItem) {
            this.this$0 = this$0;
            this.val$playingItem = val$playingItem;
        }

        @Override
        public final void run() {
            this.this$0.removeDialog(3);
            this.this$0.pendingItem = null;
            // Unlike the listener path, the task is cleared before the fields are filled.
            this.this$0.trackInfoTask = null;
            this.this$0.trackInfoTitle = this.val$playingItem.title;
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$playingItem.description;
            this.this$0.trackInfoScrollY = 0;
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
        }
    }

    /**
     * Closes the progress dialog and shows a long toast saying track info could not be fetched.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final /* synthetic */ Audio194614 this$0;

        TrackInfoErrorRunnable(final Audio194614 this$0) {
            this.this$0 = this$0;
        }

        @Override
        public final void run() {
            this.this$0.removeDialog(3);
            Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
