/*
 * Ties one playlist screen to the AudioPlaylistActivity base by passing it resource ids, a path
 * string and a manager class, and by sending playlist reads and writes to that manager's static
 * methods. The four factory overrides each build a new helper that holds this activity and, where
 * one is given, one item. Those helpers write back into the activity's fields. A fetch result goes
 * to showTrackInfo, some fetch errors keep their text in lastBadHtml, a lookup result or a blank
 * fallback fills the trackInfo fields before dialog 2 is shown, and a failure closes dialog 3 and
 * shows a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194571: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194571 extends AudioPlaylistActivity {

    /**
     * Every id and the path string carry this class's number, and the manager class passed last
     * must be the same one that getManagerPlaylist and setManagerPlaylist use below.
     */
    public Audio194571() {
        super(R.string.Audio194571_activity_title, "Audio194571/playlist_662325_661033_194571",
                R.array.Audio194571_track_files, R.array.Audio194571_track_titles,
                R.array.Audio194571_track_descriptions, R.array.Audio194571_track_types,
                Audio194571_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // A static call on the manager class, so the playlist is reached through that class and
        // not through this activity instance.
        return Audio194571_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194571_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        // A new callback is built on each call and bound to this activity and the given item, so
        // each fetch reports back for its own item.
        return new TrackInfoResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoDialogListener(this, item);
    }

    @Override
    Runnable createBlankInfoRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    /** Callback for shoutcast track info results */
    static final class TrackInfoResultCallback implements HtmlFetchTask.ResultCallback {
        private final Audio194571 owner;
        private final AudioItem item;

        TrackInfoResultCallback(final Audio194571 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(final ShoutcastInfo result) {
            // The result is passed on without a null check, together with the item this callback
            // was built for.
            owner.showTrackInfo(item, result);
        }

        /**
         * Any other code, such as -2 or 0, returns with no change, so lastBadHtml keeps the text
         * of an earlier stored error. A new -3 or -1 overwrites it.
         */
        @Override
        public final void onError(final String result, final int loader) {
            // the text is kept only for codes -3 and -1
            if (loader == -3 ||
                loader == -1) {
                owner.lastBadHtml = result;
            }
        }
    }

    /** Called when track info for an item is received */
    static final class TrackInfoDialogListener implements TrackInfoListener {
        private final AudioItem item;
        private final Audio194571 owner;

        TrackInfoDialogListener(final Audio194571 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown. removeDialog also drops the state
            // Activity keeps for that dialog, so a later showDialog(3) builds it anew.
            owner.removeDialog(3);
            owner.pendingItem = null;
            owner.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year set to empty
            // strings. Title and description come from the item either way.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Zeroed so that a new item does not open at the scroll offset left by an earlier one.
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.trackInfoTask = null;
            // Every field is assigned first because Activity.showDialog creates or prepares the
            // dialog within this call, and whatever it reads must already hold this item's values.
            owner.showDialog(2);
        }
    }

    /** Runnable that shows the track info dialog without fetched details */
    static final class ShowTrackInfoRunnable implements Runnable {
        private final Audio194571 owner;
        private final AudioItem item;

        ShowTrackInfoRunnable(final Audio194571 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // Gives the same field values as the listener with a null result. The only difference
            // is that trackInfoTask is cleared earlier, before the fields are filled.
            owner.removeDialog(3);
            owner.pendingItem = null;
            owner.trackInfoTask = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    };

    /** Runnable for sending error message to UI from background thread */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio194571 owner;

        TrackInfoErrorRunnable(final Audio194571 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed first so that it is not left open under the message.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    };
}
