package com.mivorio.dev661033.app662325;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The design of the audio screens that show a playlist and its track info: the list, loaded
 * through the screen's own playlist manager (its saved file while younger than a day, else
 * expanded from the screen's arrays and saved), and the track info of the long-press menu. Each
 * screen gives its ids, its manager's playlist slot and the four track-info helpers it creates.
 */
public abstract class AudioPlaylistActivity extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static final String PKG = "com.mivorio.dev661033.app662325";
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";
    private static final long ONE_DAY = 86400000L;

    private final int titleRes;
    private final String folder;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int trackTypesRes;
    private final Class<?> managerClass;

    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistAdapter adapter;
    private Playlist playlist;

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** The item whose track info is being fetched, saved as "GettingTrackInfo". */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /** The last stream address that gave no status page; its info is shown blank without a fetch. */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    protected AudioPlaylistActivity(@StringRes int titleRes, String folder, @ArrayRes int filesRes,
            @ArrayRes int titlesRes, @ArrayRes int descriptionsRes, @ArrayRes int trackTypesRes, Class<?> managerClass) {
        this.titleRes = titleRes;
        this.folder = folder;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.trackTypesRes = trackTypesRes;
        this.managerClass = managerClass;
    }

    /** The playlist the screen's manager holds: the one it loaded or expanded last. */
    abstract Playlist getManagerPlaylist();

    /** Hands the screen's manager the playlist it expands. */
    abstract void setManagerPlaylist(Playlist playlist);

    /** Shows the status of a live stream once its status page is read. */
    abstract HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item);

    /** Shows the tags of a file once they are read. */
    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    /** Shows the info of an item whose file can't be opened: its title and description only. */
    abstract Runnable createBlankInfoRunnable(AudioItem item);

    /** Closes the progress dialog and tells that there is no track to show info of. */
    abstract Runnable createInfoErrorRunnable();

    @Override
    protected final String getActivityTitle() {
        return getString(titleRes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        return false;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row);
        adapter.rowActions = false;
        recyclerView.setAdapter(adapter);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item makes the restored progress dialog's onPrepareDialog start the
            // lookup again after a rotation.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The prefix carries the screen's simple class name, so each screen hears only its own
        // manager. It must match the action prefix built in managerIntent.
        String prefix = PKG + "." + getClass().getSimpleName() + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        // Sent after the receiver is registered, so the manager's answer can't arrive unheard.
        loadPlaylist();
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the info is shown. Otherwise it is not
        // saved and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    }

    private Intent managerIntent(String action) {
        Intent intent = new Intent(PKG + "." + getClass().getSimpleName() + ".PlaylistManager.action." + action, null,
                this, managerClass);
        // One saved file per screen, named after its simple class name.
        intent.putExtra(EXTRA + "FILENAME", getClass().getSimpleName() + "_playlist.json");
        return intent;
    }

    /** Asks the manager for the saved playlist; one older than a day comes back as not loaded. */
    private void loadPlaylist() {
        Intent intent = managerIntent("LOAD");
        // Passed as 86400000 ms, i.e. 24 × 60 × 60 × 1000. An older file is answered with
        // PLAYLIST_NOT_LOADED.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY);
        startService(intent);
    }

    /** Has the manager build the playlist from the screen's arrays, then save it. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = folder;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The full class name. AudioService opens this class from its notification, so the id must
        // stay a screen class name.
        expander.id = getClass().getName();
        // The manager holds the unexpanded playlist before the EXPAND intent leaves.
        setManagerPlaylist(expander.build());
        Intent intent = managerIntent("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", filesRes);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titlesRes);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsRes);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesRes);
        // Saved so that later loads within a day read the file instead of expanding again.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED leads to an expansion, whose PLAYLIST_EXPANDED comes back here and fills
            // the list.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (getManagerPlaylist() != null) {
                // Loaded or expanded: the manager holds the playlist
                playlist = getManagerPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    }

    /** A tap does nothing: these screens show their tracks and their info, they play none. */
    @Override
    public void onItemClick(int position) {
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {
        AudioItem item = adapter.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group marks this entry as track info. The item id carries the row position,
            // which onContextItemSelected reads back.
            menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = adapter.getItem(item.getItemId());
        // Menu items of other groups fall through, and so does a position that no longer has an
        // item.
        if (item.getGroupId() == Menu.FIRST + 5 && audioItem != null) {
            pendingItem = audioItem;
            // Dialog 3 is the progress dialog. Its onPrepareDialog starts the lookup for
            // pendingItem.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // track information dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear the flag, so a recreated screen does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling also forgets the item, so a rotation does not start the lookup again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fields are filled only while the dialog is meant to be shown and its view exists.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            if (showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                // The restored scroll is posted so that it runs after layout, when the text height is known.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == 3) {
            // Streams are asked for their status page, unless the address gave none last time; files
            // have their tags read by a background task.
            AudioItem item = pendingItem;
            if (item == null) {
                // Without an item, for example after a cancel, only the error runnable runs.
                handler.post(createInfoErrorRunnable());
            } else if (item.type.isLiveStream()) {
                // A null uri, or the address that last gave no status page, is shown from the item
                // alone without a fetch.
                if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                    HtmlFetchTask fetchTask = new HtmlFetchTask(createStreamInfoCallback(item));
                    trackInfoTask = fetchTask;
                    fetchTask.execute(item.uri);
                } else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(createTrackInfoListener(item));
                trackInfoTask = assetTask;
                try {
                    // The playlist's folder is used once it has arrived, otherwise the screen's
                    // own folder. The asset is opened on this thread; only the tag reading runs in
                    // the task.
                    assetTask.execute(getAssets().openFd((playlist != null ? playlist.folder : folder) + "/" + item.uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Clearing the task and item keeps a rotation from retrying an asset that
                    // can't be opened.
                    trackInfoTask = null;
                    pendingItem = null;
                    handler.post(createBlankInfoRunnable(item));
                }
            } else {
                RemoteInfoTask remoteTask = new RemoteInfoTask(createTrackInfoListener(item));
                trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
            }
        }
    }

    /** Shows a field of the track info dialog with its heading and line, or hides them when it is empty. */
    private boolean showField(int headingId, int lineId, int textId, String value) {
        // Null and "" both hide the heading, the line and the text.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
        return visibility == View.VISIBLE;
    }

    /**
     * Stream info adds the current song title under the station title, then the status, listener
     * counts and bitrate. Artist, album and year are left empty: only the tags of a file fill them.
     */
    private void initTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String br = System.getProperty("line.separator");
        StringBuilder shoutcast = new StringBuilder();
        trackInfoTitle = audioItem.title;
        // Compared by identity: only the shared empty info leaves the stream text empty, which
        // hides that field.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            if (shoutcastInfo.getSongTitle().length() > 0) {
                // For "Radio" playing "Song", the title becomes "Radio", two line breaks, then
                // "Song".
                trackInfoTitle = audioItem.title + br + br + shoutcastInfo.getSongTitle();
            }
            // A stream status of 0 reads as offline, any other value as online.
            shoutcast.append(getString(shoutcastInfo.streamStatus == 0
                    ? R.string.metadata_status_offline : R.string.metadata_status_online)).append(br);
            shoutcast.append(getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(br);
            shoutcast.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(br);
            shoutcast.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(br);
            shoutcast.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
        }
        // Empty strings here hide these three fields in showField.
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
        trackInfoShoutcast = shoutcast.toString();
    }

    /**
     * Callable from background callbacks: the UI work is posted to the handler, which swaps the
     * progress dialog (3) for the info dialog (2).
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Cleared at once, even before the post runs, so a save in between does not restart the
        // lookup.
        trackInfoTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removed rather than dismissed, so the next showDialog(3) builds a fresh dialog
                // and runs its prepare again.
                removeDialog(3);
                initTrackInfo(audioItem, shoutcastInfo);
                // New info always opens scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }
}
