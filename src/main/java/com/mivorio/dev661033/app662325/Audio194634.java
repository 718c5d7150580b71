/*
 * Ties the shared playlist screen to one fixed set of string and array resources and one playlist
 * manager, and gives the base class the four track-info callbacks it asks for. getManagerPlaylist
 * and setManagerPlaylist pass the playlist through static calls on Audio194634_PlaylistManager
 * rather than through a field of the activity. Each callback holds this activity, and three of
 * them also hold the chosen item. They write into the activity's trackInfo fields, pendingItem,
 * trackInfoTask and showingTrackInfo before dialog 2 is shown; on failure they remove dialog 3 and
 * show a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194634: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194634 extends AudioPlaylistActivity {

    /**
     * The manager class passed here is the same one getManagerPlaylist and setManagerPlaylist
     * call, so both sides use one playlist store.
     */
    public Audio194634() {
        super(R.string.Audio194634_activity_title, "Audio194634/playlist_662325_661033_194634",
                R.array.Audio194634_track_files, R.array.Audio194634_track_titles,
                R.array.Audio194634_track_descriptions, R.array.Audio194634_track_types,
                Audio194634_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio194634_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194634_PlaylistManager.setCurrentPlaylist(playlist);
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
     * Hands a fetched ShoutcastInfo to showTrackInfo together with the item captured at creation;
     * an error only records the returned text.
     */
    static final class TrackInfoCallback implements HtmlFetchTask.ResultCallback {
        final Audio194634 activity;
        final AudioItem item;

        TrackInfoCallback(Audio194634 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo info) {
            this.activity.showTrackInfo(this.item, info);
        }

        @Override
        public final void onError(String html, int error_code) {
            // Only codes -1 and -3 store the text; any other code leaves lastBadHtml as it was.
            if (error_code == -1 || error_code == -3)
                this.activity.lastBadHtml = html;
        }
    }

    static final class TrackInfoLoadedListener implements TrackInfoListener {
        final Audio194634 activity;
        final AudioItem item;

        TrackInfoLoadedListener(Audio194634 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * A null TrackInfo still opens dialog 2, with artist, album and year set to empty strings.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {

            this.activity.removeDialog(3);
            this.activity.pendingItem = null;
            Audio194634 activity = this.activity;
            activity.trackInfoTitle = item.title;
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Blanked on this path so that no shoutcast text from an earlier display appears next
            // to this track.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;

            activity.showingTrackInfo = true;
            activity.trackInfoTask = null;
            // Comes after every trackInfo field and showingTrackInfo are set, so anything the
            // dialog reads from them during this call belongs to this item.
            activity.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description, the same outcome as the listener
     * given a null TrackInfo.
     */
    static final class TrackInfoDefaultsRunnable implements Runnable {
        final Audio194634 activity;
        final AudioItem item;

        TrackInfoDefaultsRunnable(Audio194634 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.pendingItem = null;
            this.activity.trackInfoTask = null;
            Audio194634 activity = this.activity;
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
     * Removes dialog 3 and shows a toast, but leaves pendingItem, trackInfoTask and the trackInfo
     * fields untouched.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio194634 activity;

        TrackInfoErrorRunnable(Audio194634 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // The duration argument 1 is the value of Toast.LENGTH_LONG.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
