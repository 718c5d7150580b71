/*
 * Configures the shared playlist activity for one playlist: its title, track arrays, path string,
 * and Audio194638_PlaylistManager. The playlist is held through static getCurrentPlaylist and
 * setCurrentPlaylist calls on that manager. Four factory overrides give the base class new helpers
 * bound to this activity. ShoutcastCallback forwards fetch results. TrackInfoCallback and
 * ShowTrackInfoTask fill the trackInfo fields and open dialog 2, and TrackInfoErrorTask closes
 * dialog 3 with a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194638: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194638 extends AudioPlaylistActivity {

    /**
     * Every argument is a constant, so the playlist shown depends only on the class that is
     * launched.
     */
    public Audio194638() {
        super(R.string.Audio194638_activity_title, "Audio194638/playlist_662325_661033_194638",
                R.array.Audio194638_track_files, R.array.Audio194638_track_titles,
                R.array.Audio194638_track_descriptions, R.array.Audio194638_track_types,
                Audio194638_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // A static call, so the playlist comes from the manager class and not from any field of
        // this instance.
        return Audio194638_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194638_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        return new ShoutcastCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createBlankInfoRunnable(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createInfoErrorRunnable() {
        return new TrackInfoErrorTask(this);
    }

    /**
     * Built per request with the item it concerns; the result goes to showTrackInfo with that
     * item.
     */
    static final class ShoutcastCallback implements HtmlFetchTask.ResultCallback {
        final Audio194638 activity;
        final AudioItem item;

        ShoutcastCallback(Audio194638 activity_194638, AudioItem item) {
            activity = activity_194638;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String htmlBad, int rc) {
            // Any code other than -3 or -1 returns early, so lastBadHtml keeps its previous value.
            if(rc != -3 && rc != -1) {
                return;
            }
            activity.lastBadHtml = htmlBad;
        }
    }

    /**
     * Fills dialog 2's fields from the received metadata and then opens it; pendingItem and
     * trackInfoTask end up null.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audio194638 activity;
        final AudioItem item;

        TrackInfoCallback(Audio194638 activity_194638, AudioItem item) {
            activity = activity_194638;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            activity.removeDialog(3);
            activity.pendingItem = null;
            activity.trackInfoTitle = item.title;
            // When info is null, the three metadata fields become empty strings rather than null,
            // and title and description still come from the item.
            if(info != null) {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Always blanked on this path, so shoutcast text from an earlier display is not shown
            // with this track.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.trackInfoTask = null;
            // Called only after all fields and showingTrackInfo are assigned, so anything the
            // dialog reads during this call describes this item.
            activity.showDialog(2);
        }
    }

    /**
     * Opens dialog 2 with only title and description filled, giving the same state as
     * TrackInfoCallback with a null argument.
     */
    static final class ShowTrackInfoTask implements Runnable {
        final Audio194638 activity;
        final AudioItem item;

        ShowTrackInfoTask(Audio194638 activity_194638, AudioItem item) {
            activity = activity_194638;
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
     * Closes dialog 3 and shows a long toast; pendingItem, trackInfoTask and the trackInfo fields
     * are not touched.
     */
    static final class TrackInfoErrorTask implements Runnable {
        final Audio194638 activity;

        TrackInfoErrorTask(Audio194638 activity_194638) {
            activity = activity_194638;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
