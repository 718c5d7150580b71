package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the audio screens of the first group. Each test runs over all of them, since each
 * screen is its own code. A screen is opened from the launcher; the AudioService it binds is a
 * real service, and the intents the screen starts it with are handed to that service as Android
 * would. Robolectric's MediaPlayer reports every track as five seconds long, as a device would for
 * the short sounds of the playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensGroup1Test {

    static final String PKG = "com.mivorio.dev661033.app662325";
    static final List<String> SCREENS = Arrays.asList("Audio194563", "Audio194570", "Audio194572", "Audio194573",
            "Audio194574", "Audio194577", "Audio194578", "Audio194579", "Audio194580", "Audio194581", "Audio194582");
    private static final int TRACK_MILLIS = 5000;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Activity> screenController;
    private int startId;
    /** Services the screen asked to start that are not the AudioService. */
    private final List<Intent> otherServices = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    @After
    public void tearDown() {
        close();
    }

    /** The AudioService as Android runs it: created once, bound by the screens. */
    private void startAudioService() {
        Intent start = new Intent(PKG + ".audio.action.START", null, app, AudioService.class);
        serviceController = Robolectric.buildService(AudioService.class, start).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), service.onBind(start));
    }

    /** Opens a screen the way the user does: a tap on its line in the launcher. */
    @SuppressWarnings("unchecked")
    private Activity open(String name) throws Exception {
        close();
        startAudioService();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(name);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        screenController = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return screenController.get();
    }

    private void close() {
        if (screenController != null) {
            screenController.pause().stop().destroy();
            screenController = null;
        }
        if (serviceController != null) {
            serviceController.destroy();
            serviceController = null;
        }
        otherServices.clear();
        shadowOf(app).clearStartedServices();
    }

    /** Runs the main looper, handing every service start the screen asked for to its service. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                serviceController.withIntent(intent).startCommand(0, ++startId);
            } else {
                otherServices.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    private static String[] array(Activity screen, String name, String kind) {
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name + "_track_" + kind, "array", screen.getPackageName()));
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static View row(Activity screen, int position) {
        RecyclerView recycler = list(screen);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void eachScreenOpensFromTheLauncherAndListsItsTracks() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            assertEquals(name, PKG + "." + name, screen.getClass().getName());
            String[] titles = array(screen, name, "titles");
            String[] descriptions = array(screen, name, "descriptions");
            assertEquals(name, titles.length, list(screen).getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                View row = row(screen, i);
                assertEquals(name, titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
                assertEquals(name, descriptions[i], ((TextView) row.findViewById(R.id.row_description)).getText().toString());
            }
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsShowIt() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            String[] titles = array(screen, name, "titles");
            row(screen, 1).performClick();
            idle();
            assertTrue(name, service.isPlaying());
            assertEquals(name, titles[1], service.getCurrentItem().title);
            assertEquals(name, titles[1], text(screen, R.id.track_title));
            assertEquals(name, TimeFormatter.format(TRACK_MILLIS), text(screen, R.id.time_total));
            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            assertEquals(name, TRACK_MILLIS, seekBar.getMax());

            // The screen follows the playing position while the track plays.
            idleFor(2100);
            int progress = seekBar.getProgress();
            assertTrue(name + " " + progress, progress >= 1000 && progress <= service.getPosition());
            assertEquals(name, TimeFormatter.format(progress), text(screen, R.id.time_current));
        }
    }

    @Test
    public void theButtonsAndTheSeekBarDriveThePlayback() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            row(screen, 0).performClick();
            idle();
            assertTrue(name, service.isPlaying());

            screen.findViewById(R.id.pause).performClick();
            idle();
            assertTrue(name, service.isPaused());
            screen.findViewById(R.id.play).performClick();
            idle();
            assertTrue(name, service.isPlaying());

            screen.findViewById(R.id.next).performClick();
            idle();
            assertEquals(name, 1, service.getPlaylist().getCurrentIndex());
            assertTrue(name, service.isPlaying());
            screen.findViewById(R.id.prev).performClick();
            idle();
            assertEquals(name, 0, service.getPlaylist().getCurrentIndex());

            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
            idle();
            assertEquals(name, 700, service.getPosition());

            shadowOf(screen).clickMenuItem(R.id.stop);
            idle();
            assertTrue(name, service.isStopped());
        }
    }
}
