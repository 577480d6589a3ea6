/*
 * A photo crop screen. onCreate restores an ImageObject from JSON, decodes its file, scales it so
 * its longer side is at most 1080 px, and applies EXIF rotation. It records the resulting size on
 * the object before showing the image. Crop setup is deferred to CropViewInitTask through
 * runOnPreDraw, and the ratio, save and cancel buttons go to their listener classes. ratioListener
 * turns a chosen width:height pair, or a negative code, into an aspect ratio on cropController.
 */
package com.lorvalor.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import app.analytics.DebugLog;
import app.media.MediaSearcher;
import app.media.util.MediaUtils;
import app.crop.CropRatioClickListener;
import app.crop.CropViewInitTask;
import app.crop.CropSaveClickListener;
import app.crop.CropBackClickListener;
import app.crop.CropOverlay;
import app.ui.output.ratio.RatioSelectorPopup;

import com.dalrelio.raindrop.R;
import com.lorvalor.media.objects.ImageObject;

public class PhotoCropTool extends AppCompatActivity {
    public ImageObject imageObject;
    public CropOverlay cropController;

    public ImageView imageView;
    public View ratioButton;
    public TextView ratioText;
    public int cropRatioType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logDebug("PhotoCropTool","OnCreate");
        setContentView(R.layout.activity_photo_crop_tool);

        final String jsonObject;
        if (savedInstanceState != null) {
            jsonObject = savedInstanceState.getString("ImageObject");
            // cropRatioType is read from the intent in both branches and defaults to -3 when
            // absent.
            cropRatioType = getIntent().getIntExtra("cropRatioType", -3);
        } else {
            jsonObject = getIntent().getStringExtra("ImageObject");
            cropRatioType = getIntent().getIntExtra("cropRatioType", -3);
        }


        if (jsonObject != null && !jsonObject.isEmpty()) {
            Log.d("PhotoCropTool", jsonObject);
            Gson mapper = new Gson();
            imageObject = mapper.fromJson(jsonObject, ImageObject.class);
        } else {
            imageObject = null;
        }

        imageView = findViewById(R.id.image_view);
        // The file is decoded at full resolution, and only then scaled down.
        Bitmap bitmap = BitmapFactory.decodeFile(imageObject.path);
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        int tmpMaxDim = Math.max(srcWidth, srcHeight);
        if(tmpMaxDim > 1080){
            // Example: a 4000×3000 photo gives a ratio of 0.27, so about 1080×810; the int casts
            // truncate.
            float resizeRatio = (float)1080 / (float)tmpMaxDim;
            srcWidth     = (int) (srcWidth * resizeRatio);
            srcHeight   = (int) (srcHeight * resizeRatio);
            // Passing false turns off bilinear filtering for this scale step.
            bitmap= Bitmap.createScaledBitmap(
                    bitmap, srcWidth, srcHeight, false);
        }
        // Rotation comes after scaling, so the width and height stored next describe the image as
        // displayed.
        bitmap = MediaSearcher.applyExifRotation(imageObject.path,bitmap);
        imageObject.width = bitmap.getWidth();
        imageObject.height = bitmap.getHeight();
        imageView.setImageBitmap(bitmap);

        MediaUtils.runOnPreDraw(imageView, new CropViewInitTask(this));
        ratioButton = findViewById(R.id.ratio_button);
        ratioButton.setOnClickListener(new CropRatioClickListener(this));
        ratioText = findViewById(R.id.ratio_text);

        View ok_button = findViewById(R.id.ok_button);
        View cancel_button = findViewById(R.id.cancel_button);
        ok_button.setOnClickListener(new CropSaveClickListener(this));
        cancel_button.setOnClickListener(new CropBackClickListener(this));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ImageObject", new Gson().toJson(imageObject));
    }

    public RatioSelectorPopup.RatioListener ratioListener = new RatioSelectorPopup.RatioListener() {

        @Override
        public void onRatioSelected(float camObjectW, float camObjectH) {
            // Example: the pair 16, 9 shows "16.0:9.0" and sets a ratio of about 1.78. The value
            // computed here is used directly only for real pairs and for None.
            float ratio = camObjectW / camObjectH;
            // The codes are: a positive width is a real pair; below -2.99 is None; -2.99 down to
            // just above -1.99 is Original (passed as -2); -1.99 down to just above -0.99 is
            // Device. A width from -0.99 to 0 changes nothing.
            if (camObjectW > 0) {
                ratioText.setText(camObjectW + ":" + camObjectH);
                cropController.setAspectRatio(ratio);
            } else if (camObjectW < -2.99) {
                ratioText.setText("None");
                cropController.setAspectRatio(ratio);
            } else if (camObjectW < -1.99) {
                ratioText.setText("Original");
                cropController.setAspectRatio(-2);
            } else if (camObjectW < -0.99) {
                ratioText.setText("Device");
                Point size = new Point();
                WindowManager w = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
                // getRealSize includes the system bars, so Device uses the full screen size in its
                // current orientation.
                w.getDefaultDisplay().getRealSize(size);
                float width = size.x;
                float height = size.y;

                Log.d("PhotoCropTool", "devW: " + width + " devH" + height);
                cropController.setAspectRatio(width / height);
            }
        }
    };
}
