/*
 * Runs SetRingtoneService's work on the test thread: the service is built under Robolectric and
 * onHandleIntent is called directly with an asset track, its asset folder and the alarm type. A
 * local receiver registered beforehand records the actions of the RINGTONE_SET and ERROR
 * broadcasts. The main looper is then idled so those broadcasts are delivered. The test checks
 * that RINGTONE_SET came first, that the default alarm URI opens to the same bytes as the asset,
 * and that its MediaStore row is marked as an alarm under the Alarms directory.
 */
package com.ixlerel.dev14624.app1071807;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every action and extra name is the service's class name, a dot, then a suffix such as
     * RINGTONE_SET or AUDIO_FOLDER.
     */
    private static final String PFX = "com.ixlerel.dev14624.app1071807.SetRingtoneService.";
    /**
     * The asset folder holding the track; the copy is compared with FOLDER + "/high-tone.wav".
     */
    private static final String FOLDER = "Audioplayer_1608104154_6031455467";

    @Test
    public void anAssetTrackIsCopiedToTheAlarmsRegisteredAsAnAlarmAndMadeTheDefaultAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PFX + "RINGTONE_SET");
        filter.addAction(PFX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service runs, so neither the success nor the error broadcast can
        // be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PFX + "AUDIO_ITEM", new AudioItem("High", null, "high-tone.wav", AudioItem.TrackType.ASSET))
                .putExtra(PFX + "AUDIO_FOLDER", FOLDER)
                .putExtra(PFX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // Calling onHandleIntent directly runs the copy synchronously, instead of on the service's
        // worker thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so received stays empty until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // get(0) throws if nothing arrived; an ERROR broadcast arriving first fails the equality.
        assertEquals(PFX + "RINGTONE_SET", received.get(0));
        // The service has made the copied file the default alarm, so this URI points at its
        // MediaStore entry.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream asset = app.getAssets().open(FOLDER + "/high-tone.wav");
             InputStream copy = app.getContentResolver().openInputStream(alarm);
             Cursor registered = app.getContentResolver().query(alarm, null, null, null, null)) {
            // The alarm must be a byte-for-byte copy of the asset.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            assertTrue(registered.moveToFirst());
            // IS_ALARM must be 1 and RELATIVE_PATH must be the Alarms directory, so the file
            // counts as an alarm in the right place.
            assertEquals(1,
                    registered.getInt(registered.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
            assertEquals(Environment.DIRECTORY_ALARMS,
                    registered.getString(registered.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
        }
    }
}
