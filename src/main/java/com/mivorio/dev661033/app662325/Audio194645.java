/*
 * Connects the shared playlist screen in AudioPlaylistActivity to playlist 194645. The constructor
 * gives the superclass this playlist's title, path, resource arrays and manager class. Two
 * overrides read and write the playlist through static calls on Audio194645_PlaylistManager. Each
 * of the four factory overrides returns a helper that holds this activity and writes its fields
 * directly: the track-info fields, pendingItem, trackInfoTask and lastBadHtml. The helpers and the
 * activity therefore share that state, and the helpers need no accessors.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194645: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194645 extends AudioPlaylistActivity {

    /**
     * The four arrays and the manager class are passed as class literals and resource ids, not as
     * loaded objects, so the superclass decides when to read them.
     */
    public Audio194645() {
        super(R.string.Audio194645_activity_title, "Audio194645/playlist_662325_661033_194645",
                R.array.Audio194645_track_files, R.array.Audio194645_track_titles,
                R.array.Audio194645_track_descriptions, R.array.Audio194645_track_types,
                Audio194645_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // A static call, so the playlist lives on the manager class and not on this activity
        // instance.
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
     * Holds the activity and the item it was made for, so a later result is shown for that item.
     */
    static final class TrackInfoCallback implements HtmlFetchTask.ResultCallback {

        final Audio194645 activity;
        final AudioItem item;

        TrackInfoCallback(final Audio194645 audio194645, final AudioItem item) {
            this.activity = audio194645;
            this.item = item;
        }

        @Override
        public final void onError(final String lastBadHtml, final int n) {
            // Only -3 and -1 keep the returned text. Any other code is dropped and leaves the
            // earlier lastBadHtml in place.
            if (n == -3 || n == -1) {
                this.activity.lastBadHtml = lastBadHtml;
            }
        }

        @Override
        public final void onResult(final ShoutcastInfo shoutcastInfo) {
            // Shows the item's track info from the Shoutcast data as it arrives.
            activity.showTrackInfo(item, shoutcastInfo);
        }
    }

    /**
     * Fills the activity's track-info fields from the item and an optional TrackInfo, then shows
     * dialog 2.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {

        final Audio194645 activity;
        final AudioItem item;

        TrackInfoLoadedListener(final Audio194645 audio194645, final AudioItem item) {
            this.activity = audio194645;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            activity.removeDialog(3);
            activity.pendingItem = null;
            activity.trackInfoTitle = item.title;
            // A null trackInfo gives empty strings rather than nulls for artist, album and year.
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // The description comes from the item, never from the TrackInfo.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // Fields are assigned first so the dialog shows this item's values.
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            // trackInfoTask is cleared only after the fields are set, while
            // TrackInfoDefaultsRunnable clears it before them.
            activity.trackInfoTask = null;
            activity.showDialog(2);
        }
    }

    /**
     * Gives the same result as TrackInfoLoadedListener with a null TrackInfo: only title and
     * description are filled in.
     */
    static final class TrackInfoDefaultsRunnable implements Runnable {

        final Audio194645 activity;
        final AudioItem item;

        TrackInfoDefaultsRunnable(final Audio194645 audio194645, final AudioItem item) {
            this.activity = audio194645;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.pendingItem = null;
            activity.trackInfoTask = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Unlike the other helpers, it leaves pendingItem, trackInfoTask and every track-info field
     * unchanged.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio194645 activity;

        TrackInfoErrorRunnable(final Audio194645 audio194645) {
            this.activity = audio194645;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            // The duration 1 is the value of Toast.LENGTH_LONG.
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1)
                    .show();
        }
    }
}
