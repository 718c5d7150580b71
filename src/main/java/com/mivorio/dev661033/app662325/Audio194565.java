/*
 * Sets up playlist 194565 as an AudioPlaylistActivity screen and provides the objects it uses for
 * track details. Reading and storing the current playlist are both delegated to static methods of
 * Audio194565_PlaylistManager. A detail request ends in one of four helpers, each made new per
 * call. TrackLoadCallback passes stream info on to showTrackInfo, and TrackInfoCallback and
 * TrackInfoRunnable fill the activity's track-info fields before opening dialog 2.
 * TrackInfoFailureRunnable removes dialog 3 and shows a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194565: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194565 extends AudioPlaylistActivity {

    public Audio194565() {
        // The title, asset path, arrays and manager class passed here all carry the number 194565.
        super(R.string.Audio194565_activity_title, "Audio194565/playlist_662325_661033_194565",
                R.array.Audio194565_track_files, R.array.Audio194565_track_titles,
                R.array.Audio194565_track_descriptions, R.array.Audio194565_track_types,
                Audio194565_PlaylistManager.class);
    }

    /**
     * The playlist is kept behind static calls on the manager class, not in a field of this
     * activity.
     */
    @Override
    Playlist getManagerPlaylist() {
        return Audio194565_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194565_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each helper keeps this activity, and all but the failure runnable keep one item, so each
     * result is applied to the item it was created for.
     */
    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createBlankInfoRunnable(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoErrorRunnable() {
        return new TrackInfoFailureRunnable(this);
    }

    static final class TrackLoadCallback implements HtmlFetchTask.ResultCallback {

        final Audio194565 activity;
        final AudioItem item;

        TrackLoadCallback(Audio194565 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override public final void onResult(ShoutcastInfo result) {
            activity.showTrackInfo(item, result);
        }

        @Override public final void onError(String badHtml, int errorCode) {
            // Only error codes -3 and -1 keep the returned text.
            switch (errorCode) {
                case -3:
                case -1:
                    break;
                default:
                    return;
            }
            // Reached only from the -3 and -1 cases, because the default case returns first. The
            // new text overwrites any earlier lastBadHtml.
            activity.lastBadHtml = badHtml;
        }

    }

    /**
     * Copies the tags read for one item into the activity and opens dialog 2.
     */
    static final class TrackInfoCallback implements TrackInfoListener {

        final Audio194565 activity;
        final AudioItem item;

        TrackInfoCallback(Audio194565 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override public final void onTrackInfo(final TrackInfo info) {
            activity.removeDialog(3);
            activity.pendingItem = null;
            activity.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year set to empty
            // strings so that earlier values do not linger.
            if (info != null) {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            }
            else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // The stream field is always emptied and the scroll offset reset to 0 before the
            // dialog opens.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            // The task reference is cleared only after every field is set.
            activity.trackInfoTask = null;
            activity.showDialog(2);
        }

    }

    /**
     * Opens dialog 2 from the item's title and description alone, with all tag and stream fields
     * emptied.
     */
    static final class TrackInfoRunnable implements Runnable {

        final Audio194565 activity;
        final AudioItem item;

        TrackInfoRunnable(Audio194565 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override public final void run() {
            activity.removeDialog(3);
            activity.pendingItem = null;
            // The task is cleared before the fields are set here.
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
     * Removes dialog 3 and shows a long toast. It does not clear pendingItem or trackInfoTask as
     * the other two helpers do.
     */
    static final class TrackInfoFailureRunnable implements Runnable {

        final Audio194565 activity;

        TrackInfoFailureRunnable(Audio194565 activity) {
            this.activity = activity;
        }

        @Override public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
