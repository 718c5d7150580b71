/*
 * Connects one playlist screen to AudioPlaylistActivity. It passes this playlist's resource ids,
 * path and manager class to the base constructor and hands the current playlist to that manager's
 * static methods. Four nested helpers, created fresh by the factory overrides, each keep a
 * reference to this activity and, except the error runnable, to one item. Results flow from the
 * callback into showTrackInfo, and from the listener and the defaults runnable into the trackInfo
 * fields followed by showDialog(2). Failures flow from the error runnable into removeDialog(3) and
 * a long toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194592: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194592 extends AudioPlaylistActivity {

    public Audio194592() {
        // The manager class passed here is the same one getManagerPlaylist and setManagerPlaylist
        // call, so all three must name the same class.
        super(R.string.Audio194592_activity_title, "Audio194592/playlist_662325_661033_194592",
                R.array.Audio194592_track_files, R.array.Audio194592_track_titles,
                R.array.Audio194592_track_descriptions, R.array.Audio194592_track_types,
                Audio194592_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // A static call on the manager class, so no instance state of this activity is involved.
        return Audio194592_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194592_PlaylistManager.setCurrentPlaylist(playlist);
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
        final AudioItem item;
        final Audio194592 audio;
        @Override
        public final void onError(String html, int streamFormat) {
            // Only -3 and -1 store the html and return. Any other value, for example 0, drops out
            // of the switch and ends the method with lastBadHtml unchanged.
            switch (streamFormat) {
                case -3:
                case -1:
                    audio.lastBadHtml = html;
                    return;
            }
        }

        @Override
        public final void onResult(ShoutcastInfo result) {
            // Uses the item fixed by the constructor below, so each callback reports for the item
            // it was created for. The result is not checked for null.
            audio.showTrackInfo(item, result);
        }

        TrackInfoCallback(Audio194592 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }
    }

    static final class TrackInfoLoadedListener implements TrackInfoListener {
        final Audio194592 audio;
        final AudioItem item;
        @Override
        public final void onTrackInfo(TrackInfo result) {
            // Closing dialog 3 comes first, and pendingItem is then cleared whether or not a
            // result arrived.
            audio.removeDialog(3);
            audio.pendingItem = null;
            audio.trackInfoTitle = item.title;
            // A null result yields "" for artist, album and year, so none of them keeps a value
            // from an earlier item.
            if (result != null) {
                audio.trackInfoArtist = result.artist;
                audio.trackInfoAlbum = result.album;
                audio.trackInfoYear = result.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // The shoutcast text is always emptied on this path, while the description comes from
            // the item.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.trackInfoTask = null;
            // Called last, once every field it can read is set, because Activity.showDialog builds
            // or prepares the dialog within this call.
            audio.showDialog(2);
        }

        TrackInfoLoadedListener(Audio194592 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }
    }

    static final class TrackInfoDefaultsRunnable implements Runnable {
        final Audio194592 audio;
        final AudioItem item;
        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.pendingItem = null;
            // The task is cleared before the fields are filled, unlike the listener with a lookup
            // result, which clears it afterwards.
            audio.trackInfoTask = null;
            // No lookup result exists here, so artist, album, year and shoutcast are all set to
            // "", and only title and description come from the item.
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

        TrackInfoDefaultsRunnable(Audio194592 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio194592 audio;
        @Override
        public final void run() {
            audio.removeDialog(3);
            // Calling removeDialog(3) ahead of the toast leaves dialog 3 closed after the failure.
            // LENGTH_LONG is the longer of the two standard toast durations.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoErrorRunnable(Audio194592 audio) {
            this.audio = audio;
        }
    }
}
