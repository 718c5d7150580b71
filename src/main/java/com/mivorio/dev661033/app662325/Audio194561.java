/*
 * Connects playlist 194561 to the shared AudioPlaylistActivity screen through its resources, its
 * playlist manager and four helper types. The playlist is held by Audio194561_PlaylistManager and
 * reached through its static getCurrentPlaylist and setCurrentPlaylist. For a track-info request,
 * the stream path hands a ShoutcastInfo to showTrackInfo, and the tag path and the no-lookup path
 * fill the track-info fields and open dialog 2. The failure path removes dialog 3 and shows a
 * toast. Every helper takes this activity in its constructor, and all but the error task also take
 * one AudioItem.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * The audio screen of playlist 194561: its track list and the track info of its long-press menu
 * (AudioPlaylistActivity), through its own playlist manager and its own track-info helpers.
 */
public class Audio194561 extends AudioPlaylistActivity {

    public Audio194561() {
        // Title, asset path, the four track arrays and the manager class all belong to playlist
        // 194561.
        super(R.string.Audio194561_activity_title, "Audio194561/playlist_662325_661033_194561",
                R.array.Audio194561_track_files, R.array.Audio194561_track_titles,
                R.array.Audio194561_track_descriptions, R.array.Audio194561_track_types,
                Audio194561_PlaylistManager.class);
    }

    /**
     * Both playlist methods delegate to static calls on the manager class, so no playlist is held
     * by this activity object.
     */
    @Override
    Playlist getManagerPlaylist() {
        return Audio194561_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio194561_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        return new TrackInfoFetchCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoReceiver(this, item);
    }

    @Override
    Runnable createBlankInfoRunnable(AudioItem item) {
        return new ClearTrackInfoTask(this, item);
    }

    @Override
    Runnable createInfoErrorRunnable() {
        return new TrackInfoErrorTask(this);
    }

    /**
     * Sends stream results for one item back to this screen.
     */
    static final class TrackInfoFetchCallback implements HtmlFetchTask.ResultCallback {
        private final Audio194561 owner;
        private final AudioItem item;

        TrackInfoFetchCallback(Audio194561 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo info) {
            owner.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String document, int failCode) {
            // Codes -3 and -1 keep the fetched text in lastBadHtml, the newer text replacing the
            // older. For every other code, nothing changes.
            if (failCode == -3 || failCode == -1) {
                owner.lastBadHtml = document;
            }
        }

    }

    /**
     * Applies the tags read for one item and opens dialog 2.
     */
    static final class TrackInfoReceiver implements TrackInfoListener {
        private final Audio194561 owner;
        private final AudioItem item;

        TrackInfoReceiver(Audio194561 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            owner.removeDialog(3);
            owner.pendingItem = null;
            owner.trackInfoTitle = item.title;
            // With a null result, artist, album and year are set to empty strings, so stale values
            // from the last item cannot remain.
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // The stream text is cleared and the scroll offset is reset to 0 on every call,
            // whatever the tags held.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;

            owner.showingTrackInfo = true;
            owner.trackInfoTask = null;

            owner.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 without reading tags, using only the item's title and description.
     */
    static final class ClearTrackInfoTask implements Runnable {
        private final Audio194561 owner;
        private final AudioItem item;

        ClearTrackInfoTask(Audio194561 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            // The task is cleared before the fields are refilled, unlike TrackInfoReceiver, which
            // clears it afterwards.
            owner.pendingItem = null;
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
    }

    /**
     * Only removes dialog 3 and shows the toast, leaving pendingItem, trackInfoTask and the
     * track-info fields untouched.
     */
    static final class TrackInfoErrorTask implements Runnable {
        private final Audio194561 owner;

        TrackInfoErrorTask(Audio194561 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
