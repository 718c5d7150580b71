package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194600: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194600 extends AudioPlaylistActivity {

    public Audio194600() {
        super(R.string.Audio194600_activity_title, "Audio194600/playlist_662325_661033_194600",
                R.array.Audio194600_track_files, R.array.Audio194600_track_titles,
                R.array.Audio194600_track_descriptions, R.array.Audio194600_track_types,
                Audio194600_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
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
        final AudioItem val$audioItem;
        final Audio194600 this$0;

        TrackInfoCallback(Audio194600 audio194600, AudioItem audioItem)
        {
            this.this$0 = audio194600;
            this.val$audioItem = audioItem;
        }
        /**
         * Only results -3 and -1 record the HTML as lastBadHtml; 0 and every other code leave it
         * unchanged.
         */
        @Override
        public final void onError(String html, int result)
        {
            switch(result)
            {
                case 0:
                default:
                    return;

                case -3:
                case -1:
                    break;
            }
            this.this$0.lastBadHtml = html;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastInfo)
        {
            // Shoutcast metadata is passed back to the activity together with the item this callback
            // was created for.
            this.this$0.showTrackInfo(this.val$audioItem, shoutcastInfo);
        }
    }

    static final class TrackInfoLoadedListener
        implements TrackInfoListener
    {
        final AudioItem val$audioItem;
        final Audio194600 this$0;

        TrackInfoLoadedListener(Audio194600 audio194600, AudioItem audioItem)
        {
            this.this$0 = audio194600;
            this.val$audioItem = audioItem;
        }
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is dismissed before track-info dialog 2 is shown.
            this.this$0.removeDialog(3);
            this.this$0.pendingItem = null;
            this.this$0.trackInfoTitle = this.val$audioItem.title;
            if (trackInfo != null)
            {
                this.this$0.trackInfoArtist = trackInfo.artist;
                this.this$0.trackInfoAlbum = trackInfo.album;
                this.this$0.trackInfoYear = trackInfo.year;
            } else {
                this.this$0.trackInfoArtist = "";
                this.this$0.trackInfoAlbum = "";
                this.this$0.trackInfoYear = "";
            }
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$audioItem.description;
            this.this$0.trackInfoScrollY = 0;
            this.this$0.showingTrackInfo = true;
            this.this$0.trackInfoTask = null;
            this.this$0.showDialog(2);
        }
    }

    static final class TrackInfoDefaultsRunnable
        implements Runnable
    {
        final AudioItem val$audioItem;
        final Audio194600 this$0;

        TrackInfoDefaultsRunnable(Audio194600 audio194600, AudioItem audioItem)
        {
            this.this$0 = audio194600;
            this.val$audioItem = audioItem;
        }
        @Override
        public final void run()
        {
            this.this$0.removeDialog(3);
            this.this$0.pendingItem = null;
            this.this$0.trackInfoTask = null;
            this.this$0.trackInfoTitle = this.val$audioItem.title;
            // This fallback shows only the item's own title and description.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$audioItem.description;
            this.this$0.trackInfoScrollY = 0;
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable
        implements Runnable
    {
        final Audio194600 this$0;

        TrackInfoErrorRunnable(Audio194600 audio194600)
        {
            this.this$0 = audio194600;
        }
        @Override
        public final void run()
        {
            // Dialog 3 is removed before the failure is shown; the toast duration 1 means
            // Toast.LENGTH_LONG.
            this.this$0.removeDialog(3);
            Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
