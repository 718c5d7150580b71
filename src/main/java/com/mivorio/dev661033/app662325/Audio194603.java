/*
 * Attaches one playlist's resources and manager class to AudioPlaylistActivity, and keeps the
 * current playlist in that manager through static get and set calls. The four factory overrides
 * each return a new helper that stores this activity and, apart from the error runnable, one item.
 * Fetch results pass through the callback to showTrackInfo, and two error codes save their text in
 * lastBadHtml. The listener and the defaults runnable set every trackInfo field before showing
 * dialog 2, and the error runnable removes dialog 3 and shows a long toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194603: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194603 extends AudioPlaylistActivity {

    public Audio194603() {
        // The title id, array ids and path all carry this class's number, and the manager class
        // given last must be the one the playlist overrides below call.
        super(R.string.Audio194603_activity_title, "Audio194603/playlist_662325_661033_194603",
                R.array.Audio194603_track_files, R.array.Audio194603_track_titles,
                R.array.Audio194603_track_descriptions, R.array.Audio194603_track_types,
                Audio194603_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // A static call, so the playlist is held by way of the manager class and not by this
        // activity instance.
        return Audio194603_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194603_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        // Each call builds its own callback for the given item, so results stay matched to the
        // item that asked for them.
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
     * Receives the result of the track info lookup for an item.
     */
    static final class TrackInfoCallback implements HtmlFetchTask.ResultCallback {
        /**
         * Final reference to the activity, set once in the constructor and kept while the callback
         * exists.
         */
        final Audio194603 owner;

        TrackInfoCallback(Audio194603 host, AudioItem item) {
            this.owner = host;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastInfo) {
            // The item comes from construction, and a null result is passed through unchanged.
            this.owner.showTrackInfo(this.item, shoutcastInfo);
        }

        /**
         * Assigned once in the constructor, and its place after the methods has no effect on when
         * it is set.
         */
        private final AudioItem item;

        @Override
        public final void onError(String html, int errorCode) {
            // Only -3 and -1 store the html. Any other code, such as -2, matches no case and
            // leaves lastBadHtml holding its earlier value.
            switch (errorCode) {
                case -3:
                case -1:
                    this.owner.lastBadHtml = html;
                    break;
            }
        }
    }

    /**
     * Receives track info for an item and shows it in the track info dialog.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {
        final Audio194603 owner;

        TrackInfoLoadedListener(Audio194603 host, AudioItem item) {
            this.owner = host;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before the fields change, and pendingItem is cleared whether or
            // not info is null.
            this.owner.removeDialog(3);

            owner.pendingItem = null;

            owner.trackInfoTitle = item.title;
            // Null info leaves artist, album and year as "" instead of values from an earlier
            // item.
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            // Zeroed so the dialog for this item starts at the top.
            owner.trackInfoScrollY = 0;

            // Set before dialog 2 is shown so the dialog is built in its track-info state.
            owner.showingTrackInfo = true;
            owner.trackInfoTask = null;
            // Activity.showDialog prepares the dialog within this call, so every field it reads
            // must already be set, as it is by this point.
            owner.showDialog(2/*DIALOG_TRACK_INFO*/);
        }

        private final AudioItem item;
    }

    static final class TrackInfoDefaultsRunnable implements Runnable {
        final Audio194603 owner;

        TrackInfoDefaultsRunnable(Audio194603 host, AudioItem item) {
            this.owner = host;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);

            owner.pendingItem = null;
            // Here the task is cleared before the fields are filled in, unlike the listener in
            // TrackInfoLoadedListener.
            owner.trackInfoTask = null;
            // Artist, album, year and shoutcast all become "" here, so only the item's title and
            // description are shown.
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2/*DIALOG_TRACK_INFO*/);
        }

        private final AudioItem item;
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio194603 owner;

        TrackInfoErrorRunnable(Audio194603 host) {
            this.owner = host;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed before the toast, so a failed lookup does not leave it open.
            this.owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
