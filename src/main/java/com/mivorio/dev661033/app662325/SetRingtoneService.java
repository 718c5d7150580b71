/*
 * Runs on the IntentService worker thread, one intent at a time. The extras give the item, its
 * asset folder and the sound type. The type picks a display name, a shared folder and a
 * media-store flag column. The track's bytes then go into a new media-store entry by one of two
 * routes, depending on platform level, and the entry is made the type's default only after it
 * exists. Every failure ends in broadcastError, and toasts are posted to the main thread because
 * this work runs off it.
 */
package com.mivorio.dev661033.app662325;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: it adds a copy of the
 * track (from the playlist's asset folder, or from its address) to the media store, in the shared
 * folder of that sound type, and sets it as the default of the type. It ends with the local
 * broadcast RINGTONE_SET, or ERROR, and a toast that says which.
 */
public class SetRingtoneService extends IntentService {

    /**
     * These are the extra and action names; the intents that start this service and the receivers
     * of its broadcasts must use the same strings.
     */
    private static final String AUDIO_ITEM = "com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app662325.SetRingtoneService.ERROR";

    /**
     * Bound to the main looper, so toasts, which need a looper thread, can be shown from the
     * worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing extra reads as 0, which is none of TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM, so it ends in the invalid-parameters error.
        int type = intent.getIntExtra(RINGTONE_TYPE, 0);
        String typeName;
        String directory;
        String column;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                broadcastError(getString(R.string.error_invalid_parameters));
                return;
        }
        try {
            InputStream in = openTrack(item, folder);
            // The last path segment is both the file name and the source of the MIME type: a uri
            // ending in /song.mp3 gives the name song.mp3 and the extension mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // The chosen type's column, such as IS_RINGTONE, is set to true so the media store
            // lists the entry as that kind of sound.
            values.put(column, true);
            Uri soundUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A failed insert leaves the input stream open, so it is closed here before
                // returning.
                if (soundUri == null) {
                    in.close();
                    broadcastError(getString(R.string.unable_to_set_sound, typeName));
                    return;
                }
                copy(in, getContentResolver().openOutputStream(soundUri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is not checked, since the folder may already exist; a real failure
                // surfaces when the file is opened.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath chooses the media table that matches the file's location,
                // and the DATA column points the entry at the file just written.
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (soundUri == null) {
                    broadcastError(getString(R.string.unable_to_set_sound, typeName));
                    return;
                }
            }
            // Setting the default needs the entry's URI, so it comes only after a successful
            // insert and copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

            Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            showToast(getString(R.string.sound_set, item.title, typeName));
        } catch (IOException | RuntimeException e) {
            broadcastError(getString(R.string.unable_to_set_sound, typeName) + ": " + e.getMessage());
        }
    }

    /** Asset tracks come from the playlist's asset folder, the others from their address. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Asset items are opened from the app's assets, prefixed by the folder unless it is null
        // or empty: folder podcasts and uri ep1.mp3 give podcasts/ep1.mp3.
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        return HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
    }

    /**
     * Takes ownership of both streams, which its finally block closes, the output first.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop; the 8 KB buffer is reused for
            // each chunk.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * The ERROR broadcast carries no extras, so the user sees the message only through the toast.
     */
    private void broadcastError(String message) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        showToast(message);
    }

    private void showToast(final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
