/*
 * Ties the shared playlist screen to one playlist: its title, track arrays and path string, and
 * Audio194640_PlaylistManager, which holds the playlist through static getCurrentPlaylist and
 * setCurrentPlaylist calls. The four factory overrides each return a new helper bound to this
 * activity as audio. PlaylistResultCallback forwards stream results to showTrackInfo or keeps
 * failed text. TrackInfoCallback and TrackInfoRunnable fill the trackInfo fields, clear
 * pendingItem and trackInfoTask, and open dialog 2. TrackInfoErrorRunnable removes dialog 3 and
 * shows a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194640: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194640 extends AudioPlaylistActivity {

    /**
     * Fixed arguments: launching this class always shows this playlist. The manager class must be
     * the one the two playlist overrides call.
     */
    public Audio194640() {
        super(R.string.Audio194640_activity_title, "Audio194640/playlist_662325_661033_194640",
                R.array.Audio194640_track_files, R.array.Audio194640_track_titles,
                R.array.Audio194640_track_descriptions, R.array.Audio194640_track_types,
                Audio194640_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The playlist is read by a static call on the manager, not from a field of this activity.
        return Audio194640_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194640_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        return new PlaylistResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createBlankInfoRunnable(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    /**
     * Made per request with its track, so the result is shown for the item it was requested for.
     */
    static final class PlaylistResultCallback implements HtmlFetchTask.ResultCallback {
        final Audio194640 audio;
        final AudioItem item;

        PlaylistResultCallback(Audio194640 activity, AudioItem track) {
            this.audio = activity;
            this.item = track;
        }

        @Override
        public final void onResult(ShoutcastInfo result) {
            this.audio.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String html, int status) {
            // -3 falls through to -1 and both store the text; with no default, other statuses
            // change nothing.
            switch (status) {
                case -3:
                case -1:
                    this.audio.lastBadHtml = html;
                    break;
            }
        }
    }

    /**
     * Copies the received metadata into the activity's trackInfo fields and opens dialog 2.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audio194640 audio;
        final AudioItem item;
        TrackInfoCallback(Audio194640 activity, AudioItem track) {
            this.audio = activity;
            this.item = track;
        }
        @Override
        public final void onTrackInfo(TrackInfo metaInfo) {
            // 3: track info progress dialog, 2: track info dialog
            this.audio.removeDialog(3);
            this.audio.pendingItem = null;
            this.audio.trackInfoTitle = this.item.title;
            // If metaInfo is null, artist, album and year become empty strings and title and
            // description still come from the item.
            if (metaInfo != null) {
                this.audio.trackInfoArtist = metaInfo.artist;
                this.audio.trackInfoAlbum = metaInfo.album;
                this.audio.trackInfoYear = metaInfo.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            // Blanked on this path, so shoutcast text from an earlier display does not appear with
            // this track.
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.trackInfoScrollY = 0;
            this.audio.showingTrackInfo = true;
            this.audio.trackInfoTask = null;
            // Shown only after every field, showingTrackInfo and trackInfoTask are set, so
            // anything the dialog reads during this call describes this item.
            this.audio.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only title and description, the same state as TrackInfoCallback given
     * null metadata.
     */
    static final class TrackInfoRunnable implements Runnable {
        final Audio194640 audio;
        final AudioItem item;
        TrackInfoRunnable(Audio194640 activity, AudioItem track) {
            this.audio = activity;
            this.item = track;
        }
        @Override
        public final void run() {
            // 3: track info progress dialog, 2: track info dialog
            this.audio.removeDialog(3);
            this.audio.pendingItem = null;
            // Cleared before the fields are filled, and still null by the time showDialog runs.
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

    /**
     * Only closes dialog 3 and reports the failure; pendingItem, trackInfoTask and the trackInfo
     * fields are left as they were.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio194640 audio;
        TrackInfoErrorRunnable(Audio194640 activity) {
            this.audio = activity;
        }
        @Override
        public final void run() {
            // 3: track info progress dialog
            this.audio.removeDialog(3);
            // The long toast uses the shared unable_to_get_track_info string, not a string
            // specific to this playlist.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
