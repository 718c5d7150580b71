/*
 * Tests SetRingtoneService by handing it the intent a screen would send and collecting the local
 * broadcasts it answers with. On success, the type's default sound must point at a media store
 * copy the size of the asset. On failure, the test expects an error broadcast, a toast and no
 * default set. listen must run before setAs, or the answers are missed.
 */
package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * SetRingtoneService as a screen starts it: the track, its playlist's asset folder and the sound
 * type (1 ringtone, 2 notification, 4 alarm).
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra key and broadcast action in these tests is this prefix plus a name.
     */
    private static final String PREFIX = "com.mivorio.dev661033.app662325.SetRingtoneService.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Runs the service's onCreate, then calls onHandleIntent directly on the test thread so the
     * work finishes before the method returns. Idling the main looper then delivers whatever was
     * posted there, such as the local broadcast and the toast.
     */
    private void setAs(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio194563/playlist_662325_661033_194563");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers one receiver for both the success and the error action and appends every intent it
     * gets, so a test reads the newest answer at the end of the list.
     */
    private void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void aTrackBecomesTheDefaultSoundOfEachType() throws IOException {
        listen();
        AudioItem tone = new AudioItem("tone_a.wav", AudioItem.TrackType.ASSET, "Tone A", "", "", "", "");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            setAs(tone, types[i]);

            // Each round appends its own answer, so the last entry belongs to the type just set.
            Intent result = broadcasts.get(broadcasts.size() - 1);
            assertEquals(PREFIX + "RINGTONE_SET", result.getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            // The copy in the media store holds the whole track.
            InputStream copy = context.getContentResolver().openInputStream(sound);
            // Compares the byte counts that available() reports for the asset and for the copy the
            // default URI opens.
            assertEquals(context.getAssets().open("Audio194563/playlist_662325_661033_194563/tone_a.wav").available(), copy.available());
            copy.close();
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedGivesError() {
        listen();
        // No missing.wav exists in the asset folder, so the copy cannot be made.
        setAs(new AudioItem("missing.wav", AudioItem.TrackType.ASSET, "Missing", "", "", "", ""), RingtoneManager.TYPE_ALARM);

        Intent result = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "ERROR", result.getAction());
        // startsWith allows further text after the message formatted with the alarm sound's name.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.unable_to_set_sound,
                context.getString(R.string.alarm_sound))));
        // A failed copy leaves the default alarm unset: the URI is still null.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
