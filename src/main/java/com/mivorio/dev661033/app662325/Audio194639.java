/*
 * Sets up the shared playlist activity with one playlist's fixed resources and with
 * Audio194639_PlaylistManager, whose static current-playlist accessors carry the playlist. The
 * base class gets four helpers from the factory overrides, and each holds a reference to this
 * activity as owner. TrackInfoCallback handles the HTML fetch result. TrackInfoReceiver and
 * ShowTrackInfoTask write the trackInfo fields, clear pendingItem and trackInfoTask, and open
 * dialog 2. TrackInfoErrorTask removes dialog 3 and shows a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194639: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194639 extends AudioPlaylistActivity {

    /**
     * The resource ids and the path string all carry this playlist's number, and the manager class
     * must match the one the playlist overrides call.
     */
    public Audio194639() {
        super(R.string.Audio194639_activity_title, "Audio194639/playlist_662325_661033_194639",
                R.array.Audio194639_track_files, R.array.Audio194639_track_titles,
                R.array.Audio194639_track_descriptions, R.array.Audio194639_track_types,
                Audio194639_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // A static call: the playlist lives with the manager class, not in a field of this
        // activity.
        return Audio194639_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194639_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoReceiver(this, item);
    }

    @Override
    Runnable createBlankInfoRunnable(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createInfoErrorRunnable() {
        return new TrackInfoErrorTask(this);
    }

    /**
     * Despite its name, this implements the HTML fetch callback: success forwards ShoutcastInfo
     * with the stored item to showTrackInfo.
     */
    static final class TrackInfoCallback implements HtmlFetchTask.ResultCallback
    {
        final Audio194639 owner;
        final AudioItem item;

        TrackInfoCallback(Audio194639 owner, AudioItem item)
        {
            super();
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo info)
        {
            owner.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String html, int errorCode)
        {
            // The returned HTML is only kept for error codes -3 and -1.
            if (errorCode != -3 && errorCode != -1)
            {
                return;
            }
            // Reached only for -3 or -1; the early return above leaves lastBadHtml alone for every
            // other code.
            owner.lastBadHtml = html;
        }
    }

    /**
     * Receives metadata for the item; when info is null, artist, album and year become empty
     * strings instead of null.
     */
    static final class TrackInfoReceiver implements TrackInfoListener
    {
        final Audio194639 owner;
        final AudioItem item;

        TrackInfoReceiver(Audio194639 owner, AudioItem item)
        {
            super();
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            owner.removeDialog(3);
            owner.pendingItem = null;
            owner.trackInfoTitle = item.title;
            if (info != null)
            {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // Blanked so that no shoutcast text from a previous display carries over to this
            // track.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.trackInfoTask = null;
            // Comes last, after all fields and showingTrackInfo are set, so anything the dialog
            // reads during this call describes this item.
            owner.showDialog(2);
        }
    }

    /**
     * Opens dialog 2 with title and description only, the same state TrackInfoReceiver produces
     * for a null info.
     */
    static final class ShowTrackInfoTask implements Runnable {
        final Audio194639 owner;
        final AudioItem item;

        ShowTrackInfoTask(Audio194639 owner, AudioItem item)
        {
            super();
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.pendingItem = null;
            // trackInfoTask is cleared before the fields here, but it is still null by the time
            // dialog 2 opens.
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
     * Closes dialog 3 and shows a long toast. It does not reset pendingItem, trackInfoTask or the
     * trackInfo fields.
     */
    static final class TrackInfoErrorTask implements Runnable
    {
        final Audio194639 owner;

        TrackInfoErrorTask(Audio194639 owner)
        {
            super();
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
