package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The track list as a screen shows it: a RecyclerView with the screen's row layout.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private final List<String> calls = new ArrayList<>();

    @Test
    public void listsThePlaylistsRowsAndMarksTheCurrentTrack() {
        Activity activity = Robolectric.setupActivity(LauncherActivity.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.folder = "Audio194563/playlist_662325_661033_194563";
        expander.id = activity.getPackageName() + ".Audio194563";
        Playlist playlist = expander.fromResources(activity, R.array.Audio194563_track_files, R.array.Audio194563_track_titles,
                R.array.Audio194563_track_descriptions, R.array.Audio194563_track_types).build();
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_audio194563);
        list.setAdapter(adapter);
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        assertEquals("Tone A", title(list, 0));
        assertEquals(activity.getString(R.string.row_mark_playing, "Tone B"), title(list, 1));
        assertEquals("A remote sound file.", ((TextView) list.getChildAt(2).findViewById(R.id.row_description)).getText().toString());
        assertEquals(playlist.getItem(2), adapter.getItem(2));

        list.getChildAt(2).performClick();
        list.getChildAt(0).createContextMenu(new ContextMenuBuilder(activity));
        assertEquals("[click 2, menu 0]", calls.toString());
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }
}
