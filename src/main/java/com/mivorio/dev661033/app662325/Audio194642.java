package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194642: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194642 extends AudioPlaylistActivity {

    public Audio194642() {
        // Every id and the path carry this playlist's number, 194642, so the base class gets only
        // this playlist's title, tracks, types and manager class.
        super(R.string.Audio194642_activity_title, "Audio194642/playlist_662325_661033_194642",
                R.array.Audio194642_track_files, R.array.Audio194642_track_titles,
                R.array.Audio194642_track_descriptions, R.array.Audio194642_track_types,
                Audio194642_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The playlist is read and written through static calls on this playlist's own manager
        // class, not through a field of the activity.
        return Audio194642_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194642_PlaylistManager.setLoadedPlaylist(playlist);
    }

    /**
     * Each factory takes the item so its helper can fill the dialog with that item's title and
     * description.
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

    /**
     * Callback for HtmlFetchTask that passes loaded stream info and failed fetch results back to the
     * activity.
     */
    static final class TrackInfoCallback
        implements HtmlFetchTask.ResultCallback
    {
        final Audio194642 activity;
        final AudioItem item;

        TrackInfoCallback(Audio194642 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo info)
        {
            this.activity.showTrackInfo(this.item, info);
        }

        @Override
        public final void onError(String result, int code)
        {
            // Only codes -1 and -3 store the result. Every other code leaves lastBadHtml unchanged.
            if ((code != -3) && (code != -1)) {
                return;
            }
            this.activity.lastBadHtml = result;
        }
    }

    static final class TrackInfoLoadedListener
        implements TrackInfoListener
    {
        final Audio194642 activity;
        final AudioItem item;

        TrackInfoLoadedListener(Audio194642 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Replaces dialog 3 with dialog 2 once track info arrives. A null trackInfo shows empty fields
         * instead of stale values.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown at the end, so the two are not open at
            // once.
            this.activity.removeDialog(3);
            // The lookup for this item has ended, so no item is pending any more.
            this.activity.pendingItem = null;
            this.activity.trackInfoTitle = this.item.title;
            if (trackInfo != null)
            {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoYear = trackInfo.year;
                this.activity.trackInfoAlbum = trackInfo.album;
            }
            else
            {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoYear = "";
                this.activity.trackInfoAlbum = "";
            }
            // The Shoutcast text is always cleared here, because this callback has none to show.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // The scroll goes back to the top so a new item does not open where the last one was
            // left.
            this.activity.trackInfoScrollY = 0;
            // Set before showDialog(2) so the dialog's setup sees that track info is showing.
            this.activity.showingTrackInfo = true;
            this.activity.trackInfoTask = null;
            this.activity.showDialog(2);
        }
    }

    /**
     * Made by createBlankInfoRunnable; it fills the dialog from the item alone, without any
     * fetched track data.
     */
    static final class TrackInfoDefaultsRunnable
        implements Runnable
    {
        final Audio194642 activity;
        final AudioItem item;

        TrackInfoDefaultsRunnable(Audio194642 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Shows the track info dialog with only the item's title and description, clearing all other fields.
         */
        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            this.activity.pendingItem = null;
            // The task is cleared here before the fields are filled in, while the TrackInfoListener callback
            // clears it after, so its order relative to the field updates differs between the two paths.
            this.activity.trackInfoTask = null;
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Run on failure; it only removes dialog 3 and shows a toast, and leaves every track info
     * field as it was.
     */
    static final class TrackInfoErrorRunnable
        implements Runnable
    {
        final Audio194642 activity;

        TrackInfoErrorRunnable(Audio194642 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            // 1 is Toast.LENGTH_LONG.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
