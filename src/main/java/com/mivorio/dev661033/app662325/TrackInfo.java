package com.mivorio.dev661033.app662325;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file. A tag the file does not hold is an empty string, never null.
 */
final class TrackInfo {

    /**
     * One shared instance, so every file without tags gets the same object.
     */
    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "");

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The shared info of a file with no tags or one that cannot be read. */
    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the tags from a retriever whose data source is set. A file without any of these tags
     * gives the empty info.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The joined tags are empty only when all four are empty. A file with no tags then gets
        // the shared EMPTY instead of a new object.
        if ((title + artist + album + year).length() == 0) {
            return EMPTY;
        }
        return new TrackInfo(title, artist, album, year);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for a tag the file lacks. Mapping it to "" keeps the rule
        // that no field is null.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
