/*
 * Binds the shared playlist screen to one playlist: the constructor passes a title string, an
 * asset path, four resource arrays and the manager class, and the playlist getter and setter go
 * through that manager's static current-playlist methods. Each factory hook returns a new helper
 * holding this activity and, where given, the item. The fetch callback forwards results or records
 * lastBadHtml, the two info writers fill the trackInfo fields and show dialog 2, and the error
 * runnable removes dialog 3 and shows a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194620: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194620 extends AudioPlaylistActivity {

    public Audio194620() {
        super(R.string.Audio194620_activity_title, "Audio194620/playlist_662325_661033_194620",
                R.array.Audio194620_track_files, R.array.Audio194620_track_titles,
                R.array.Audio194620_track_descriptions, R.array.Audio194620_track_types,
                Audio194620_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio194620_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194620_PlaylistManager.setCurrentPlaylist(playlist);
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

        final Audio194620 activity;
        final AudioItem item;

        @Override
        public final void onError(String url, int code)
        {
            // Only codes -3 and -1 end with flag true; for example -2 sets it false at the first
            // test, fails the second, and leaves lastBadHtml untouched.
            boolean flag;
            if (code == -3)
                flag = true;
            else
                flag = false;
            // This test can only raise the flag, so -1 counts the same as -3 even though the first
            // branch had just set it false.
            if (code == -1)
                flag = true;
            if (flag)
                activity.lastBadHtml = url;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastinfo)
        {
            // Forwards the result together with the item captured at construction.
            activity.showTrackInfo(item, shoutcastinfo);
        }

        TrackInfoCallback(Audio194620 audio, AudioItem item)
        {
            activity = audio;
            this.item = item;
        }
    }

    static final class TrackInfoLoadedListener
        implements TrackInfoListener
    {

        final Audio194620 activity;
        final AudioItem item;

        /**
         * Removes dialog 3, clears pendingItem, writes all seven trackInfo fields, sets
         * showingTrackInfo and clears trackInfoTask, and only then calls showDialog(2) as the last
         * step.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            activity.removeDialog(3);
            activity.pendingItem = null;
            activity.trackInfoTitle = item.title;
            // A null TrackInfo is allowed: artist, album and year then become empty strings rather
            // than null.
            if (trackinfo != null)
            {
                activity.trackInfoArtist = trackinfo.artist;
                activity.trackInfoAlbum = trackinfo.album;
                activity.trackInfoYear = trackinfo.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // The shoutcast field is reset to empty on every call, whatever the lookup returned.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.trackInfoTask = null;
            activity.showDialog(2);
        }

        TrackInfoLoadedListener(Audio194620 audio, AudioItem item)
        {
            activity = audio;
            this.item = item;
        }
    }

    static final class TrackInfoDefaultsRunnable
        implements Runnable
    {

        final Audio194620 activity;
        final AudioItem item;

        /**
         * Yields the same field values as TrackInfoLoadedListener with a null TrackInfo, but
         * clears trackInfoTask before the fields rather than after them.
         */
        @Override
        public final void run()
        {
            activity.removeDialog(3);
            activity.pendingItem = null;
            activity.trackInfoTask = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        TrackInfoDefaultsRunnable(Audio194620 audio, AudioItem item)
        {
            activity = audio;
            this.item = item;
        }
    }

    static final class TrackInfoErrorRunnable
        implements Runnable
    {

        final Audio194620 activity;

        /**
         * Removes dialog 3 and shows a long toast only; pendingItem, trackInfoTask and every
         * trackInfo field keep their values.
         */
        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // The duration argument 1 is the value of Toast.LENGTH_LONG.
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }

        TrackInfoErrorRunnable(Audio194620 audio)
        {
            activity = audio;
        }
    }
}
