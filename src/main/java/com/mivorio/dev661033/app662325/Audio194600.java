/*
 * Plugs one playlist into AudioPlaylistActivity. Its constructor passes the title id, a path, four
 * array ids and a manager class, and the two playlist overrides call that manager's static get and
 * set. The factory overrides build helpers that each hold this activity and, apart from the error
 * runnable, one item. The fetch callback forwards results to showTrackInfo and saves error text
 * for two codes. The listener and the defaults runnable load the trackInfo fields and show dialog
 * 2, and the error runnable removes dialog 3 and shows a long toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194600: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194600 extends AudioPlaylistActivity {

    public Audio194600() {
        // The ids and path all use this class's number and must stay consistent with the manager
        // class passed last.
        super(R.string.Audio194600_activity_title, "Audio194600/playlist_662325_661033_194600",
                R.array.Audio194600_track_files, R.array.Audio194600_track_titles,
                R.array.Audio194600_track_descriptions, R.array.Audio194600_track_types,
                Audio194600_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // A static call, so the playlist is reached through the manager class rather than through
        // this activity.
        return Audio194600_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194600_PlaylistManager.setCurrentPlaylist(playlist);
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
        final AudioItem audioItem;
        /**
         * Held for the callback's lifetime, which keeps the activity reachable while a fetch is
         * outstanding.
         */
        final Audio194600 activity;

        TrackInfoCallback(Audio194600 audio194600, AudioItem audioItem)
        {
            this.activity = audio194600;
            this.audioItem = audioItem;
        }
        @Override
        public final void onError(String html, int result)
        {
            // 0 and every unlisted value return at once, while -3 and -1 break to the assignment
            // below. So a code of -1 stores html, and 0 or 5 stores nothing and leaves lastBadHtml
            // as it was.
            switch(result)
            {
                case 0:
                default:
                    return;

                case -3:
                case -1:
                    break;
            }
            // Reached only through the break of -3 or -1, and it replaces any earlier stored text.
            this.activity.lastBadHtml = html;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastInfo)
        {
            // The result is forwarded with the item from construction and without a null check.
            this.activity.showTrackInfo(this.audioItem, shoutcastInfo);
        }
    }

    static final class TrackInfoLoadedListener
        implements TrackInfoListener
    {
        final AudioItem audioItem;
        final Audio194600 activity;

        TrackInfoLoadedListener(Audio194600 audio194600, AudioItem audioItem)
        {
            this.activity = audio194600;
            this.audioItem = audioItem;
        }
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed first, and pendingItem is cleared for both null and non-null
            // info.
            this.activity.removeDialog(3);
            this.activity.pendingItem = null;
            this.activity.trackInfoTitle = this.audioItem.title;
            // Null info gives "" for artist, album and year, so no detail from an earlier item
            // survives.
            if (trackInfo != null)
            {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.audioItem.description;
            // Zeroed so the dialog opens at the top for this item.
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.trackInfoTask = null;
            // The final step, taken after all fields are set, because Activity.showDialog builds
            // or prepares the dialog within this call.
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoDefaultsRunnable
        implements Runnable
    {
        final AudioItem audioItem;
        final Audio194600 activity;

        TrackInfoDefaultsRunnable(Audio194600 audio194600, AudioItem audioItem)
        {
            this.activity = audio194600;
            this.audioItem = audioItem;
        }
        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            this.activity.pendingItem = null;
            // The task is cleared before the fields are filled, whereas the listener clears it
            // just before showing the dialog.
            this.activity.trackInfoTask = null;
            this.activity.trackInfoTitle = this.audioItem.title;
            // Artist, album, year and shoutcast are all blanked, leaving only the item's title and
            // description for the dialog.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.audioItem.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable
        implements Runnable
    {
        final Audio194600 activity;

        TrackInfoErrorRunnable(Audio194600 audio194600)
        {
            this.activity = audio194600;
        }
        @Override
        public final void run()
        {
            // Removing dialog 3 before the toast leaves it closed once the lookup has failed.
            this.activity.removeDialog(3);
            // The literal 1 equals Toast.LENGTH_LONG.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
