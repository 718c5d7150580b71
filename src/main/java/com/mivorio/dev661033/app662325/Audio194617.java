/*
 * Links this playlist screen to Audio194617_PlaylistManager and builds the helpers that complete a
 * track-info request for one item. Reading and writing the current playlist is done through the
 * manager's static methods. TrackInfoCallback passes a fetch result to showTrackInfo and keeps the
 * received text for codes -3 and -1. TrackInfoLoadedListener and TrackInfoDefaultsRunnable fill
 * the activity's track-info fields and move from dialog 3 to dialog 2, the first from a TrackInfo
 * when one is present and the second with blanks. TrackInfoErrorRunnable closes dialog 3 and shows
 * a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194617: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194617 extends AudioPlaylistActivity {

    public Audio194617() {
        // Hands this screen's title, path, four track arrays and manager class to the superclass.
        super(R.string.Audio194617_activity_title, "Audio194617/playlist_662325_661033_194617",
                R.array.Audio194617_track_files, R.array.Audio194617_track_titles,
                R.array.Audio194617_track_descriptions, R.array.Audio194617_track_types,
                Audio194617_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Reads the playlist through a static call on the manager class, so no instance field of
        // this activity is involved.
        return Audio194617_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194617_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        // A new callback per request keeps the item with the fetch it belongs to.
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
     * Delivers one fetch outcome back to this activity for the item the fetch was started with.
     */
    static final class TrackInfoCallback implements HtmlFetchTask.ResultCallback
    {
        final Audio194617 activity;
        final AudioItem item;

        TrackInfoCallback(Audio194617 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onError(String url, int code)
        {
            // The default case sits first but is chosen only when no case matches; -3 and -1 run
            // empty cases that fall out of the switch to the assignment below. Code -1 therefore
            // sets lastBadHtml, while code 5 returns without changing it.
            switch (code)
            {
                default:
                    return;
                case -3:
                case -1:
            }
            this.activity.lastBadHtml = url;
        }

        @Override
        public final void onResult(ShoutcastInfo info)
        {
            // The item captured at construction goes along with the result.
            this.activity.showTrackInfo(this.item, info);
        }
    }

    static final class TrackInfoLoadedListener implements TrackInfoListener
    {
        final Audio194617 activity;
        final AudioItem item;

        TrackInfoLoadedListener(Audio194617 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Closes dialog 3 before filling the fields and opens dialog 2 only after all of them
            // are set.
            this.activity.removeDialog(3);
            this.activity.pendingItem = null;
            this.activity.trackInfoTitle = this.item.title;
            // A null info still leads to the dialog, with artist, album and year set to empty
            // strings.
            if (info != null)
            {
                this.activity.trackInfoArtist = info.artist;
                this.activity.trackInfoAlbum = info.album;
                this.activity.trackInfoYear = info.year;
            }
            else
            {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // Stream text is emptied and the scroll offset is reset so the dialog starts at its
            // top.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            // The task reference is cleared after the fields are filled.
            this.activity.trackInfoTask = null;
            this.activity.showDialog(2);
        }
    }

    /**
     * Produces the same dialog without a TrackInfo: title and description from the item,
     * everything else blank.
     */
    static final class TrackInfoDefaultsRunnable implements Runnable
    {
        final Audio194617 activity;
        final AudioItem item;

        TrackInfoDefaultsRunnable(Audio194617 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            this.activity.pendingItem = null;
            // Here the task is cleared before the fields are filled.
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
     * Only closes dialog 3 and shows the failure message; pendingItem, trackInfoTask and the info
     * fields keep their values.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Audio194617 activity;

        TrackInfoErrorRunnable(Audio194617 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            // 1 is the value of Toast.LENGTH_LONG.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
