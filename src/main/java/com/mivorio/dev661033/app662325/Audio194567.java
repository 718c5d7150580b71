/*
 * Makes playlist 194567 a screen of AudioPlaylistActivity by passing its own resources and manager
 * class, and returns its own helpers for track details. The current playlist is read and written
 * through static methods on Audio194567_PlaylistManager. Each request for details gets newly built
 * helpers that hold this activity and usually one item. Stream results go to showTrackInfo, and
 * tag results and the no-lookup path set the track-info fields and open dialog 2. A failure only
 * removes dialog 3 and shows a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194567: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194567 extends AudioPlaylistActivity {

    public Audio194567() {
        // All these names and the asset path share the number 194567 with the class and its
        // manager.
        super(R.string.Audio194567_activity_title, "Audio194567/playlist_662325_661033_194567",
                R.array.Audio194567_track_files, R.array.Audio194567_track_titles,
                R.array.Audio194567_track_descriptions, R.array.Audio194567_track_types,
                Audio194567_PlaylistManager.class);
    }

    /**
     * These two methods pass straight through to static calls on the manager class, so this
     * activity keeps no playlist field of its own.
     */
    @Override
    Playlist getManagerPlaylist() {
        return Audio194567_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194567_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Builds a new helper for each call, bound to this activity and the given item.
     */
    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        return new AudioSelectionCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioInfoCallback(this, item);
    }

    @Override
    Runnable createBlankInfoRunnable(AudioItem item) {
        return new AudioRefreshTask(this, item);
    }

    /**
     * The error task needs no item, since it changes only dialog 3 and shows a toast.
     */
    @Override
    Runnable createInfoErrorRunnable() {
        return new AudioInfoErrorTask(this);
    }

    static final class AudioSelectionCallback implements HtmlFetchTask.ResultCallback {
        final Audio194567 owner;
        final AudioItem item;

        AudioSelectionCallback(final Audio194567 o, final AudioItem i) {
            this.owner = o;
            this.item = i;
        }

        @Override
        public final void onResult(final ShoutcastInfo info) {
            this.owner.showTrackInfo(this.item, info);
        }

        @Override
        public final void onError(final String msg, final int code) {
            // Only these two error codes keep their message.
            switch (code) {
                case -3:
                    this.owner.lastBadHtml = msg;
                    return;

                // Does the same as -3. A code matching neither case leaves the switch and the
                // method ends with lastBadHtml unchanged.
                case -1:
                    this.owner.lastBadHtml = msg;
                    return;
            }
        }
    }

    /**
     * Applies the tags read for one item to the activity and opens dialog 2.
     */
    static final class AudioInfoCallback implements TrackInfoListener {
        final Audio194567 owner;
        final AudioItem item;

        AudioInfoCallback(final Audio194567 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            this.owner.removeDialog(3);
            this.owner.pendingItem = null;
            this.owner.trackInfoTitle = this.item.title;
            // A null result still shows the dialog, with empty year, artist and album.
            if (info != null) {
                this.owner.trackInfoYear = info.year;
                this.owner.trackInfoArtist = info.artist;
                this.owner.trackInfoAlbum = info.album;
            } else {
                this.owner.trackInfoYear = "";
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
            }
            // Stream text and the scroll offset are reset on every call, so nothing from an
            // earlier item carries over.
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            // The task reference is dropped after the fields are filled and before dialog 2 is
            // opened.
            this.owner.trackInfoTask = null;
            this.owner.showDialog(2);
        }
    }

    static final class AudioRefreshTask implements Runnable {
        final Audio194567 owner;
        final AudioItem item;

        AudioRefreshTask(final Audio194567 o, final AudioItem i) {
            this.owner = o;
            this.item = i;
        }

        @Override
        public final void run() {
            // Shows the details dialog with only the item's title and description, clearing any earlier
            // track fields.
            this.owner.removeDialog(3);
            this.owner.pendingItem = null;
            this.owner.trackInfoTask = null;
            this.owner.trackInfoTitle = this.item.title;
            this.owner.trackInfoYear = "";
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast. pendingItem, trackInfoTask and the track-info fields
     * are left unchanged.
     */
    static final class AudioInfoErrorTask implements Runnable {
        final Audio194567 owner;

        AudioInfoErrorTask(final Audio194567 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
