/*
 * Binds the shared playlist screen to one playlist: the constructor passes the title, asset path,
 * four resource arrays and manager class, and the playlist getter and setter call that manager's
 * static current-playlist methods. Each factory hook returns a new helper that keeps this activity
 * in its outer field and, where given, the item. The fetch callback forwards parsed results or
 * records lastBadHtml, the two info writers fill the trackInfo fields and finish with
 * showDialog(2), and the error runnable removes dialog 3 and shows a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194633: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194633 extends AudioPlaylistActivity {

    public Audio194633() {
        super(R.string.Audio194633_activity_title, "Audio194633/playlist_662325_661033_194633",
                R.array.Audio194633_track_files, R.array.Audio194633_track_titles,
                R.array.Audio194633_track_descriptions, R.array.Audio194633_track_types,
                Audio194633_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio194633_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194633_PlaylistManager.setCurrentPlaylist(playlist);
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

    static final class TrackInfoCallback
        implements HtmlFetchTask.ResultCallback
    {
        final Audio194633 outer;
        final AudioItem item;

        TrackInfoCallback(Audio194633 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onError(String html, int statusCode)
        {
            // The order of the two tests does not matter; -1 or -3 stores the html in lastBadHtml
            // and any other code is ignored.
            if ((statusCode == -1) || (statusCode == -3))
                outer.lastBadHtml = html;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastInfo)
        {
            // Forwards the result with the item captured at construction.
            outer.showTrackInfo(item, shoutcastInfo);
        }
    }

    static final class TrackInfoLoadedListener
        implements TrackInfoListener
    {
        final Audio194633 outer;
        final AudioItem item;

        TrackInfoLoadedListener(Audio194633 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        /**
         * All trackInfo fields and showingTrackInfo are set and trackInfoTask cleared before
         * showDialog(2), the last call.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            outer.removeDialog(3);
            outer.pendingItem = null;
            outer.trackInfoTitle = item.title;
            // A null trackInfo gives empty strings for artist, album and year; a non-null one
            // supplies all three.
            if (trackInfo != null)
            {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            }
            else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // Shoutcast text and scroll offset are reset on each call whatever was loaded.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.trackInfoTask = null;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoDefaultsRunnable
        implements Runnable
    {
        final Audio194633 outer;
        final AudioItem item;

        TrackInfoDefaultsRunnable(Audio194633 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Unlike TrackInfoLoadedListener, this fills in only the item's title and description,
            // and it clears the task before setting those fields.
            outer.removeDialog(3);
            // pendingItem is cleared right after dialog 3 is removed, as in the listener.
            outer.pendingItem = null;
            outer.trackInfoTask = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            // As in the listener, showingTrackInfo is set just before dialog 2 is shown.
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable
        implements Runnable
    {
        final Audio194633 outer;

        TrackInfoErrorRunnable(Audio194633 outer)
        {
            this.outer = outer;
        }

        /**
         * Only removes dialog 3 and shows the toast; pendingItem, trackInfoTask and the trackInfo
         * fields are left as they were.
         */
        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // The duration argument 1 equals Toast.LENGTH_LONG.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
