/*
 * Binds one playlist screen to AudioPlaylistActivity. The constructor supplies the title, a path,
 * four array ids and a manager class, and the two playlist overrides pass straight through to that
 * manager's static getter and setter. Each factory override returns a fresh helper holding this
 * activity, plus the item where one is given. The callback forwards fetch results to showTrackInfo
 * and keeps error text for two codes. The listener and the defaults runnable fill the shared
 * trackInfo fields and show dialog 2, and the error runnable removes dialog 3 and shows a long
 * toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194585: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194585 extends AudioPlaylistActivity {

    public Audio194585() {
        // The title id, the array ids and the path string all carry this class's number, and they
        // must stay in step with the manager class passed last.
        super(R.string.Audio194585_activity_title, "Audio194585/playlist_662325_661033_194585",
                R.array.Audio194585_track_files, R.array.Audio194585_track_titles,
                R.array.Audio194585_track_descriptions, R.array.Audio194585_track_types,
                Audio194585_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio194585_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // Writes to the same manager class the getter reads, so both directions of the playlist go
        // through one manager.
        Audio194585_PlaylistManager.setCurrentPlaylist(playlist);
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

    static final class TrackInfoCallback implements HtmlFetchTask.ResultCallback {
        /**
         * Package-private final references, so the activity stays reachable for as long as this
         * callback is held.
         */
        final Audio194585 activity;
        final AudioItem item;

        TrackInfoCallback(Audio194585 audio194585, AudioItem audioItem) {
            this.activity = audio194585;
            this.item = audioItem;
        }

        @Override
        public final void onError(String error, int code) {
            // -1 and -3 share the one assignment. Any other code matches no case, so code -2, for
            // example, leaves lastBadHtml as it was.
            switch (code) {
                case -1:
                case -3:
                    this.activity.lastBadHtml = error;
            }
        }

        @Override
        public final void onResult(ShoutcastInfo info) {
            // Forwards the result, unchecked for null, with the item fixed at construction.
            this.activity.showTrackInfo(this.item, info);
        }
    }

    static final class TrackInfoLoadedListener implements TrackInfoListener {
        final Audio194585 activity;
        final AudioItem item;

        TrackInfoLoadedListener(Audio194585 audio194585, AudioItem audioItem) {
            this.activity = audio194585;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 goes first. pendingItem is set to null as soon as this listener runs,
            // whether or not trackInfo is null.
            this.activity.removeDialog(3);
            this.activity.pendingItem = null;
            this.activity.trackInfoTitle = this.item.title;
            // With null info, artist, album and year become "" so that none of them keeps a value
            // from an earlier item.
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // Always emptied on this path, whatever the info holds.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // The scroll is reset before showingTrackInfo is set and the dialog is shown.
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.trackInfoTask = null;
            // Activity.showDialog prepares the dialog within this call, so a field set after this
            // line would come too late for this showing.
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoDefaultsRunnable implements Runnable {
        final Audio194585 activity;
        final AudioItem item;

        TrackInfoDefaultsRunnable(Audio194585 audio194585, AudioItem audioItem) {
            this.activity = audio194585;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Same steps as the track-info callback with no info, except the task is cleared earlier
            // and all detail fields are cleared.
            this.activity.removeDialog(3);
            this.activity.pendingItem = null;
            this.activity.trackInfoTask = null;
            // Title and description still come from the item, so the dialog gets them even with no
            // looked-up details.
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio194585 activity;

        TrackInfoErrorRunnable(Audio194585 audio194585) {
            this.activity = audio194585;
        }

        @Override
        public final void run() {
            // Removed before the toast so that dialog 3 does not stay up after the lookup fails.
            this.activity.removeDialog(3);
            // The literal 1 equals Toast.LENGTH_LONG, the longer of the two standard toast
            // durations.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
