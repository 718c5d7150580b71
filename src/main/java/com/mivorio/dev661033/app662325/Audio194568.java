/*
 * Binds playlist 194568 to AudioPlaylistActivity through its resources and its own playlist
 * manager, and provides the helpers the screen uses for track details. The current playlist is
 * fetched and stored through static calls on Audio194568_PlaylistManager. A new helper is built
 * for each request, holding this activity and, except for the error runnable, one AudioItem.
 * Stream info is forwarded to showTrackInfo. Tag results and the no-lookup path fill the
 * track-info fields and open dialog 2, and failures remove dialog 3 and show a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194568: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194568 extends AudioPlaylistActivity {

    public Audio194568() {
        // The asset path and all resource ids name 194568, the same number as the class and the
        // manager passed last.
        super(R.string.Audio194568_activity_title, "Audio194568/playlist_662325_661033_194568",
                R.array.Audio194568_track_files, R.array.Audio194568_track_titles,
                R.array.Audio194568_track_descriptions, R.array.Audio194568_track_types,
                Audio194568_PlaylistManager.class);
    }

    /**
     * Reads through a static call on the manager class rather than keeping a playlist field in
     * this activity.
     */
    @Override
    Playlist getManagerPlaylist() {
        return Audio194568_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194568_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call returns a new helper bound to this activity and item, so results land on the item
     * that was asked for.
     */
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

        final Audio194568 outer;
        final AudioItem item;

        TrackInfoCallback(Audio194568 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastInfo) {
            outer.showTrackInfo(item, shoutcastInfo);
        }

        @Override
        public final void onError(String html, int result) {
            // Only the results -3 and -1 keep the fetched text
            if (result != -3 && result != -1) {
                // Any other code returns without changing lastBadHtml or dialog 3. The two kept
                // codes overwrite whatever text was stored before.
                return;
            }
            outer.lastBadHtml = html;
        }
    }

    /**
     * Writes the tags read for one item into the activity's track-info fields and opens dialog 2.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {

        final Audio194568 outer;
        final AudioItem item;

        TrackInfoLoadedListener(Audio194568 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(3);
            outer.pendingItem = null;

            outer.trackInfoTitle = item.title;
            // A null result still shows the dialog, with artist, album and year emptied so that no
            // earlier item's tags remain.
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // The stream text is blanked and the scroll offset is reset to 0 whatever the tags
            // held.
            outer.trackInfoShoutcast = "";

            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            // The task is cleared after the fields are set, just before the dialog opens.
            outer.trackInfoTask = null;
            outer.showDialog(2);
        }
    }

    /**
     * Opens dialog 2 with no tag lookup. Title and description come from the item, and every other
     * field is set to an empty string.
     */
    static final class TrackInfoDefaultsRunnable implements Runnable {

        final Audio194568 outer;
        final AudioItem item;

        TrackInfoDefaultsRunnable(Audio194568 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.pendingItem = null;
            outer.trackInfoTask = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Only removes dialog 3 and shows a toast, leaving pendingItem and trackInfoTask as they are.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio194568 outer;

        TrackInfoErrorRunnable(Audio194568 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // The literal 1 is the value of Toast.LENGTH_LONG, the constant the other screens pass
            // here.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
