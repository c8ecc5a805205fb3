/*
 * Handles one request per intent on the IntentService worker thread. The item, folder and
 * RingtoneManager type come from the intent's extras; the type chooses both the public folder and
 * which media store flag is set. The track is opened through open(), registered with the media
 * store, copied into the new entry and made the default for the type. Any IOException or
 * RuntimeException along the way is logged, and the result broadcast stays ERROR. The broadcast is
 * local and carries no extras.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the phone's ringtone, notification or alarm sound (a RingtoneManager type): copies it into the
 * public folder of that type, registers the copy with the media store as a sound of that type, makes it the
 * type's default, and broadcasts RINGTONE_SET, or ERROR when a step fails. An asset track is read from the list's
 * folder of the assets.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev14624.app1071807.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means a ringtone, and any type other than alarm or notification is filed
        // under Ringtones.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The last path segment names the copy, gives the guessed MIME type and serves as the
        // fallback title.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Starts as the error broadcast and becomes RINGTONE_SET only once the default has been
        // set, so a failure at any step reports ERROR.
        String result = BROADCAST_ERROR;
        try (InputStream in = open(item, folder)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three flags is true for the three known types; for any other type
            // all three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // scoped storage: the media store makes the file in the public folder
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before Q the bytes are written straight to target, so its folder must exist, and
                // DATA tells the media store where the file lies.
                target.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            }
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means no entry was made; throwing here takes the error path before any
            // bytes are copied.
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
            // On Q and later the bytes go into the entry the media store created; before Q they go
            // to the file named in DATA.
            try (OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? getContentResolver().openOutputStream(sound) : new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", e);
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The track's sound: an asset of the list's folder, a local file, or the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(Playlist.assetPath(folder, item));
        } else if (item.isLocal()) {
            // A file: URI is turned into its path; any other local value is taken as a path as it
            // stands.
            return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        return new URL(item.uri).openStream();
    }
}
