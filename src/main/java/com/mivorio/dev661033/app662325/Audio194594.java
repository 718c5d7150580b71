/*
 * Hooks one playlist's data into AudioPlaylistActivity. The constructor names the title id, a path
 * string, four array ids and a manager class, and the getter and setter forward the current
 * playlist to that manager's static methods. Each factory override returns a new helper that
 * carries this activity and, except for the error runnable, the item it was asked about. The
 * callback passes fetch results to showTrackInfo and records error text for two codes. The
 * listener and the defaults runnable fill the activity's trackInfo fields and then show dialog 2,
 * and the error runnable removes dialog 3 and shows a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194594: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194594 extends AudioPlaylistActivity {

    public Audio194594() {
        // Each id and the path embed this class's number, and the manager class given last must
        // match the one used by the two playlist overrides.
        super(R.string.Audio194594_activity_title, "Audio194594/playlist_662325_661033_194594",
                R.array.Audio194594_track_files, R.array.Audio194594_track_titles,
                R.array.Audio194594_track_descriptions, R.array.Audio194594_track_types,
                Audio194594_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio194594_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // Goes to the same manager class as getManagerPlaylist, so a playlist set here and one
        // read there come through one class.
        Audio194594_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        // One new callback per request, tied to this activity and this item, so concurrent
        // requests do not share an item.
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
        /**
         * Final references set once in the constructor; the activity is held for as long as this
         * callback is.
         */
        final Audio194594 activity;
        final AudioItem item;

        TrackInfoCallback(Audio194594 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only -3 and -1 store the message. Code -2, say, skips the assignment and lastBadHtml
            // keeps its earlier text; a later -1 replaces it.
            if ((code == -3) || (code == -1))
                this.activity.lastBadHtml = message;
        }

        @Override
        public final void onResult(ShoutcastInfo result)
        {
            // The item comes from construction and the result is forwarded as given, null
            // included.
            this.activity.showTrackInfo(this.item, result);
        }
    }

    static final class TrackInfoLoadedListener
        implements TrackInfoListener
    {
        final Audio194594 activity;
        final AudioItem item;

        TrackInfoLoadedListener(Audio194594 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before anything else, and pendingItem is cleared on every call,
            // with or without info.
            this.activity.removeDialog(3);
            this.activity.pendingItem = null;
            this.activity.trackInfoTitle = this.item.title;
            // When info is null, artist, album and year are set to "" instead of keeping values
            // from the previous item.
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
            // Shoutcast text is always blank here, and the description comes from the item, not
            // from trackInfo.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // Reset so the dialog for this item starts at offset 0.
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.trackInfoTask = null;
            // Comes after every field assignment because Activity.showDialog creates or prepares
            // the dialog inside this call and reads what is set at that moment.
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoDefaultsRunnable
        implements Runnable
    {
        final Audio194594 activity;
        final AudioItem item;

        TrackInfoDefaultsRunnable(Audio194594 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            this.activity.pendingItem = null;
            // The task is cleared before the fields are filled here, unlike the listener path.
            this.activity.trackInfoTask = null;
            // Artist, album, year and shoutcast are all blanked here, so only the item's title and
            // description reach the dialog.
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

    static final class TrackInfoErrorRunnable
        implements Runnable
    {
        final Audio194594 activity;

        TrackInfoErrorRunnable(Audio194594 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // Dialog 3 is closed before the toast so that it is not left showing after the
            // failure.
            this.activity.removeDialog(3);
            // The literal 1 is the value of Toast.LENGTH_LONG, so the message stays for the longer
            // standard duration.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
