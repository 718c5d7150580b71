/*
 * Connects one playlist screen to its own playlist manager and supplies the helpers that finish a
 * track-info request. The constructor hands fixed resources to AudioPlaylistActivity, and the two
 * manager overrides read and write the current playlist through static calls on
 * Audio194605_PlaylistManager. Each of the four factory methods returns a small helper that holds
 * this activity and, except for the error runnable, one AudioItem. Those helpers write the
 * activity's track-info fields directly and swap dialog 3 for dialog 2, or close dialog 3 and show
 * a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194605: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194605 extends AudioPlaylistActivity {

    public Audio194605() {
        // Passes the title string, the path string, the four track arrays and the manager class to
        // the superclass constructor; none of them vary per instance.
        super(R.string.Audio194605_activity_title, "Audio194605/playlist_662325_661033_194605",
                R.array.Audio194605_track_files, R.array.Audio194605_track_titles,
                R.array.Audio194605_track_descriptions, R.array.Audio194605_track_types,
                Audio194605_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The playlist is kept by the manager class, not by a field of this activity.
        return Audio194605_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194605_PlaylistManager.setCurrentPlaylist(playlist);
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
     * Handles the outcome of an HtmlFetchTask for one item: a result is forwarded to showTrackInfo
     * together with that item, and an error may keep the received text.
     */
    static final class TrackInfoCallback implements HtmlFetchTask.ResultCallback
    {
        final Audio194605 owner;
        final AudioItem                  item;

        TrackInfoCallback(final Audio194605 owner, final AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(final ShoutcastInfo info)
        {
            owner.showTrackInfo(item, info);
        }

        @Override
        public final void onError(final String html, final int status)
        {
            // Only codes -3 and -1 store html in lastBadHtml; for any other code, for example -2,
            // nothing happens and the earlier value stays.
            if (status == -3 || status == -1)
            {
                owner.lastBadHtml = html;
            }
        }
    }

    static final class TrackInfoLoadedListener
        implements TrackInfoListener
    {

        TrackInfoLoadedListener(Audio194605 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed first, and every field is filled before showDialog(2), so
            // anything that reads them while dialog 2 is built sees this item's values.
            owner.removeDialog(3);
            owner.pendingItem = null;
            owner.trackInfoTitle = item.title;
            // A null trackinfo still opens the dialog, with artist, album and year left blank.
            if(trackinfo != null)
            {
                owner.trackInfoArtist = trackinfo.artist;
                owner.trackInfoAlbum = trackinfo.album;
                owner.trackInfoYear = trackinfo.year;
            } else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // This path never carries stream text, and the scroll offset restarts at the top for
            // each new item.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.trackInfoTask = null;
            owner.showDialog(2);
        }

        final Audio194605 owner;
        final AudioItem item;
    }

    /**
     * Fallback that opens the same dialog using only the item's title and description; item must
     * not be null, because run reads both of them.
     */
    static final class TrackInfoDefaultsRunnable
        implements Runnable
    {

        TrackInfoDefaultsRunnable(Audio194605 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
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

        final Audio194605 owner;
        final AudioItem item;
    }

    /**
     * Closes dialog 3 and shows a long toast, leaving pendingItem, trackInfoTask and the
     * track-info fields as they were and opening no dialog.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Audio194605 owner;

        TrackInfoErrorRunnable(final Audio194605 activity)
        {
            owner = activity;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
