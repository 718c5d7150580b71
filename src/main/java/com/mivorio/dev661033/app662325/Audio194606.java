/*
 * Binds this playlist screen to Audio194606_PlaylistManager and provides the four helpers its
 * superclass asks for when track info is requested. getManagerPlaylist and setManagerPlaylist pass
 * the current playlist to and from static methods of that manager. Each helper keeps a reference
 * to this activity and writes its package-visible fields: stream results go to showTrackInfo,
 * track-info results and the blank fallback fill the info fields and open dialog 2, and the error
 * helper closes dialog 3 and shows a toast. Apart from the error helper, every helper also holds
 * the AudioItem it was created for.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194606: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194606 extends AudioPlaylistActivity {

    public Audio194606() {
        // The six arguments are fixed resources and the manager class for this screen, handed
        // unchanged to AudioPlaylistActivity.
        super(R.string.Audio194606_activity_title, "Audio194606/playlist_662325_661033_194606",
                R.array.Audio194606_track_files, R.array.Audio194606_track_titles,
                R.array.Audio194606_track_descriptions, R.array.Audio194606_track_types,
                Audio194606_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Reads through a static call, so the value does not depend on which instance of this
        // activity asks.
        return Audio194606_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194606_PlaylistManager.setCurrentPlaylist(playlist);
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
     * One instance serves one fetch for one item; its owner and item are final and set once.
     */
    static final class TrackInfoCallback
        implements HtmlFetchTask.ResultCallback {

        final Audio194606 owner;
        final AudioItem item;

        TrackInfoCallback(Audio194606 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo info) {
            owner.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String url, int statusCode) {
            // Case -3 falls through into -1, so both codes store the text, and every other code
            // leaves lastBadHtml unchanged.
            switch (statusCode) {
                case -3: // fall through
                case -1:
                    owner.lastBadHtml = url;
                    break;
                default:
                    break;
            }
        }
    }

    static final class TrackInfoLoadedListener
        implements TrackInfoListener {

        final Audio194606 owner;
        final AudioItem item;

        TrackInfoLoadedListener(Audio194606 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is dismissed before any field changes, and dialog 2 is shown only once the
            // fields are set.
            owner.removeDialog(3);
            owner.pendingItem = null;
            owner.trackInfoTitle = item.title;
            // A null result still opens the dialog, with blank artist, album and year fields.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // Stream text is cleared and the scroll offset is reset to 0, so the dialog starts at
            // the top for this item.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            // The finished task is dropped only after the fields are filled.
            owner.trackInfoTask = null;
            owner.showDialog(2);
        }
    }

    /**
     * Opens dialog 2 with blank artist, album, year and stream fields, keeping just the item's
     * title and description.
     */
    static final class TrackInfoDefaultsRunnable
        implements Runnable {

        final Audio194606 owner;
        final AudioItem item;

        TrackInfoDefaultsRunnable(Audio194606 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.pendingItem = null;
            // Here the task is cleared before the fields are set, not after them.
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
    }

    /**
     * Only reports failure: pendingItem, trackInfoTask and the info fields are left untouched.
     */
    static final class TrackInfoErrorRunnable
        implements Runnable {

        final Audio194606 owner;

        TrackInfoErrorRunnable(Audio194606 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            // The 1 is the value of Toast.LENGTH_LONG, so the message stays on screen for the long
            // duration.
            Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
