/*
 * Points the shared playlist screen at one playlist's title, track arrays and path string, and at
 * Audio194637_PlaylistManager, whose static getCurrentPlaylist and setCurrentPlaylist hold the
 * playlist for this screen. The four factory overrides each build a new helper bound to this
 * activity. AudioTrackCallback forwards stream info to showTrackInfo or keeps failed text.
 * AudioInfoCallback and AudioShowRunnable load the trackInfo fields, clear pendingItem and
 * trackInfoTask, and open dialog 2. AudioInfoErrorRunnable closes dialog 3 and shows a toast.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194637: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194637 extends AudioPlaylistActivity {

    /**
     * One fixed set of resources per class; the manager class given here must be the one the two
     * playlist overrides below call.
     */
    public Audio194637() {
        super(R.string.Audio194637_activity_title, "Audio194637/playlist_662325_661033_194637",
                R.array.Audio194637_track_files, R.array.Audio194637_track_titles,
                R.array.Audio194637_track_descriptions, R.array.Audio194637_track_types,
                Audio194637_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio194637_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194637_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        return new AudioTrackCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioInfoCallback(this, item);
    }

    @Override
    Runnable createBlankInfoRunnable(AudioItem item) {
        return new AudioShowRunnable(this, item);
    }

    @Override
    Runnable createInfoErrorRunnable() {
        return new AudioInfoErrorRunnable(this);
    }

    /**
     * A new instance is made per request by createStreamInfoCallback, so selectedItem is the item
     * that request was made for.
     */
    static final class AudioTrackCallback
            implements
            HtmlFetchTask.ResultCallback
    {
        final Audio194637 audioPlayer;
        final AudioItem selectedItem;

        AudioTrackCallback (Audio194637 audioPlayer, AudioItem selectedItem) {
            this.audioPlayer = audioPlayer;
            this.selectedItem = selectedItem;
        }

        @Override
        public final void onResult (ShoutcastInfo info) {
            // The item is passed along with the info, so showTrackInfo knows which track the
            // result belongs to.
            audioPlayer.showTrackInfo(selectedItem, info);
        }

        @Override
        public final void onError (String result, int code) {
            // Only these result codes keep the returned text.
            switch (code) {
                case -3 :
                case -1 :
                    // Case -3 falls through to -1. With no default case, any other code leaves
                    // lastBadHtml unchanged.
                    audioPlayer.lastBadHtml = result;
            }
        }
    }

    /**
     * Fills the trackInfo fields from TrackInfo; a null argument gives empty artist, album and
     * year while title and description still come from selectedItem.
     */
    static final class AudioInfoCallback
            implements
            TrackInfoListener
    {
        final Audio194637 audioPlayer;
        final AudioItem selectedItem;

        AudioInfoCallback (Audio194637 audio, AudioItem selectedItem) {
            this.audioPlayer = audio;
            this.selectedItem = selectedItem;
        }

        @Override
        public final void onTrackInfo (TrackInfo info) {
            audioPlayer.removeDialog(3);

            audioPlayer.pendingItem = null;

            audioPlayer.trackInfoTitle = selectedItem.title;
            if (info != null) {
                audioPlayer.trackInfoArtist = info.artist;
                audioPlayer.trackInfoAlbum = info.album;
                audioPlayer.trackInfoYear = info.year;
            }
            else {
                audioPlayer.trackInfoArtist = "";
                audioPlayer.trackInfoAlbum = "";
                audioPlayer.trackInfoYear = "";
            }
            // Cleared here so that no shoutcast text from an earlier display shows with this
            // track.
            audioPlayer.trackInfoShoutcast = "";
            audioPlayer.trackInfoDescription = selectedItem.description;

            audioPlayer.trackInfoScrollY = 0;

            audioPlayer.showingTrackInfo = true;
            audioPlayer.trackInfoTask = null;
            // Runs last, after every trackInfo field, showingTrackInfo and trackInfoTask are set,
            // so the dialog opens on this item's values.
            audioPlayer.showDialog(2);
        }
    }

    /**
     * Opens dialog 2 with blank metadata: only title and description come from the item, which
     * matches AudioInfoCallback given null.
     */
    static final class AudioShowRunnable
            implements
            Runnable
    {
        final Audio194637 audioPlayer;
        final AudioItem selectedItem;

        AudioShowRunnable (Audio194637 audioPlayer, AudioItem selectedItem) {
            this.audioPlayer = audioPlayer;
            this.selectedItem = selectedItem;
        }

        @Override
        public final void run () {
            audioPlayer.removeDialog(3);

            audioPlayer.pendingItem = null;

            // The task is cleared here, before the fields are filled.
            audioPlayer.trackInfoTask = null;

            audioPlayer.trackInfoTitle = selectedItem.title;
            audioPlayer.trackInfoArtist = "";
            audioPlayer.trackInfoAlbum = "";
            audioPlayer.trackInfoYear = "";
            audioPlayer.trackInfoShoutcast = "";
            audioPlayer.trackInfoDescription = selectedItem.description;

            audioPlayer.trackInfoScrollY = 0;

            audioPlayer.showingTrackInfo = true;
            audioPlayer.showDialog(2);
        }
    }

    /**
     * Only closes dialog 3 and reports the failure; the pending item, task and trackInfo fields
     * are left as they were.
     */
    static final class AudioInfoErrorRunnable
            implements
            Runnable
    {
        final Audio194637 audioPlayer;

        AudioInfoErrorRunnable (Audio194637 audio) {
            this.audioPlayer = audio;
        }

        @Override
        public final void run () {
            audioPlayer.removeDialog(3);

            Toast.makeText(audioPlayer,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
