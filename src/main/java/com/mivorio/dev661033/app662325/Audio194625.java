/*
 * Binds the shared playlist screen to one playlist: the constructor hands over the title, asset
 * path, four resource arrays and manager class, and the playlist getter and setter use that
 * manager's static current-playlist methods. Each factory hook returns a new nested helper that
 * holds this activity in its outer field. TrackInfoCallback forwards fetch results or records
 * lastBadHtml, TrackInfoLoadedListener and TrackInfoDefaultsRunnable fill the trackInfo fields
 * before showing dialog 2, and TrackInfoErrorRunnable removes dialog 3 and shows a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194625: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194625 extends AudioPlaylistActivity {

    public Audio194625() {
        super(R.string.Audio194625_activity_title, "Audio194625/playlist_662325_661033_194625",
                R.array.Audio194625_track_files, R.array.Audio194625_track_titles,
                R.array.Audio194625_track_descriptions, R.array.Audio194625_track_types,
                Audio194625_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio194625_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194625_PlaylistManager.setCurrentPlaylist(playlist);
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

    static final class TrackInfoCallback implements HtmlFetchTask.ResultCallback {
        @Override
        public final void  onError(String  s1, int  i) {
            // Only -3 and -1 store s1 in lastBadHtml; for example code -2 falls through with no
            // change.
            if(i == -3 || i == -1)
                outer.lastBadHtml = s1;
        }

        @Override
        public final void  onResult(ShoutcastInfo  shoutcastinfo) {
            // Forwards the result with the item captured when the callback was built.
            outer.showTrackInfo(item, shoutcastinfo);
        }

        /**
         * The activity this helper writes to; declared after the methods but set in the
         * constructor before any method can run.
         */
        final Audio194625  outer;

        final AudioItem  item;

        TrackInfoCallback(Audio194625  audio194625, AudioItem  audioitem) {
            // super() only invokes Object's constructor, so the two assignments below are the
            // whole setup.
            super();
            outer = audio194625;
            item = audioitem;
        }
    }

    static final class TrackInfoLoadedListener implements TrackInfoListener {
        @Override
        public final void  onTrackInfo(TrackInfo  trackinfo) {
            outer.removeDialog(3);
            outer.pendingItem = null;
            outer.trackInfoTitle = item.title;
            // A null trackinfo gives empty strings for artist, album and year.
            if(trackinfo != null) {
                outer.trackInfoArtist = trackinfo.artist;
                outer.trackInfoAlbum = trackinfo.album;
                outer.trackInfoYear = trackinfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.trackInfoTask = null;
            outer.showDialog(2);
        }

        final Audio194625  outer;

        final AudioItem  item;

        TrackInfoLoadedListener(Audio194625  audio194625, AudioItem  audioitem) {
            super();
            outer = audio194625;
            item = audioitem;
        }
    }

    static final class TrackInfoDefaultsRunnable implements Runnable {
        @Override
        public final void  run() {
            outer.removeDialog(3);
            outer.pendingItem = null;
            outer.trackInfoTask = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        final Audio194625  outer;

        final AudioItem  item;

        TrackInfoDefaultsRunnable(Audio194625  audio194625, AudioItem  audioitem) {
            super();
            outer = audio194625;
            item = audioitem;
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        @Override
        public final void  run() {
            // Only dialog 3 and a long toast are touched; pendingItem and the trackInfo fields
            // stay as they were.
            outer.removeDialog(3);
            Toast  toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
            toast.show();
        }

        final Audio194625  outer;

        TrackInfoErrorRunnable(Audio194625  audio194625) {
            super();
            outer = audio194625;
        }
    }
}
