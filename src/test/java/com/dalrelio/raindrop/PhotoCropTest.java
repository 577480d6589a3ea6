package com.dalrelio.raindrop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.crop.CropOverlay.CropPoint;

import com.google.gson.Gson;
import com.lorvalor.media.objects.ImageObject;
import com.lorvalor.tools.PhotoCropTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import testutil.FakeMediaStore;
import testutil.Screen;

/** Crop a photo: MainActivity.startPhotoCrop (request 103) into PhotoCropTool and back to the preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCropTest {

    MainActivity main;
    Intent started;
    ActivityController<PhotoCropTool> controller;

    /** Writes a w x h photo (left half red, right half blue), gives it a MediaStore row, returns it picked. */
    ImageObject pickPhoto(String name, int w, int h, int exifOrientation) throws Exception {
        FakeMediaStore.install();
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Canvas c = new Canvas(photo);
        c.clipRect(w / 2, 0, w, h);
        c.drawColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        boolean jpeg = name.endsWith(".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
        }
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.MIME_TYPE, jpeg ? "image/jpeg" : "image/png");
        long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
        return new ImageObject(id, file.getPath());
    }

    /** Starts the crop tool the way MainActivity does and lays it out (the crop overlay waits for the first draw). */
    PhotoCropTool startCrop(ImageObject picked, boolean fromWallpaper) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.useFixedCropRatio = fromWallpaper;
        main.startPhotoCrop(picked);
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(PhotoCropTool.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static String label(PhotoCropTool crop) {
        return ((TextView) crop.findViewById(R.id.ratio_text)).getText().toString();
    }

    @Test
    public void cropsToSquareAndOpensPreview() throws Exception {
        PhotoCropTool crop = startCrop(pickPhoto("photo.png", 1600, 1200, 0), false);
        // fitted: the longest side is 1080, the crop view has the photo's 4:3 shape
        assertEquals(1080, crop.imageObject.width);
        assertEquals(810, crop.imageObject.height);
        View cropView = crop.findViewById(R.id.crop_view);
        assertEquals(4 / 3f, cropView.getWidth() / (float) cropView.getHeight(), 0.02f);
        assertEquals("None", label(crop));

        crop.findViewById(R.id.ratio_button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.ratio_1).performClick();
        assertEquals("1.0:1.0", label(crop));

        // drag the square from its middle far to the left: it stops at the image's left edge
        float w = crop.cropController.width, h = crop.cropController.height;
        touch(cropView, MotionEvent.ACTION_DOWN, w / 2, h / 2);
        touch(cropView, MotionEvent.ACTION_MOVE, -w, h / 2);
        touch(cropView, MotionEvent.ACTION_UP, -w, h / 2);
        // then pull its bottom-right corner halfway in: it stays square, anchored at the top-left
        touch(cropView, MotionEvent.ACTION_DOWN, h - 1, h - 1);
        touch(cropView, MotionEvent.ACTION_MOVE, h / 2 - 1, h / 2 - 1);
        touch(cropView, MotionEvent.ACTION_UP, h / 2 - 1, h / 2 - 1);
        Screen.save(crop, "photo-crop");

        crop.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String json = shadowOf(crop).getResultIntent().getStringExtra("ImageObject");
        float[] uvs = new Gson().fromJson(json, ImageObject.class).uvs;
        // bottom-left, top-left, top-right, bottom-right of the top-left square (3/8 of the width, half the height)
        assertArrayEquals(new float[]{0, 0.5f, 0, 1, 0.375f, 1, 0.375f, 0.5f}, uvs, 0.01f);

        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(json, preview.getStringExtra("ImageObject"));
    }

    @Test
    public void ratioChoicesSetLargestCentredRectangleAndLabel() throws Exception {
        PhotoCropTool crop = startCrop(pickPhoto("photo.png", 1600, 1200, 0), false);
        float w = crop.cropController.width, h = crop.cropController.height;
        // original; a ratio taller and one wider than the photo; none
        int[] rows = {R.id.ratio_original, R.id.ratio_219port, R.id.ratio_219land, R.id.ratio_none};
        for (int row : rows) {
            crop.findViewById(R.id.ratio_button).performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            String text = ((TextView) popup.getContentView().findViewById(row)).getText().toString();
            popup.getContentView().findViewById(row).performClick();
            assertEquals(text, label(crop).replace(".0", ""));
            if (row == R.id.ratio_none) break;
            String[] parts = text.split(":");
            float ratio = row == R.id.ratio_original ? w / h : Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]);
            assertRectangle(crop, ratio);
        }
        // none frees the ratio: dragging the right edge in leaves the height as it was
        float top = crop.cropController.cropPoints[0].y, bottom = crop.cropController.cropPoints[1].y;
        View cropView = crop.findViewById(R.id.crop_view);
        float right = crop.cropController.cropPoints[3].x;
        touch(cropView, MotionEvent.ACTION_DOWN, right - 1, (top + bottom) / 2);
        touch(cropView, MotionEvent.ACTION_MOVE, right - 1 - w / 10, (top + bottom) / 2);
        assertEquals(right - w / 10, crop.cropController.cropPoints[3].x, 1);
        assertEquals(bottom - top, crop.cropController.cropPoints[1].y - crop.cropController.cropPoints[0].y, 0.5f);
    }

    /** The crop rectangle has this width-to-height ratio, fills the image on one axis and is centred. */
    static void assertRectangle(PhotoCropTool crop, float ratio) {
        float w = crop.cropController.width, h = crop.cropController.height;
        CropPoint tl = crop.cropController.cropPoints[0], br = crop.cropController.cropPoints[2];
        assertEquals(ratio, (br.x - tl.x) / (br.y - tl.y), 0.02f);
        assertEquals(Math.min(w, h * ratio), br.x - tl.x, 1);
        assertEquals(w / 2, (tl.x + br.x) / 2, 1);
        assertEquals(h / 2, (tl.y + br.y) / 2, 1);
    }

    @Test
    public void exifRotationIsApplied() throws Exception {
        // a 1600x1200 JPEG tagged "rotate 90": shown 810x1080, the left (red) half on top
        PhotoCropTool crop = startCrop(pickPhoto("photo.jpg", 1600, 1200, ExifInterface.ORIENTATION_ROTATE_90), false);
        assertEquals(810, crop.imageObject.width);
        assertEquals(1080, crop.imageObject.height);
        Bitmap shown = ((BitmapDrawable)
                ((ImageView) crop.findViewById(R.id.image_view)).getDrawable()).getBitmap();
        assertTrue(Color.red(shown.getPixel(405, 100)) > 200 && Color.blue(shown.getPixel(405, 100)) < 50);
        assertTrue(Color.blue(shown.getPixel(405, 980)) > 200 && Color.red(shown.getPixel(405, 980)) < 50);
        View cropView = crop.findViewById(R.id.crop_view);
        assertEquals(0.75f, cropView.getWidth() / (float) cropView.getHeight(), 0.02f);
    }

    @Test
    public void wallpaperPathStartsAtDeviceRatioAlsoWhenRecreatedAndCancelReturnsNothing() throws Exception {
        PhotoCropTool crop = startCrop(pickPhoto("photo.png", 1600, 1200, 0), true);
        assertEquals(-1, started.getIntExtra("cropRatioType", 0));
        assertEquals("Device", label(crop));
        Point device = new Point();
        crop.getWindowManager().getDefaultDisplay().getRealSize(device);
        assertRectangle(crop, device.x / (float) device.y);
        // turned (recreated): the same photo and ratio again
        crop = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Device", label(crop));
        assertRectangle(crop, device.x / (float) device.y);

        crop.findViewById(R.id.cancel_button).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertNull(shadowOf(crop).getResultIntent());
    }
}
