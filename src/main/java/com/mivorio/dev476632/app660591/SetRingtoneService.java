/*
 * Runs on the IntentService's worker thread, one request at a time. onHandleIntent reads the
 * track, folder and ringtone type from the intent. copyToMediaStore inserts a MediaStore audio row
 * and copies the track's bytes into it, and the content URI it returns becomes the default sound
 * of that type. Every request ends with one local broadcast, carrying CATEGORY_DEFAULT, that
 * reports the outcome.
 */
package com.mivorio.dev476632.app660591;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies the chosen track where the ringtone manager can use it and sets it as the ringtone,
 * notification or alarm sound; answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev476632.app660591.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        // Without a type extra, the track becomes the phone ringtone.
        int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                : RingtoneManager.TYPE_RINGTONE;
        // Starts as the failure answer and is replaced only after the sound is set, so every early
        // exit reports ERROR.
        String result = BROADCAST_ERROR;
        // A null intent, an item without a URI, or a live stream skips the copy and answers ERROR.
        if (item != null && item.uri != null && !item.type.isLiveStream()) {
            try {
                Uri ringtone = copyToMediaStore(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
                result = BROADCAST_RINGTONE_SET;
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** Adds the track to the shared sounds of its kind (Ringtones, Notifications or Alarms). */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Example: TYPE_ALARM goes to Alarms and TYPE_NOTIFICATION to Notifications; any other
        // type value goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        // The file name is the URI's last path segment; for example, "tones/bell.mp3" gives
        // "bell.mp3".
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // For each of the three known types exactly one flag is true, matching the chosen
        // directory; any other type value leaves all three false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Unable to add " + item.uri + " to " + directory);
        }
        // Assets are opened relative to the folder when one is given, so folder "audio" and
        // "bell.mp3" give "audio/bell.mp3"; other items are fetched from their URL.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
             OutputStream out = getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | SecurityException e) {
            // The inserted row is deleted, so a failed copy leaves no empty entry in the media
            // store.
            getContentResolver().delete(uri, null, null);
            throw e;
        }
        return uri;
    }
}
