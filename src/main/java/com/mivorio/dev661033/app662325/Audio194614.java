/*
 * Attaches this playlist screen to Audio194614_PlaylistManager and supplies the track-info helpers
 * used by AudioPlaylistActivity. Unlike the method names suggest, the manager is reached through
 * its static getCurrent and setCurrent methods. The helpers each keep this activity, and all
 * except the error runnable also keep one AudioItem called playingItem. Stream results go to
 * showTrackInfo; a TrackInfo result or the blank fallback fills the activity's track-info fields,
 * sets showingTrackInfo and swaps dialog 3 for dialog 2. On error, the error runnable closes
 * dialog 3 and shows a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194614: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194614 extends AudioPlaylistActivity {

    public Audio194614() {
        // Per-screen resources and the manager class go unchanged to the superclass constructor.
        super(R.string.Audio194614_activity_title, "Audio194614/playlist_662325_661033_194614",
                R.array.Audio194614_track_files, R.array.Audio194614_track_titles,
                R.array.Audio194614_track_descriptions, R.array.Audio194614_track_types,
                Audio194614_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The playlist is read through a static call on the manager class, not from a field of
        // this activity.
        return Audio194614_PlaylistManager.getCurrent();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // Writes through the same manager class, so the next getManagerPlaylist call returns the
        // playlist passed here.
        Audio194614_PlaylistManager.setCurrent(playlist);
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
     * Holds the item a fetch was started for, so its result can be shown against that item.
     */
    static final class TrackInfoCallback implements HtmlFetchTask.ResultCallback
    {
        final Audio194614 activity;
        final AudioItem playingItem;

        TrackInfoCallback(final Audio194614 activity, final AudioItem playingItem) {
            this.activity = activity;
            this.playingItem = playingItem;
        }

        @Override
        public final void onResult(final ShoutcastInfo shoutcastInfo) {
            // Forwards the item together with the fetched info; what is displayed is decided by
            // showTrackInfo.
            this.activity.showTrackInfo(this.playingItem, shoutcastInfo);
        }

        @Override
        public final void onError(final String url, final int code) {
            // Only status codes -3 and -1 keep the returned text as lastBadHtml; other codes are ignored.
            if (code != -3 && code != -1) {
                return;
            }
            this.activity.lastBadHtml = url;
        }
    }

    /**
     * Copies the fields of a TrackInfo into the activity, or blanks them when the TrackInfo is
     * null, then opens dialog 2.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener
    {
        final Audio194614 activity;
        final AudioItem playingItem;

        TrackInfoLoadedListener(final Audio194614 activity, final AudioItem playingItem) {
            this.activity = activity;
            this.playingItem = playingItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Removing dialog 3 before anything else, and calling showDialog(2) only at the end,
            // means dialog 2 is built from this item's values and not the previous ones.
            this.activity.removeDialog(3);
            this.activity.pendingItem = null;
            this.activity.trackInfoTitle = this.playingItem.title;
            // For null, artist, album and year are each set to an empty string rather than left
            // holding the last item's values.
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            }
            else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // Stream text is blanked and scrolling restarts at 0 for each shown item.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.playingItem.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.trackInfoTask = null;
            this.activity.showDialog(2);
        }
    }

    /**
     * Fallback that sets blank info fields while keeping the title and description; playingItem
     * must not be null.
     */
    static final class TrackInfoDefaultsRunnable implements Runnable
    {
        final Audio194614 activity;
        final AudioItem playingItem;

        TrackInfoDefaultsRunnable(final Audio194614 activity, final AudioItem playingItem) {
            this.activity = activity;
            this.playingItem = playingItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.pendingItem = null;
            // Unlike the listener path, the task is cleared before the fields are filled.
            this.activity.trackInfoTask = null;
            this.activity.trackInfoTitle = this.playingItem.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.playingItem.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Only dismisses dialog 3 and shows the message; no track-info state is reset and no dialog is
     * opened.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Audio194614 activity;

        TrackInfoErrorRunnable(final Audio194614 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // The duration argument 1 is Toast.LENGTH_LONG.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
