/*
 * Ties this playlist screen to Audio194609_PlaylistManager and creates the per-request helpers
 * that AudioPlaylistActivity uses to show track info. The manager overrides only forward the
 * playlist to and from that manager's static methods. ShoutcastResultCallback sends a fetched
 * result to showTrackInfo or keeps the received text for two error codes. TrackInfoDialogListener
 * and ShowTrackInfoRunnable both fill the activity's track-info fields and replace dialog 3 with
 * dialog 2, the first using a TrackInfo when one is given and the second using blanks.
 * TrackInfoErrorRunnable closes dialog 3 and shows a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194609: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194609 extends AudioPlaylistActivity {

    public Audio194609() {
        // Fixed title, path, track arrays and manager class for this screen, passed straight to
        // the superclass.
        super(R.string.Audio194609_activity_title, "Audio194609/playlist_662325_661033_194609",
                R.array.Audio194609_track_files, R.array.Audio194609_track_titles,
                R.array.Audio194609_track_descriptions, R.array.Audio194609_track_types,
                Audio194609_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The current playlist is obtained through a static call on the manager class rather than
        // from this activity's state.
        return Audio194609_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // Stores the playlist through the manager class, where getManagerPlaylist reads it back.
        Audio194609_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        return new ShoutcastResultCallback(this, item);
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
     * Wraps one item so that the fetch outcome, whether a result or an error, comes back to this
     * activity with the item attached.
     */
    static final class ShoutcastResultCallback implements HtmlFetchTask.ResultCallback
    {
        final Audio194609 activity;
        final AudioItem item;

        ShoutcastResultCallback(Audio194609 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onError(String html, int code)
        {
            // Only error codes -3 and -1 keep the received text
            if (code != -3 && code != -1)
            {
                return;
            }
            // For code -3 or -1 the text replaces any earlier lastBadHtml; for a code such as 0,
            // the early return above keeps the old value.
            this.activity.lastBadHtml = html;
        }

        @Override
        public final void onResult(ShoutcastInfo info)
        {
            // The item stored at construction is passed along, so the result is shown for the item
            // the fetch was started for.
            this.activity.showTrackInfo(this.item, info);
        }
    }

    /**
     * Turns a TrackInfo, or null, into the values that dialog 2 displays for one item.
     */
    static final class TrackInfoDialogListener implements TrackInfoListener
    {
        final Audio194609 activity;
        final AudioItem item;

        TrackInfoDialogListener(Audio194609 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 goes away first; dialog 2 opens last, after every field it may read has
            // been set.
            this.activity.removeDialog(3);
            this.activity.pendingItem = null;
            this.activity.trackInfoTitle = this.item.title;
            // With null, artist, album and year become empty strings and the dialog still opens.
            if (trackInfo != null)
            {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            }
            else
            {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // No stream text on this path; the scroll offset returns to 0 for the new item.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            // Cleared after the fields are filled, unlike ShowTrackInfoRunnable, which clears it before
            // setting them.
            this.activity.trackInfoTask = null;
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the title and description; item must be non-null, since both fields
     * are read from it.
     */
    static final class ShowTrackInfoRunnable
        implements Runnable
    {
        final Audio194609 activity;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio194609 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            this.activity.pendingItem = null;
            this.activity.trackInfoTask = null;
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Reports failure without touching pendingItem, trackInfoTask or the info fields.
     */
    static final class TrackInfoErrorRunnable
        implements Runnable
    {
        final Audio194609 activity;

        TrackInfoErrorRunnable(Audio194609 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            // 1 equals Toast.LENGTH_LONG.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
