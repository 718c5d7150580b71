/*
 * Binds the shared playlist screen to one playlist: the constructor passes the title, asset path,
 * four resource arrays and manager class, and the playlist getter and setter call that manager's
 * static shared-playlist methods. The helper names differ from what each one does:
 * TrackLoadCallback is the HtmlFetchTask result callback, TrackInfoCallback is the
 * TrackInfoListener that fills the trackInfo fields, ShowTrackInfoRunnable fills them from the
 * item alone, and TrackInfoErrorRunnable handles failure. Every helper holds this activity in its
 * audio field and acts on it directly.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194631: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194631 extends AudioPlaylistActivity {

    public Audio194631() {
        super(R.string.Audio194631_activity_title, "Audio194631/playlist_662325_661033_194631",
                R.array.Audio194631_track_files, R.array.Audio194631_track_titles,
                R.array.Audio194631_track_descriptions, R.array.Audio194631_track_types,
                Audio194631_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio194631_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194631_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        // Returns TrackLoadCallback, the class that implements HtmlFetchTask.ResultCallback.
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        // Returns TrackInfoCallback, which implements TrackInfoListener despite its name.
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createBlankInfoRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    static final class TrackLoadCallback
        implements HtmlFetchTask.ResultCallback {
        final Audio194631 audio;
        final AudioItem item;

        TrackLoadCallback(Audio194631 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastInfo) {
            // Forwards the result with the item captured at construction.
            this.audio.showTrackInfo(this.item, shoutcastInfo);
        }

        @Override
        public final void onError(String error, int errorCode) {
            // The -3 and -1 labels share one block that stores the text in lastBadHtml; no break
            // is needed because it is the last case, and any other code matches no label and does
            // nothing.
            switch (errorCode) {
                case -3:
                case -1: {
                    this.audio.lastBadHtml = error;
                }
            }
        }
    }

    static final class TrackInfoCallback
        implements TrackInfoListener {
        final Audio194631 audio;
        final AudioItem item;

        TrackInfoCallback(Audio194631 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Removes dialog 3, clears pendingItem, writes all trackInfo fields, sets
         * showingTrackInfo, clears trackInfoTask and then calls showDialog(2) last.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.audio.removeDialog(3);
            this.audio.pendingItem = null;
            this.audio.trackInfoTitle = this.item.title;
            // A null trackInfo leaves artist, album and year as empty strings rather than null.
            if (trackInfo != null) {
                this.audio.trackInfoArtist = trackInfo.artist;
                this.audio.trackInfoAlbum = trackInfo.album;
                this.audio.trackInfoYear = trackInfo.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.trackInfoScrollY = 0;
            this.audio.showingTrackInfo = true;
            this.audio.trackInfoTask = null;
            this.audio.showDialog(2);
        }
    }

    static final class ShowTrackInfoRunnable
        implements Runnable {
        final Audio194631 audio;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio194631 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Ends in the same state as TrackInfoCallback given a null trackInfo: title and
         * description from the item, other text fields empty, scroll 0.
         */
        @Override
        public final void run() {
            this.audio.removeDialog(3);
            this.audio.pendingItem = null;
            // Unlike TrackInfoCallback, the task is cleared before the fields are filled in.
            this.audio.trackInfoTask = null;
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.trackInfoScrollY = 0;
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable
        implements Runnable {
        final Audio194631 audio;

        TrackInfoErrorRunnable(Audio194631 audio) {
            this.audio = audio;
        }

        /**
         * Only drops dialog 3 and shows a long toast; pendingItem, trackInfoTask and the trackInfo
         * fields keep their values.
         */
        @Override
        public final void run() {
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
