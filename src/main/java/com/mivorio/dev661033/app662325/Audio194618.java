/*
 * Couples this playlist screen to Audio194618_PlaylistManager and creates the four helpers
 * AudioPlaylistActivity asks for during a track-info request. The playlist moves to and from that
 * manager through its static methods. ShoutcastCallback forwards a fetched result to showTrackInfo
 * and keeps the received text for two error codes. Despite its name, TrackInfoCallback is the
 * TrackInfoListener: together with ShowTrackInfoRunnable, it fills the activity's track-info
 * fields and replaces dialog 3 with dialog 2. TrackInfoErrorRunnable closes dialog 3 and shows a
 * toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194618: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194618 extends AudioPlaylistActivity {

    public Audio194618() {
        // Fixed resources and the manager class for this screen, passed as they are to the
        // superclass.
        super(R.string.Audio194618_activity_title, "Audio194618/playlist_662325_661033_194618",
                R.array.Audio194618_track_files, R.array.Audio194618_track_titles,
                R.array.Audio194618_track_descriptions, R.array.Audio194618_track_types,
                Audio194618_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Reads through a static call on the manager class rather than from this activity.
        return Audio194618_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194618_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        return new ShoutcastCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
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
     * Holds the activity and the item; the fields are declared below the methods but assigned in
     * the constructor.
     */
    static final class ShoutcastCallback implements HtmlFetchTask.ResultCallback
    {
        ShoutcastCallback(Audio194618 c, AudioItem i)
        {
            owner = c;
            item = i;
        }

        @Override
        public final void onError(String url, int code)
        {
            // remember the URL for these two result codes
            if(code == -3 ||
                code == -1) {
                // Only -3 and -1 reach this assignment; any other code leaves the earlier
                // lastBadHtml in place.
                owner.lastBadHtml = url;
            }
        }

        @Override
        public final void onResult(ShoutcastInfo result)
        {
            owner.showTrackInfo(item, result);
        }

        final Audio194618 owner;
        final AudioItem item;
    }

    static final class TrackInfoCallback implements TrackInfoListener
    {
        TrackInfoCallback(Audio194618 c, AudioItem i)
        {
            owner = c;
            item = i;
        }

        @Override
        public final void onTrackInfo(TrackInfo result)
        {
            // Dialog 3 is removed before the fields change, and showDialog(2) comes last, once
            // every field is set.
            owner.removeDialog(3);
            owner.pendingItem = null;

            owner.trackInfoTitle = item.title;

            // A null result gives empty artist, album and year, and the dialog still opens.
            if(result != null)
            {
                owner.trackInfoArtist = result.artist;
                owner.trackInfoAlbum = result.album;
                owner.trackInfoYear = result.year;
            }
            else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // Stream text is always empty on this path; the scroll offset resets to 0.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;

            owner.showingTrackInfo = true;
            owner.trackInfoTask = null;
            owner.showDialog(2);
        }

        final Audio194618 owner;
        final AudioItem item;
    }

    /**
     * Blank-info fallback: it keeps only the item's title and description, and item must be
     * non-null.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.pendingItem = null;

            // The task is cleared before the fields here, whereas TrackInfoCallback clears it
            // afterwards.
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

        ShowTrackInfoRunnable(Audio194618 c, AudioItem i) {
            owner = c;
            item = i;
        }
        final Audio194618 owner;
        final AudioItem item;
    }

    /**
     * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG); no track-info state is
     * reset.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        @Override
        public final void run() { owner.removeDialog(3);  Toast.makeText( owner  , R.string.unable_to_get_track_info ,  1 ).show(); }

        TrackInfoErrorRunnable(Audio194618 c) { owner = c; }

        final Audio194618 owner ;
    }
}
