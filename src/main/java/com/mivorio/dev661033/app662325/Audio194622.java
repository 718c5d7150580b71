/*
 * Binds the shared playlist screen to one playlist through the constructor's title, asset path,
 * four resource arrays and manager class, with the playlist getter and setter calling that
 * manager's static current-playlist methods. The four factory hooks each build a new helper around
 * this activity: ItemResultListener for fetched stream results, InfoLoadedCallback for loaded
 * track info, ShowItemTask to fill the info fields from the item alone, and TrackInfoErrorTask for
 * failure. All but ItemResultListener remove dialog 3 first and then either show dialog 2 or a
 * toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194622: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194622 extends AudioPlaylistActivity {

    public Audio194622() {
        super(R.string.Audio194622_activity_title, "Audio194622/playlist_662325_661033_194622",
                R.array.Audio194622_track_files, R.array.Audio194622_track_titles,
                R.array.Audio194622_track_descriptions, R.array.Audio194622_track_types,
                Audio194622_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio194622_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194622_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        return new ItemResultListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new InfoLoadedCallback(this, item);
    }

    @Override
    Runnable createBlankInfoRunnable(AudioItem item) {
        return new ShowItemTask(this, item);
    }

    @Override
    Runnable createInfoErrorRunnable() {
        return new TrackInfoErrorTask(this);
    }

    static final class ItemResultListener implements HtmlFetchTask.ResultCallback {
        final Audio194622 activity;
        final AudioItem item;

        ItemResultListener(final Audio194622 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo result) {
            // Passes the result on with the item this listener was built for.
            activity.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String html, int error) {
            // -3 and -1 share one branch that stores the text in lastBadHtml; -2, 0 and any other
            // code reach a bare break and change nothing.
            switch (error) {
                case -3:
                case -1:
                    activity.lastBadHtml = html;
                    break;
                case -2:
                case 0:
                default:
                    break;
            }
        }
    }

    static final class InfoLoadedCallback implements TrackInfoListener {
        final Audio194622 activity;
        final AudioItem item;

        InfoLoadedCallback(final Audio194622 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Every trackInfo field is written and showingTrackInfo set before showDialog(2), which is
         * the last call; trackInfoTask is cleared just before it.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(3);
            activity.pendingItem = null;
            activity.trackInfoTitle = item.title;
            // With a null trackInfo the artist, album and year fields become empty strings instead
            // of null.
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Shoutcast text is always blanked here, as is the scroll offset a few lines down.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.trackInfoTask = null;
            activity.showDialog(2);
        }
    }

    static final class ShowItemTask implements Runnable {
        final Audio194622 activity;
        final AudioItem item;

        ShowItemTask(final Audio194622 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Gives the same values as InfoLoadedCallback with a null trackInfo: item title and
         * description, empty artist, album, year and shoutcast, scroll 0.
         */
        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.pendingItem = null;
            // The task is cleared before the fields are filled, unlike InfoLoadedCallback, which
            // fills them first.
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

    static final class TrackInfoErrorTask implements Runnable {
        final Audio194622 activity;

        TrackInfoErrorTask(final Audio194622 activity) {
            this.activity = activity;
        }

        /**
         * Leaves pendingItem, trackInfoTask and the trackInfo fields untouched; only dialog 3 goes
         * and a long toast appears.
         */
        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
