/*
 * Runs SetRingtoneService once per request and checks that the track becomes the default ringtone,
 * notification or alarm sound. The set helper starts the service with an AudioItem, the folder
 * Audio539249 and a RingtoneManager type, then waits for its single broadcast. assertSet follows
 * the new default URI to its MediaStore row and compares the stored file with the expected bytes.
 * A TestServer supplies remote tracks and failing responses.
 */
package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TestServer server = new TestServer();

    /**
     * Empty; it declares the IOException that TestServer's constructor can throw in the field
     * initializer.
     */
    public SetRingtoneServiceTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Starts the service as the screens do and returns its broadcast, which must be the expected one. */
    private Intent set(AudioItem item, int type, String expected) {
        // Listening starts before the service runs, so a broadcast sent during startCommand is not
        // missed.
        Broadcasts broadcasts = new Broadcasts(context, SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        Robolectric.buildService(SetRingtoneService.class, new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio539249")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type)).create().startCommand(0, 1);
        // Waits for the expected action; the next line then requires it to be the only broadcast,
        // compared by its last dotted segment, e.g. RINGTONE_SET.
        Intent result = broadcasts.await(expected);
        assertEquals(expected.substring(expected.lastIndexOf('.') + 1), broadcasts.actions());
        return result;
    }

    /** The type's default sound is a MediaStore row of that kind whose file, in the type's shared folder, holds the track. */
    private void assertSet(int type, String directory, String flag, byte[] content) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // Queries only the file path and the type's flag column; the flag must read 1.
        try (Cursor row = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            // Robolectric's MediaStore files its rows under getExternalStorageDirectory, not its public directories.
            assertEquals(new File(Environment.getExternalStorageDirectory(), directory), file.getParentFile());
            assertArrayEquals(content, Files.readAllBytes(file.toPath()));
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void assetTrackBecomesRingtoneNotificationAndAlarm() throws Exception {
        byte[] tone;
        // The expected bytes are the asset under the folder passed as AUDIO_FOLDER, where the
        // ASSET item "tone.wav" is looked up.
        try (InputStream in = context.getAssets().open("Audio539249/tone.wav")) {
            tone = in.readAllBytes();
        }
        AudioItem item = new AudioItem("Tone", "", "tone.wav", AudioItem.TrackType.ASSET);
        set(item, RingtoneManager.TYPE_RINGTONE, SetRingtoneService.RINGTONE_SET);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, tone);
        set(item, RingtoneManager.TYPE_NOTIFICATION, SetRingtoneService.RINGTONE_SET);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, tone);
        set(item, RingtoneManager.TYPE_ALARM, SetRingtoneService.RINGTONE_SET);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, tone);
    }

    @Test
    public void remoteTrackIsDownloadedAndSet() throws Exception {
        byte[] body = "ID3 remote track".getBytes();
        // The stored file must hold exactly these served bytes.
        server.serve("/songs/track.mp3", 200, "audio/mpeg", body);
        set(new AudioItem("Remote", "", server.url("/songs/track.mp3"), AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_NOTIFICATION, SetRingtoneService.RINGTONE_SET);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, body);
    }

    @Test
    public void unreadableTrackEndsInErrorAndKeepsTheDefault() {
        // A known default is set first so the test can show that failures leave it untouched.
        Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/7");
        server.serve("/broken.mp3", 500, "text/plain", new byte[0]);
        String missing = set(new AudioItem("Gone", "", "gone.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE,
                SetRingtoneService.ERROR).getStringExtra(SetRingtoneService.ERROR_MESSAGE);
        String failed = set(new AudioItem("Broken", "", server.url("/broken.mp3"), AudioItem.TrackType.FILE), RingtoneManager.TYPE_RINGTONE,
                SetRingtoneService.ERROR).getStringExtra(SetRingtoneService.ERROR_MESSAGE);
        // The missing asset's message begins with unable_to_set_sound formatted with an empty
        // argument and names the file, and the HTTP failure's message contains 500.
        assertTrue(missing, missing.startsWith(context.getString(R.string.unable_to_set_sound, "")) && missing.contains("gone.wav"));
        assertTrue(failed, failed.contains("500"));
        assertEquals("content://media/internal/audio/media/7", RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE).toString());
    }
}
