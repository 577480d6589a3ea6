package com.dalrelio.raindrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.SeekBar;
import android.widget.Spinner;

import app.media.audio.AudioMixer;
import app.media.audio.RingBuffer;
import app.muxer.AudioMixerBridge;
import app.preview.RenderManager;
import app.ui.output.ResSpinnerAdapter;
import org.robolectric.shadows.ShadowAlertDialog;
import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.LockSupport;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLExt;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.render.fragment.ProgressFragment;
import app.ui.ShareFragment;

import com.google.gson.Gson;
import com.lorvalor.gl.SettingObj;
import com.lorvalor.media.objects.FilterObject;
import com.lorvalor.media.objects.ImageObject;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.render.RenderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import testutil.FakeMediaStore;
import testutil.Screen;
import testutil.Wav;

/**
 * The render job: RenderActivity from the preview's extras through the resolution and output
 * screens, RenderService, the encoders and the muxer, to the share screen. The device's encoder is
 * the test's part: ShadowMediaCodec codecs that copy input to output, and for the surface input of
 * the video encoder, one frame per eglSwapBuffers and an end-of-stream buffer on
 * signalEndOfInputStream (Robolectric gives no input surface of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {RenderTest.DeviceEncoder.class, RenderTest.DeviceEgl.class, RenderTest.DeviceEglExt.class})
public class RenderTest {
    static final int FRAME_BYTES = 100;

    /** The video encoder's input surface: each swap is one frame, the end of input one EOS buffer. */
    @Implements(MediaCodec.class)
    public static class DeviceEncoder extends ShadowMediaCodec {
        static volatile MediaCodec surfaceInput;
        @RealObject MediaCodec codec;

        /** Set to make the audio encoder fail once its input has ended. */
        static volatile boolean failAtEnd;
        static volatile boolean framed;
        boolean ended;

        @Implementation
        protected Surface createInputSurface() {
            surfaceInput = codec;
            framed = false;
            return new Surface(new SurfaceTexture(false));
        }

        @Implementation
        protected void native_queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
            ended |= (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            super.native_queueInputBuffer(index, offset, size, timeUs, flags);
        }

        /** The video encoder tells its output format with its first frame, as a device's does. */
        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            if (codec == surfaceInput && !framed) return MediaCodec.INFO_TRY_AGAIN_LATER;
            if (codec != surfaceInput && ended && failAtEnd) {
                LockSupport.parkNanos(timeoutUs * 1000); // in error, each wait ends in an exception
                throw new IllegalStateException("codec error");
            }
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        }

        @Implementation
        protected void signalEndOfInputStream() {
            queue(codec, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        static void queue(MediaCodec codec, int size, int flags) {
            int index = codec.dequeueInputBuffer(-1);
            codec.getInputBuffer(index).put(new byte[size]);
            codec.queueInputBuffer(index, 0, size, 0, flags);
        }
    }

    /** The loudest sample the audio encoder was given. */
    static volatile int audioPeak;

    /** A slow device when set: one permit per frame. */
    static volatile Semaphore frames;

    /** The time set for the next frame, and the time the last swapped frame carried. */
    static volatile long frameNs, swappedNs;

    /** Set when the encoder's surface is taken: no window surface can be made on it. */
    static volatile boolean surfaceTaken;

    @Implements(EGLExt.class)
    public static class DeviceEglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
            frameNs = nsecs;
            return true;
        }
    }

    @Implements(EGL14.class)
    public static class DeviceEgl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
            return surfaceTaken ? EGL14.EGL_NO_SURFACE : ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            try {
                if (frames != null) frames.acquireUninterruptibly();
                swappedNs = frameNs;
                DeviceEncoder.queue(DeviceEncoder.surfaceInput, FRAME_BYTES, 0);
                DeviceEncoder.framed = true;
                return true;
            } catch (IllegalStateException released) {
                return false;
            }
        }
    }

    Application app;
    RenderService<?> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        frames = null;
        surfaceTaken = DeviceEncoder.failAtEnd = false;
        // the device's EGL has a no-surface object (handle 0), which Robolectric leaves null
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_SURFACE",
                ReflectionHelpers.callConstructor(EGLSurface.class, ReflectionHelpers.ClassParameter.from(long.class, 0L)));
        FakeMediaStore.install();
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video/avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(true).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build()).build());
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, copy));
        audioPeak = 0;
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> {
            ShortBuffer pcm = in.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            while (pcm.hasRemaining()) audioPeak = Math.max(audioPeak, Math.abs(pcm.get()));
            out.put(in);
        }));
        service = Robolectric.buildService(RenderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RenderService.class), service.onBind(null));
    }

    /** A 400x300 photo in the media store, as an ImageObject JSON. */
    String photo() throws IOException {
        File file = new File(app.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 90, 160));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        ImageObject image = new ImageObject(Long.parseLong(uri.getLastPathSegment()), file.getPath());
        image.width = 400;
        image.height = 300;
        image.filterObject = new FilterObject();
        image.filterObject.path = "";
        return new Gson().toJson(image);
    }

    /** seconds of a 440 Hz 16-bit stereo 44100 Hz tone (peak 8000): music, or a video's sound. */
    String music(int seconds) throws IOException {
        return Wav.write(new File(app.getCacheDir(), "tone" + seconds + ".wav"), 2, seconds, i -> Wav.tone(8000, i)).getPath();
    }

    Intent renderIntent(long durationUs, String audioPath) throws IOException {
        SettingObj settings = new SettingObj();
        settings.duration = durationUs;
        settings.audioPath = audioPath;
        return new Intent(app, RenderActivity.class).putExtra("ImageObject", photo())
                .putExtra("SettingObj", settings.getJSON());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void png(RenderActivity activity, String name) throws IOException {
        idle();
        Screen.save(activity, name);
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    Fragment shown(RenderActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    @Test
    public void rendersPhotoWithMusicAndShowsShareScreen() throws Exception {
        RenderActivity activity = Robolectric.buildActivity(RenderActivity.class, renderIntent(1000000L, music(2)))
                .setup().get();
        idle();
        assertTrue(activity.serviceBound);
        assertEquals(activity.renderEngine, service.renderer);
        png(activity, "render-resolution");

        activity.findViewById(R.id.cont_button).performClick();
        idle();
        png(activity, "render-output");
        activity.findViewById(R.id.start_button).performClick();
        idle();
        assertTrue(shown(activity) instanceof ProgressFragment);
        Intent start = shadowOf(app).getNextStartedService();
        start = shadowOf(app).getNextStartedService();
        assertEquals(1, start.getIntExtra("state", 0));
        service.onStartCommand(start, 0, 1);
        String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, app.getSystemService(NotificationManager.class)
                .getNotificationChannel(channel).getImportance());

        waitFor(() -> shown(activity) instanceof ShareFragment);
        assertTrue(shown(activity) instanceof ShareFragment);
        assertTrue(service.lastProgress > 90);
        assertEquals(8000, audioPeak, 10); // the music alone
        assertEquals(1000000000L, swappedNs); // the last frame went out with its own time, 1 s
        png(activity, "render-share");

        Uri result = activity.resultUri;
        assertNotNull(result);
        try (Cursor row = app.getContentResolver().query(result, null, null, null, null)) {
            row.moveToFirst();
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow("is_pending")));
            assertEquals("Movies/raindrop/", row.getString(row.getColumnIndexOrThrow("relative_path")));
            File mp4 = new File(row.getString(row.getColumnIndexOrThrow("_data")));
            // 30 frames of 1 s at 30 fps (the first drawn frame is never swapped) and 43 AAC frames
            // of 4096 bytes (1024 samples each, up to 1 s).
            assertEquals(30 * FRAME_BYTES + 43 * 4096, mp4.length());
        }
    }

    /** A video with sound (a WAV stands for it) trimmed to 0.5..1.5 s, with this music path. */
    Intent videoIntent(String audioPath) throws IOException {
        String clip = music(3);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, clip);
        Uri row = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        VideoObject video = new VideoObject(Long.parseLong(row.getLastPathSegment()), clip);
        video.width = 640;
        video.height = 480;
        video.trimStart = 500000L;
        video.trimEnd = 1500000L;
        SettingObj settings = new SettingObj();
        settings.audioPath = audioPath;
        return new Intent(app, RenderActivity.class).putExtra("VideoObject", new Gson().toJson(video))
                .putExtra("SettingObj", settings.getJSON());
    }

    /** A trimmed video with sound and music: two audio sources in one mix. */
    @Test
    public void rendersTrimmedVideoWithItsSoundAndMusic() throws Exception {
        ActivityController<RenderActivity> controller = Robolectric.buildActivity(RenderActivity.class, videoIntent(music(2))).setup();
        RenderActivity activity = controller.get();
        idle();
        assertEquals(2, activity.renderEngine.audioMixer.sources.size());
        activity.renderOptions.skipOutputSettings = true;
        activity.findViewById(R.id.cont_button).performClick();
        idle();
        shadowOf(app).getNextStartedService();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        controller.pause().stop(); // the user leaves: the end of the render is told by a notification
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getNotification(200) != null);
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(200).contentIntent).getSavedIntent();
        assertTrue(tapped.getBooleanExtra("complete", false));
        assertEquals(activity.resultUri.toString(), tapped.getStringExtra("output"));
        try (Cursor c = app.getContentResolver().query(activity.resultUri, null, null, null, null)) {
            c.moveToFirst();
            File mp4 = new File(c.getString(c.getColumnIndexOrThrow("_data")));
            // the trimmed second: 30 frames, 43 mixed AAC frames
            assertEquals(30 * FRAME_BYTES + 43 * 4096, mp4.length());
        }
        // both tones (peak 8000) from 0.5 s and 0 s, the same phase at 440 Hz: summed to 16000
        assertEquals(16000, audioPeak, 10);
    }

    /** Music added, then removed in the preview, leaves an empty path: the mix has the clip's own sound alone. */
    @Test
    public void removedMusicLeavesTheClipsSoundAlone() throws Exception {
        RenderActivity activity = Robolectric.buildActivity(RenderActivity.class, videoIntent("")).setup().get();
        idle();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(1, activity.renderEngine.audioMixer.sources.size());
        assertEquals(activity.mediaInfo, activity.renderEngine.audioMixer.sources.get(0).audioObject);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void resolutionChoicesSizeEstimateAndProBlock() throws Exception {
        RenderActivity activity = Robolectric.buildActivity(RenderActivity.class, renderIntent(10000000L, null))
                .setup().get();
        idle();
        Spinner spinner = activity.findViewById(R.id.spinner);
        StringBuilder ranks = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            ranks.append(((ResSpinnerAdapter.Item) spinner.getItemAtPosition(i)).rank).append(' ');
        }
        // Device 1920x1080, photo 400x300: the original height, the list up to the device height,
        // no "Max" (1440 > 960); the default is the tallest that needs no pro.
        assertEquals("240 300 360 480 640 720 1080 ", ranks.toString());
        assertEquals(720, ((ResSpinnerAdapter.Item) spinner.getSelectedItem()).rank);
        // The 720p drop-down row reused for the 1080p one shows its pro label.
        View row = spinner.getAdapter().getDropDownView(5, null, spinner);
        assertEquals(View.VISIBLE, spinner.getAdapter().getDropDownView(6, row, spinner).findViewById(R.id.pro_text).getVisibility());
        TextView size = activity.findViewById(R.id.filesize_text);
        assertEquals("~ 7.5MB", size.getText().toString()); // 6 Mbps (2..10 at 50%) for 10 s
        ((SeekBar) activity.findViewById(R.id.quality_seekbar)).setProgress(100);
        assertEquals("~ 12.5MB", size.getText().toString());

        View cont = activity.findViewById(R.id.cont_button);
        spinner.setSelection(6);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pro_warning).getVisibility());
        assertFalse(cont.isEnabled());
        spinner.setSelection(5);
        idle();
        assertTrue(cont.isEnabled());

        activity.renderOptions.skipOutputSettings = true;
        cont.performClick();
        idle();
        assertTrue(shown(activity) instanceof ProgressFragment);
        assertEquals(10 * 1024 * 1024, activity.renderEngine.surfaceRecorder.bitrate);
        assertEquals(960, activity.renderEngine.surfaceWidth);
        assertEquals(720, activity.renderEngine.surfaceHeight);
        assertTrue(activity.renderEngine.outputFileName.matches("raindrop_\\d+\\.mp4"));
    }

    /** A drop-down row that showed a disabled height, reused for an enabled one, lets it be picked. */
    @Test
    public void recycledDisabledRowTakesNoTapForAnEnabledItem() {
        ResSpinnerAdapter.Item off = new ResSpinnerAdapter.Item("720p", 720);
        off.enabled = false;
        ResSpinnerAdapter adapter = new ResSpinnerAdapter(app, 0,
                new ArrayList<>(Arrays.asList(new ResSpinnerAdapter.Item("480p", 480), off)));
        Spinner parent = new Spinner(app);
        int color = ((TextView) adapter.getDropDownView(0, null, parent).findViewById(R.id.resspinner_text)).getCurrentTextColor();
        View row = adapter.getDropDownView(0, adapter.getDropDownView(1, null, parent), parent);
        assertFalse(row.isClickable());
        assertEquals(color, ((TextView) row.findViewById(R.id.resspinner_text)).getCurrentTextColor());
    }

    @Test
    public void longPressOnCancelStopsTheRender() throws Exception {
        frames = new Semaphore(30); // the device encodes 1 s of the 10 s, then the long press comes
        RenderActivity activity = Robolectric.buildActivity(RenderActivity.class, renderIntent(10000000L, null))
                .setup().get();
        idle();
        activity.findViewById(R.id.cont_button).performClick();
        idle();
        activity.findViewById(R.id.start_button).performClick();
        idle();
        shadowOf(app).getNextStartedService();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        waitFor(() -> service.lastProgress >= 9);
        png(activity, "render-progress");
        View cancel = activity.findViewById(R.id.cancel_button);
        cancel.performClick();
        assertFalse(activity.renderEngine.stopped || activity.isFinishing());
        cancel.performLongClick();
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        frames.release(1000);
        Thread.sleep(200);
        idle();
        assertEquals(9, service.lastProgress);
        assertNull(activity.renderEngine.muxer);
        assertFalse(shown(activity) instanceof ShareFragment);
    }

    @Test
    public void shareScreenSendsToAppsOrTheStore() throws Exception {
        String output = "content://media/external/video/media/7";
        RenderActivity activity = Robolectric.buildActivity(RenderActivity.class, new Intent(app, RenderActivity.class)
                .putExtra("complete", true).putExtra("output", output)).setup().get();
        idle();
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        Uri result = Uri.parse(output);

        activity.findViewById(R.id.socialbut_whatsapp).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(result, sent.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.socialbut_instagram).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.instagram.android", shadowOf(app).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.socialbut_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(inner.getPackage());
        assertEquals(result, inner.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.open_ing_button).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(result, open.getData());
        assertEquals("video/mp4", open.getType());

        activity.findViewById(R.id.layout_rate).performClick(); // no Play Store here: the web page
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.another_but).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /** Before Android 10 the share screen has a path only: the share buttons and the thumbnail use that file. */
    @Test
    public void shareScreenWithAPathSharesAndOpensThatFile() throws Exception {
        RenderActivity activity = Robolectric.buildActivity(RenderActivity.class, new Intent(app, RenderActivity.class)
                .putExtra("complete", true).putExtra("output", "content://media/external/video/media/7")).setup().get();
        idle();
        ShareFragment share = activity.shareFragment;
        File first = new File(app.getCacheDir(), "a.mp4"), second = new File(app.getCacheDir(), "b.mp4");
        share.socialScroll.setMediaUri(null);
        share.socialScroll.setPath(first.getPath());
        activity.findViewById(R.id.socialbut_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(first), chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));
        share.socialScroll.setPath(second.getPath());
        activity.findViewById(R.id.socialbut_share).performClick();
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(second), chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));

        share.mediaUri = null;
        share.path = second.getPath();
        activity.findViewById(R.id.thumbnailview).performClick();
        assertEquals(Uri.fromFile(second), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void mixerSumsInputsByVolumeAndClamps() {
        AudioMixer mixer = new AudioMixer();
        mixer.sink = new AudioMixerBridge(new RenderManager());
        AudioMixer.MixerInput music = mixer.new MixerInput(4096);
        AudioMixer.MixerInput voice = mixer.new MixerInput(4096);
        ByteBuffer.wrap(music.data).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 30000).putShort((short) -30000)
                .putShort((short) 1000).putShort((short) 1000);
        ByteBuffer.wrap(voice.data).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 30000).putShort((short) -30000)
                .putShort((short) 3000).putShort((short) 3000);
        music.volume = 1f;
        music.validBytes = 4096;
        voice.volume = 0.5f;
        voice.validBytes = 6; // the voice's last frame ends after three samples
        mixer.stopTimeUs = 20000; // reached by this frame of 23219 µs
        mixer.mixFrame(new ArrayList<>(Arrays.asList(music, voice)));
        assertTrue(mixer.endReached);
        ShortBuffer mixed = ByteBuffer.wrap(mixer.mixBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        assertEquals(Short.MAX_VALUE, mixed.get(0));
        assertEquals(Short.MIN_VALUE, mixed.get(1));
        assertEquals(2500, mixed.get(2));
        assertEquals(1000, mixed.get(3));
        assertEquals(0, mixed.get(4));
    }

    @Test
    public void ringBufferReadAcrossItsEndCountsBothParts() {
        RingBuffer ring = new RingBuffer();
        ring.write(new byte[409000], 409000);
        ring.read(new byte[409000], 409000);
        ring.write(new byte[4096], 4096);
        assertEquals(4096, ring.read(new byte[4096], 4096)); // 600 bytes at the end, 3496 from the start
    }

    /** Starts the render of this intent from the resolution screen, as its start button does. */
    RenderActivity startRender(Intent intent) {
        RenderActivity activity = Robolectric.buildActivity(RenderActivity.class, intent).setup().get();
        idle();
        activity.renderOptions.skipOutputSettings = true;
        activity.findViewById(R.id.cont_button).performClick();
        idle();
        shadowOf(app).getNextStartedService();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        return activity;
    }

    @Test
    public void musicWithoutSoundStillRenders() throws Exception {
        String empty = Wav.write(new File(app.getCacheDir(), "empty.wav"), 2, 0, i -> 0).getPath();
        RenderActivity activity = startRender(renderIntent(1000000L, empty));
        waitFor(() -> shown(activity) instanceof ShareFragment);
        assertTrue(shown(activity) instanceof ShareFragment);
        try (Cursor row = app.getContentResolver().query(activity.resultUri, null, null, null, null)) {
            row.moveToFirst();
            // 30 frames and the one silent AAC frame mixed as the music ends
            assertEquals(30 * FRAME_BYTES + 4096, new File(row.getString(row.getColumnIndexOrThrow("_data"))).length());
        }
    }

    @Test
    public void cancelWhileTheMusicWaitsForTheFirstFrame() throws Exception {
        frames = new Semaphore(0); // the device encodes no frame before the long press
        RenderActivity activity = startRender(renderIntent(1000000L, music(2)));
        waitFor(() -> activity.renderEngine.audioReady);
        activity.findViewById(R.id.cancel_button).performLongClick();
        waitFor(() -> !activity.renderEngine.audioMixer.running);
        frames.release(1000);
        assertFalse(activity.renderEngine.audioMixer.running);
        assertNull(activity.renderEngine.audioMixer.codec);
    }

    @Test
    public void encoderSurfaceThatCannotBeDrawnOnIsAnError() throws Exception {
        surfaceTaken = true;
        RenderActivity activity = startRender(renderIntent(1000000L, null));
        waitFor(activity::isFinishing);
        assertEquals("Render Error! code:0", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void audioEncoderErrorAtTheEndEndsTheMix() throws Exception {
        DeviceEncoder.failAtEnd = true;
        RenderActivity activity = startRender(renderIntent(1000000L, music(2)));
        waitFor(() -> activity.renderEngine.audioDone);
        assertTrue(activity.renderEngine.audioDone);
        idle();
        assertEquals("Render Error! code:-103", ShadowToast.getTextOfLatestToast());
    }
}
