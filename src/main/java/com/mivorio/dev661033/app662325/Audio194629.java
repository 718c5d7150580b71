/*
 * Binds the shared playlist screen to one playlist: the constructor passes the title, asset path,
 * four resource arrays and manager class, and the playlist getter and setter call that manager's
 * static getSharedPlaylist and setSharedPlaylist. Each factory hook returns a new helper holding
 * this activity and, where given, the item. The fetch callback forwards parsed results or stores
 * lastBadHtml, the two info writers fill the trackInfo fields and end by showing dialog 2, and the
 * error runnable removes dialog 3 and shows a long toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194629: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194629 extends AudioPlaylistActivity {

    public Audio194629() {
        super(R.string.Audio194629_activity_title, "Audio194629/playlist_662325_661033_194629",
                R.array.Audio194629_track_files, R.array.Audio194629_track_titles,
                R.array.Audio194629_track_descriptions, R.array.Audio194629_track_types,
                Audio194629_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The playlist is read through a static manager method; this class holds no playlist field
        // itself.
        return Audio194629_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194629_PlaylistManager.setSharedPlaylist(playlist);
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

    // Handle shoutcast status info
    static final class TrackInfoCallback implements HtmlFetchTask.ResultCallback {
        final Audio194629 activity;
        final AudioItem item;

        TrackInfoCallback(Audio194629 audio, AudioItem item) {
            this.activity = audio;
            this.item = item;
        }

        @Override
        public final void onError(String result, int responseCode) {
            // Either code stores the text in lastBadHtml; any other code, such as -2, is ignored.
            if (responseCode == -3 || responseCode == -1) {
                activity.lastBadHtml = result;
            }
        }

        @Override
        public final void onResult(ShoutcastInfo sci) {
            // Forwards the result with the item fixed at construction.
            activity.showTrackInfo(item, sci);
        }
    }

    // Handle shoutcast track info
    static final class TrackInfoLoadedListener implements TrackInfoListener {
        final Audio194629 activity;
        final AudioItem item;

        TrackInfoLoadedListener(Audio194629 audio, AudioItem item) {
            this.activity = audio;
            this.item = item;
        }

        /**
         * Removes dialog 3 and clears pendingItem first, then writes every trackInfo field, and
         * calls showDialog(2) only after all state is set.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(3);

            activity.pendingItem = null;

            activity.trackInfoTitle = item.title;
            // Year is written before album here; the writes are independent, so the order has no
            // effect. A null trackInfo gives empty strings for all three.
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoYear = trackInfo.year;
                activity.trackInfoAlbum = trackInfo.album;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoYear = "";
                activity.trackInfoAlbum = "";
            }
            // Shoutcast text and scroll offset are reset on every call regardless of trackInfo.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;

            // showingTrackInfo is set before the task is cleared and before dialog 2 is shown.
            activity.showingTrackInfo = true;
            activity.trackInfoTask = null;

            activity.showDialog(2);
        }
    }

    static final class TrackInfoDefaultsRunnable implements Runnable {
        final Audio194629 activity;
        final AudioItem item;

        TrackInfoDefaultsRunnable(Audio194629 audio, AudioItem item) {
            this.activity = audio;
            this.item = item;
        }

        /**
         * Produces the values TrackInfoLoadedListener gives for a null trackInfo, with title and
         * description from the item.
         */
        @Override
        public final void run() {
            activity.removeDialog(3);

            activity.pendingItem = null;

            // Unlike TrackInfoLoadedListener, the task is cleared here before the fields and
            // showingTrackInfo are set.
            activity.trackInfoTask = null;

            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;

            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio194629 activity;

        TrackInfoErrorRunnable(Audio194629 audio) {
            this.activity = audio;
        }

        /**
         * Leaves pendingItem, trackInfoTask and all trackInfo fields as they were; it only drops
         * dialog 3 and shows the toast.
         */
        @Override
        public final void run() {
            activity.removeDialog(3);

            Toast.makeText(activity, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
