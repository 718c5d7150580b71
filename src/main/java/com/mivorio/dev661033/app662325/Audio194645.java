package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194645: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194645 extends AudioPlaylistActivity {

    public Audio194645() {
        super(R.string.Audio194645_activity_title, "Audio194645/playlist_662325_661033_194645",
                R.array.Audio194645_track_files, R.array.Audio194645_track_titles,
                R.array.Audio194645_track_descriptions, R.array.Audio194645_track_types,
                Audio194645_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio194645_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194645_PlaylistManager.setCurrentPlaylist(playlist);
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
     * Keeps the last bad HTML only for error codes -3 and -1; other codes are ignored.
     */
    static final class TrackInfoCallback implements HtmlFetchTask.ResultCallback {

        /* synthetic field */
        final Audio194645 this$0;
        final /* synthetic */ AudioItem val$item;

        TrackInfoCallback(final Audio194645 audio194645, final AudioItem val$item) {
            this.this$0 = audio194645;
            this.val$item = val$item;
        }

        @Override
        public final void onError(final String lastBadHtml, final int n) {
            if (n == -3 || n == -1) {
                this.this$0.lastBadHtml = lastBadHtml;
            }
        }

        @Override
        public final void onResult(final ShoutcastInfo shoutcastInfo) {
            // Shows the item's track info from the Shoutcast data as it arrives.
            this$0.showTrackInfo(val$item, shoutcastInfo);
        }
    }

    /**
     * Shows the track info dialog once lookup ends; a null trackInfo clears artist, album and year so
     * no values from an earlier item remain.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {

        /* synthetic field */
        final Audio194645 this$0;
        final /* synthetic */ AudioItem val$item;

        TrackInfoLoadedListener(final Audio194645 audio194645, final AudioItem val$item) {
            this.this$0 = audio194645;
            this.val$item = val$item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this$0.removeDialog(3);
            this$0.pendingItem = null;
            this$0.trackInfoTitle = val$item.title;
            if (trackInfo != null) {
                this$0.trackInfoArtist = trackInfo.artist;
                this$0.trackInfoAlbum = trackInfo.album;
                this$0.trackInfoYear = trackInfo.year;
            } else {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            // Fields are assigned first so the dialog shows this item's values.
            this$0.trackInfoScrollY = 0;
            this$0.showingTrackInfo = true;
            this$0.trackInfoTask = null;
            this$0.showDialog(2);
        }
    }

    /**
     * Fallback with no track data: shows the item's title and description with the other fields blank.
     */
    static final class TrackInfoDefaultsRunnable implements Runnable {

        /* synthetic field */
        final Audio194645 this$0;
        final /* synthetic */ AudioItem val$item;

        TrackInfoDefaultsRunnable(final Audio194645 audio194645, final AudioItem val$item) {
            this.this$0 = audio194645;
            this.val$item = val$item;
        }

        @Override
        public final void run() {
            this$0.removeDialog(3);
            this$0.pendingItem = null;
            this$0.trackInfoTask = null;
            this$0.trackInfoTitle = val$item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            this$0.trackInfoScrollY = 0;
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }
    }

    /**
     * Dismisses dialog 3 and tells the user that track info could not be fetched; 1 is
     * Toast.LENGTH_LONG.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        /* synthetic field */
        final Audio194645 this$0;

        TrackInfoErrorRunnable(final Audio194645 audio194645) {
            this.this$0 = audio194645;
        }

        @Override
        public final void run() {
            this$0.removeDialog(3);
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1)
                    .show();
        }
    }
}
