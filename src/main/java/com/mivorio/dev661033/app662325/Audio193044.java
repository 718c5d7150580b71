/*
 * Ties one playlist screen to its own title, asset path, track arrays and playlist manager, and
 * builds the helpers that the inherited AudioPlaylistActivity code calls when track details are
 * requested. The current playlist is read and written through static calls on
 * Audio193044_PlaylistManager, not through a field of this activity. Each factory returns a new
 * helper that holds this activity and, where one is given, an AudioItem. The stream callback
 * forwards to showTrackInfo. The tag listener and the blank-info runnable fill the track-info
 * fields and open dialog 2, and the error runnable only removes dialog 3 and shows a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 193044: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio193044 extends AudioPlaylistActivity {

    public Audio193044() {
        // The asset path and every resource name carry 193044, the same number as the class and
        // its manager, and all of them go unchanged to the superclass constructor.
        super(R.string.Audio193044_activity_title, "Audio193044/playlist_662325_661033_193044",
                R.array.Audio193044_track_files, R.array.Audio193044_track_titles,
                R.array.Audio193044_track_descriptions, R.array.Audio193044_track_types,
                Audio193044_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio193044_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio193044_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call makes a fresh callback bound to this activity and the given item, so a result is
     * paired with the item it was requested for.
     */
    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        return new Audio193044ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio193044InfoLoadedListener(this, item);
    }

    @Override
    Runnable createBlankInfoRunnable(AudioItem item) {
        return new Audio193044ShowInfoRunnable(this, item);
    }

    /**
     * Takes no item, because the runnable it returns only touches dialog 3 and a toast.
     */
    @Override
    Runnable createInfoErrorRunnable() {
        return new Audio193044FailedInfoRunnable(this);
    }

    /**
     * Routes stream status results for one audio item back to its Audio193044 screen.
     */
    static final class Audio193044ResultCallback implements HtmlFetchTask.ResultCallback {
        final Audio193044 owner;
        final AudioItem item;

        Audio193044ResultCallback(Audio193044 owner, AudioItem item) {
            this.owner = owner;
            this.item  = item;
        }

        @Override
        public final void onResult(ShoutcastInfo result) {
            this.owner.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String bad_html, int error_code) {
            // Codes -3 and -1 store the text in lastBadHtml, and a later error of either kind
            // replaces the earlier text. Any other code leaves the switch with nothing changed,
            // dialog 3 included.
            switch(error_code) {
                case -3:
                case -1:
                    this.owner.lastBadHtml = bad_html;
                    break;

            }
        }
    }

    /**
     * Turns the tags read for one item into the track-info fields and opens dialog 2.
     */
    static final class Audio193044InfoLoadedListener implements TrackInfoListener {
        final Audio193044 owner;
        final AudioItem item;

        Audio193044InfoLoadedListener(Audio193044 owner, AudioItem item) {
            this.owner = owner;
            this.item  = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is the loading dialog, dialog 2 shows the track info.
            this.owner.removeDialog(3);
            this.owner.pendingItem = null;
            this.owner.trackInfoTitle = this.item.title;
            // A null result still opens the dialog. Artist, album and year become empty strings,
            // so no values from an earlier item stay in those fields.
            if(info != null) {
                this.owner.trackInfoArtist = info.artist;
                this.owner.trackInfoAlbum = info.album;
                this.owner.trackInfoYear = info.year;
            } else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }
            // The stream field and the scroll offset are reset here, whatever the previous item
            // left in them.
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.trackInfoTask = null;
            this.owner.showDialog(2);
        }
    }

    /**
     * Opens dialog 2 for an item with no tag lookup, filling it from the item's title and
     * description alone.
     */
    static final class Audio193044ShowInfoRunnable implements Runnable {
        final Audio193044 owner;
        final AudioItem item;

        Audio193044ShowInfoRunnable(Audio193044 owner, AudioItem item) {
            this.owner = owner;
            this.item  = item;
        }

        @Override
        public final void run() {
            // Dialog 3 is the loading dialog, dialog 2 shows the track info.
            this.owner.removeDialog(3);
            this.owner.pendingItem = null;
            // Here the task is cleared before the fields are set, the reverse of the order used by
            // the info-loaded listener.
            this.owner.trackInfoTask = null;
            this.owner.trackInfoTitle = this.item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }

    /**
     * Unlike the other helpers, it leaves pendingItem, trackInfoTask and the track-info fields as
     * they are.
     */
    static final class Audio193044FailedInfoRunnable implements Runnable {
        final Audio193044 owner;

        Audio193044FailedInfoRunnable(Audio193044 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Dialog 3 is the loading dialog.
            this.owner.removeDialog(3);
            // The toast uses this activity as its context and the same unable_to_get_track_info
            // string as the other screens here.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
