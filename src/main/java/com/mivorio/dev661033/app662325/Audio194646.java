/*
 * Connects AudioPlaylistActivity to playlist 194646 through the manager class
 * Audio194646_PlaylistManager and four helper classes. The playlist is read and written through
 * static calls on that manager. ShoutcastCallback passes fetched Shoutcast data to showTrackInfo
 * and keeps some error text. TrackInfoDialogListener and ShowTrackInfoRunnable fill the activity's
 * track-info fields and then open dialog 2. TrackInfoErrorRunnable closes dialog 3 and shows a
 * toast. Every helper holds this activity and writes its fields directly.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194646: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194646 extends AudioPlaylistActivity {

    public Audio194646() {
        // The path string and the resource ids are all specific to playlist 194646; the manager
        // class is passed so the superclass can refer to it.
        super(R.string.Audio194646_activity_title, "Audio194646/playlist_662325_661033_194646",
                R.array.Audio194646_track_files, R.array.Audio194646_track_titles,
                R.array.Audio194646_track_descriptions, R.array.Audio194646_track_types,
                Audio194646_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // A static call, so any instance of this screen sees the same manager-held playlist.
        return Audio194646_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194646_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        return new ShoutcastCallback(this, item);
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

    /**
     * The item is captured at creation, so onResult reports on that item even if another one is
     * chosen later.
     */
    static final class ShoutcastCallback implements HtmlFetchTask.ResultCallback {
        final Audio194646 activity;
        final AudioItem item;

        ShoutcastCallback(Audio194646 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String html, int error) {
            // Case -3 falls through to -1, so both codes store the html. The switch has no
            // default, so every other code is ignored.
            switch (error) {
                case -3 :
                case -1 :
                    activity.lastBadHtml = html;
                    break;
            }
        }
    }

    /**
     * Artist, album and year come from TrackInfo when it is present. Title and description always
     * come from the item.
     */
    static final class TrackInfoDialogListener implements TrackInfoListener {
        final Audio194646 activity;
        final AudioItem item;

        TrackInfoDialogListener(Audio194646 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            activity.removeDialog(3);
            activity.pendingItem = null;
            activity.trackInfoTitle = item.title;
            // A null info gives empty strings for artist, album and year, never null.
            if (info != null) {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // trackInfoShoutcast is cleared because this path has no ShoutcastInfo.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            // Cleared after the fields are set; ShowTrackInfoRunnable clears it before them.
            activity.trackInfoTask = null;
            activity.showDialog(2);
        }
    }

    /**
     * Opens dialog 2 with only the item's title and description; the other fields are emptied.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Audio194646 activity;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio194646 activity, AudioItem item) {
            this.activity = activity;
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
     * Leaves pendingItem and trackInfoTask as they are, unlike the two helpers that open dialog 2.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio194646 activity;

        TrackInfoErrorRunnable(Audio194646 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
