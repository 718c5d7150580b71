/*
 * Binds the shared playlist screen to the resources of one playlist and to
 * Audio194635_PlaylistManager, and supplies the four objects the base class uses for track info.
 * The playlist is read and stored through getLoadedPlaylist and setLoadedPlaylist, which are
 * static calls on the manager. AudioLoadCallback passes stream results to showTrackInfo.
 * AudioInfoCallback and AudioInfoUpdateTask fill the activity's trackInfo fields, clear
 * pendingItem and trackInfoTask, set showingTrackInfo and open dialog 2. AudioInfoErrorTask
 * removes dialog 3 and shows a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194635: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194635 extends AudioPlaylistActivity {

    /**
     * Resource ids, the path string and the manager class are all fixed here, so one instance
     * always shows this one playlist.
     */
    public Audio194635() {
        super(R.string.Audio194635_activity_title, "Audio194635/playlist_662325_661033_194635",
                R.array.Audio194635_track_files, R.array.Audio194635_track_titles,
                R.array.Audio194635_track_descriptions, R.array.Audio194635_track_types,
                Audio194635_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Uses the manager's loaded-playlist accessor, and setManagerPlaylist writes through the
        // matching setter.
        return Audio194635_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194635_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        return new AudioLoadCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioInfoCallback(this, item);
    }

    @Override
    Runnable createBlankInfoRunnable(AudioItem item) {
        return new AudioInfoUpdateTask(this, item);
    }

    @Override
    Runnable createInfoErrorRunnable() {
        return new AudioInfoErrorTask(this);
    }

    /**
     * Result of the stream fetch for one item: success forwards the ShoutcastInfo, and an error
     * may keep the returned text.
     */
    static final class AudioLoadCallback implements HtmlFetchTask.ResultCallback {
        final Audio194635 activity;
        final AudioItem item;

        AudioLoadCallback(Audio194635 audio194635, AudioItem audioitem)
        {
            activity = audio194635;
            item = audioitem;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastinfo)
        {
            activity.showTrackInfo(item, shoutcastinfo);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Codes -3 and -1 store the text in lastBadHtml; every other code is dropped without
            // any change.
            if(code == -3 || code == -1)
            {
                activity.lastBadHtml = url;
            }
        }
    }

    static final class AudioInfoCallback implements TrackInfoListener {
        final Audio194635 activity;
        final AudioItem item;

        AudioInfoCallback(Audio194635 audio194635, AudioItem audioitem)
        {
            activity = audio194635;
            item = audioitem;
        }

        /**
         * Metadata arrived for the item; if trackinfo is null, artist, album and year become empty
         * strings instead of null.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            activity.removeDialog(3);
            activity.pendingItem = null;
            activity.trackInfoTitle = item.title;
            if(trackinfo != null)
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
            // Shoutcast text is blanked here, so a value from an earlier display is not carried
            // into this dialog.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.trackInfoTask = null;
            // Dialog 2 is opened only after all fields and showingTrackInfo are assigned, so
            // anything it reads during this call already describes this item.
            activity.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description. The result matches
     * AudioInfoCallback when it receives null.
     */
    static final class AudioInfoUpdateTask implements Runnable {
        final Audio194635 activity;
        final AudioItem item;

        AudioInfoUpdateTask(Audio194635 audio194635, AudioItem audioitem)
        {
            activity = audio194635;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            activity.pendingItem = null;
            // The task is cleared before the fields are set, unlike AudioInfoCallback, which clears it
            // after setting them.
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
    }

    /**
     * The failure path removes dialog 3 and shows a toast. pendingItem, trackInfoTask and the
     * trackInfo fields are left as they were.
     */
    static final class AudioInfoErrorTask implements Runnable {
        final Audio194635 activity;

        AudioInfoErrorTask(Audio194635 audio194635)
        {
            activity = audio194635;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // Duration 1 equals Toast.LENGTH_LONG.
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
