package com.dalrelio.raindrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.EGL14;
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
import com.lorvalor.render.RenderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import testutil.FakeMediaStore;

/**
 * The render job: RenderActivity from the preview's extras through the resolution and output
 * screens, RenderService, the encoders and the muxer, to the share screen. The device's encoder is
 * the test's part: ShadowMediaCodec codecs that copy input to output, and for the surface input of
 * the video encoder, one frame per eglSwapBuffers and an end-of-stream buffer on
 * signalEndOfInputStream (Robolectric gives no input surface of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {RenderTest.DeviceEncoder.class, RenderTest.DeviceEgl.class})
public class RenderTest {
    static final int FRAME_BYTES = 100;

    /** The video encoder's input surface: each swap is one frame, the end of input one EOS buffer. */
    @Implements(MediaCodec.class)
    public static class DeviceEncoder extends ShadowMediaCodec {
        static volatile MediaCodec surfaceInput;
        @RealObject MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            surfaceInput = codec;
            return new Surface(new SurfaceTexture(false));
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

    @Implements(EGL14.class)
    public static class DeviceEgl extends ShadowEGL14 {
        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            DeviceEncoder.queue(DeviceEncoder.surfaceInput, FRAME_BYTES, 0);
            return true;
        }
    }

    Application app;
    RenderService<?> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        FakeMediaStore.install();
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video/avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(true).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build()).build());
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, copy));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, copy));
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

    /** seconds of a 440 Hz 16-bit stereo 44100 Hz tone, as the music file. */
    String music(double seconds) throws IOException {
        File file = new File(app.getCacheDir(), "music.wav");
        int frames = (int) (44100 * seconds);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            ByteBuffer header = ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4)
                    .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(frames * 4);
            out.write(header.array());
            ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < frames; i++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
                pcm.putShort(s).putShort(s);
            }
            out.write(pcm.array());
        }
        return file.getPath();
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
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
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
        String size = ((TextView) activity.findViewById(R.id.filesize_text)).getText().toString();
        png(activity, "render-resolution");

        activity.findViewById(R.id.cont_button).performClick();
        idle();
        activity.findViewById(R.id.start_button).performClick();
        idle();
        assertTrue(shown(activity) instanceof ProgressFragment);
        png(activity, "render-progress");
        Intent start = shadowOf(app).getNextStartedService();
        start = shadowOf(app).getNextStartedService();
        assertEquals(1, start.getIntExtra("state", 0));
        service.onStartCommand(start, 0, 1);

        for (int i = 0; i < 3000 && !(shown(activity) instanceof ShareFragment); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(shown(activity) instanceof ShareFragment);
        assertTrue(service.lastProgress > 90);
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
}
