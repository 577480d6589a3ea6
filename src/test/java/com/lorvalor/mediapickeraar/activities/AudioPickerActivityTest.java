/*
 * Drives the audio picker under Robolectric against a fake media store seeded with three
 * WAV-backed rows, two flagged as music and one not. setUp writes the files and rows and fixes the
 * shadow player's reported length. Each test then builds activities, idles the main looper so
 * posted work lands, and reads row views through row and text. The first test follows the round
 * trip from the preview screen's permission request to the picker's result and back into the
 * preview settings; the second checks how play state passes between rows and how the folder
 * spinner filters.
 */
package com.lorvalor.mediapickeraar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrelio.raindrop.PreviewActivity;
import com.dalrelio.raindrop.R;
import com.google.gson.Gson;
import com.lorvalor.media.objects.ImageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import app.picker.adapters.AudioListAdapter;
import testutil.FakeMediaStore;
import testutil.Screen;
import testutil.Wav;

/** Picking music from the preview's add-music button, playing a row, the folder spinner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioPickerActivityTest {
    /**
     * Files behind the Rain and Storm rows; their paths are what the picker must hand back as the
     * "path" extra.
     */
    File rain, storm;

    /** A 44100 Hz mono 16-bit WAV of a 440 Hz tone. */
    static File writeWav(File file, double seconds) throws IOException {
        // Returns the written file so setUp can both register its path and keep it in a field.
        return Wav.write(file, 1, seconds, i -> Wav.tone(16000, i));
    }

    /**
     * Puts one audio row into the store the resolver is routed to after FakeMediaStore.install;
     * is_music and date_added decide which rows the picker lists and in what order.
     */
    static void insert(Uri uri, String title, File file, long durationMs, int isMusic, long added) {
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("_data", file.getPath());
        row.put("duration", durationMs);
        row.put("is_music", isMusic);
        row.put("date_added", added);
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, row);
    }

    @Before
    public void setUp() throws IOException {
        // Installed first so the inserts below land in the fake store.
        FakeMediaStore.install();
        File music = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Music");
        rain = writeWav(new File(music, "calm/rain.wav"), 2);
        storm = writeWav(new File(music, "loud/storm.wav"), 3);
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // date_added 2 for Rain and 1 for Storm makes Rain newer, so it is listed first; Storm's
        // 3725000 ms is 3725 s, that is 1 h 2 min 5 s, shown as 01:02:05.
        insert(audio, "Rain", rain, 2000, 1, 2);
        insert(audio, "Storm", storm, 3725000, 1, 1);
        // Ringtone is the newest row but has is_music 0, so the music-only list leaves it out and
        // shows two rows.
        insert(audio, "Ringtone", writeWav(new File(music, "calm/ring.wav"), 1), 1000, 0, 3);
        // The host's player: every file opens as a 2 s track, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    static void idle() {
        // Robolectric queues main-thread work instead of running it, so loads and posted UI
        // updates only happen when this drains the queue.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AudioListAdapter.AudioViewHolder row(AudioPickerActivity picker, int position) {
        // Returns null for a position that is not laid out; callers here only ask for the two
        // visible rows.
        return (AudioListAdapter.AudioViewHolder) picker.recyclerView.findViewHolderForAdapterPosition(position);
    }

    static String text(AudioPickerActivity picker, int position) {
        AudioListAdapter.AudioViewHolder holder = row(picker, position);
        // Joined with one space to match expected strings such as "Rain 00:00:02".
        return holder.titleView.getText() + " " + holder.durationView.getText();
    }

    @Test
    public void pickedTrackBecomesThePreviewsMusic() throws IOException {
        // The preview needs a real image to open, so a small solid PNG is written and registered
        // in the images store; its row id becomes the ImageObject's id.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues image = new ContentValues();
        image.put("_data", photo.getPath());
        Uri imageUri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        // The preview reads its image from a Gson-serialised ImageObject under the "ImageObject"
        // extra, built from the inserted row's id and the file path.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra("ImageObject",
                new Gson().toJson(new ImageObject(Long.parseLong(imageUri.getLastPathSegment()), photo.getPath())));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, start).setup().get();
        idle();

        // Without the storage permission the button asks for it; once granted, the next tap opens the picker.
        preview.findViewById(R.id.add_audio_button).performClick();
        // 200 is the permission request code the preview uses; no activity is started yet because
        // the permission is missing.
        assertEquals(200, shadowOf(preview).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        preview.findViewById(R.id.add_audio_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult opened =
                shadowOf(preview).getNextStartedActivityForResult();
        // 101 is the request code the picker's result must come back under for the preview to
        // treat it as music.
        assertEquals(101, opened.requestCode);
        assertEquals(AudioPickerActivity.class.getName(), opened.intent.getComponent().getClassName());

        // Built from the very intent the preview launched, so any extras it sets reach the picker.
        AudioPickerActivity picker = Robolectric.buildActivity(AudioPickerActivity.class, opened.intent).setup().get();
        idle();
        // Music only, newest first, with the duration as hh:mm:ss.
        assertEquals(2, picker.adapter.getItemCount());
        assertEquals("Rain 00:00:02", text(picker, 0));
        assertEquals("Storm 01:02:05", text(picker, 1));

        // Tapping the row body, not the play button, picks the track and finishes the picker.
        row(picker, 1).mainLayout.performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(storm.getPath(), result.getStringExtra("path"));
        assertEquals("Storm", result.getStringExtra("title"));
        // Storm is the second row inserted in setUp, so the fake store gave it id 2.
        assertEquals(2L, result.getLongExtra("id", 0));
        assertEquals(3725000, result.getIntExtra("duration", 0));

        // Hands the picker's result back to the preview under the request code it was opened with,
        // as if the picker had returned.
        shadowOf(preview).receiveResult(opened.intent, Activity.RESULT_OK, result);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.audio_path_cont).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.audio_button_cont).getVisibility());
        assertEquals("Storm", ((TextView) preview.findViewById(R.id.audio_path_text)).getText().toString());
        assertEquals(storm.getPath(), preview.toolsPanel.settings.audioPath);

        preview.findViewById(R.id.remove_audio_button).performClick();
        assertEquals(View.GONE, preview.findViewById(R.id.audio_path_cont).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.audio_button_cont).getVisibility());
        // Removing the music clears the stored path to an empty string rather than null.
        assertEquals("", preview.toolsPanel.settings.audioPath);
    }

    /** The row's play button shows the given animated icon. */
    static void assertIcon(int id, AudioListAdapter.AudioViewHolder holder) {
        assertTrue(holder.playButton.getDrawable() instanceof AnimatedVectorDrawable);
        // getCreatedFromResId tells which animated drawable resource was set, which separates the
        // play icon from the stop icon.
        assertEquals(id, shadowOf(holder.playButton.getDrawable()).getCreatedFromResId());
    }

    static Spinner findSpinner(View view) {
        // Depth-first search of the view tree; returns the first Spinner it meets, or null if
        // there is none.
        if (view instanceof Spinner) return (Spinner) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = findSpinner(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void playButtonPlaysAndStopsAndTheFolderSpinnerNarrowsTheList() throws IOException {
        // Started without an intent, so the picker runs with no extras.
        AudioPickerActivity picker = Robolectric.buildActivity(AudioPickerActivity.class).setup().get();
        idle();

        AudioListAdapter.AudioViewHolder first = row(picker, 0);
        first.playButton.performClick();
        // The icon switches on the click itself, before idle; playback only starts once the queued
        // work runs.
        assertIcon(R.drawable.playbut_anim03, first);
        idle();
        assertTrue(picker.mediaPlayer.isPlaying());
        // Playing another row hands the play state over to it.
        AudioListAdapter.AudioViewHolder second = row(picker, 1);
        second.playButton.performClick();
        idle();
        // The first row goes back to the anim04 icon while the second takes anim03, and the
        // adapter's selectedHolder moves to the second row.
        assertIcon(R.drawable.playbut_anim04, first);
        assertIcon(R.drawable.playbut_anim03, second);
        assertTrue(picker.mediaPlayer.isPlaying());
        assertTrue(picker.adapter.selectedHolder == second);
        second.playButton.performClick();
        // Tapping the playing row again stops the player at once, without idling, and clears the
        // selection.
        assertFalse(picker.mediaPlayer.isPlaying());
        assertIcon(R.drawable.playbut_anim04, second);
        assertTrue(picker.adapter.selectedHolder == null);

        Spinner spinner = findSpinner(picker.getWindow().getDecorView());
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) names.add((String) spinner.getItemAtPosition(i));
        assertEquals(picker.getString(R.string.all), names.get(0));
        // The "all" entry plus one entry per folder holding audio rows: calm and loud.
        assertEquals(3, names.size());
        spinner.setSelection(names.indexOf("loud"));
        idle();
        // Only storm.wav lives under loud, so the list shrinks to Storm.
        assertEquals(1, picker.adapter.getItemCount());
        assertEquals("Storm 01:02:05", text(picker, 0));
        spinner.setSelection(0);
        idle();
        assertEquals(2, picker.adapter.getItemCount());

        // The rows fall in from their first frame; no frame clock runs here, so they are ended after it.
        Screen.save(picker, "audio_picker");
        for (int i = 0; i < picker.recyclerView.getChildCount(); i++) picker.recyclerView.getChildAt(i).clearAnimation();
        Screen.save(picker, "audio_picker");
    }
}
