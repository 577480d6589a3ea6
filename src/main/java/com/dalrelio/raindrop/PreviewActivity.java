/*
 * Shows a preview of one video or image, passed in as a Gson JSON intent extra, on a GL surface
 * view, with a strip of filter thumbnails and a fullscreen toggle. onCreate decodes the extra,
 * crops the image if there is one, fits the surface to the display and builds the filter views.
 * onResume then creates the SettingsController once and may show an interstitial. For video,
 * seekTouchListener (when attached to a view) calls gotoPixel to seek the player, and
 * playerListener pushes seekTime to the surface after frames and seeks. The Complete menu item
 * sends the media and settings to RenderActivity with request 26, and a RESULT_OK from it closes
 * this screen.
 */
package com.dalrelio.raindrop;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import app.analytics.DebugLog;
import app.media.MediaSearcher;
import app.media.util.MediaUtils;
import app.preview.PreviewSurfaceView;
import app.preview.SettingsController;
import app.ui.AdManager;
import app.ui.FilterClickListener;
import app.ui.LoggingAnimatorListener;
import app.ui.PreviewClickListener;
import app.ui.PreviewCloseClickListener;
import app.ui.ThumbsLoadRunnable;

import com.lorvalor.gl.RainDropJava;
import com.lorvalor.media.objects.FilterObject;
import com.lorvalor.media.objects.ImageObject;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.media.players.NativeVideoPlayer;
import com.lorvalor.tools.VideoThumbsView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PreviewActivity
        extends AppCompatActivity {

  /**
   * Created only in onResume, so it is null until the first resume; onActivityResult and
   * onOptionsItemSelected dereference it without a check.
   */
  public SettingsController toolsPanel;
  public ConstraintLayout videoContainer;
  public PreviewSurfaceView glSurface;
  public ScrollView scrollView;
  public VideoThumbsView thumbLine;
  public ProgressBar progressBar;
  public VideoObject videoObject;
  public ImageObject imageObject;
  public NativeVideoPlayer videoPlayer;
  public Toolbar toolbar;
  public boolean isVideo;
  /**
   * Fitted pixel size from MediaUtils.fitSize; used as the fixed buffer size and the aspect ratio
   * of glSurface, and swapped when a landscape preview is rotated in fullscreen.
   */
  public int surfaceWidth;
  public int surfaceHeight;
  public RainDropJava rainDrop;
  public ConstraintLayout mainLayout;
  public boolean fullscreen = false;
  public Bitmap bitmap;
  /**
   * Read from the saved state when there is one, otherwise from the intent extra; when true,
   * onResume shows no interstitial.
   */
  public boolean isPro = false;
  /**
   * Seeks only on ACTION_UP, so a drag seeks once, at the point where the finger lifts; it returns
   * true for every event, which keeps the gesture on this view so the UP arrives.
   */
  public View.OnTouchListener seekTouchListener =
      new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              break;
            case MotionEvent.ACTION_UP:
              gotoPixel(event.getX());
              break;
            case MotionEvent.ACTION_CANCEL:
              break;
            default:
              break;
          }
          return true;
        }
      };
  /**
   * Anonymous listener that overrides nothing.
   */
  public PreviewSurfaceView.RenderListener glListener = new PreviewSurfaceView.RenderListener() {};
  /**
   * Makes the first completed seek also render position 0 once; after that it stays false.
   */
  public boolean firstFrame = true;
  public final ConfirmHandler confirmHandler = new ConfirmHandler();
  /**
   * Seconds value set by gotoPixel; both player callbacks hand it to the surface, so each redraw
   * uses the last requested seek time.
   */
  public float seekTime;
  public NativeVideoPlayer.PlayerCallbacks playerListener =
      new NativeVideoPlayer.PlayerCallbacks() {

        @Override
        public void onFrame(NativeVideoPlayer playerInternal) {
          glSurface.setTime(seekTime);
          glSurface.requestRender();
        }

        @Override
        public void onSeekEnd(
            NativeVideoPlayer nativeVideoPlayer,
            boolean goToFrame,
            boolean testFiltersIfLastClip) {
          // Only the first seek end after creation runs renderAt(0); later seeks skip it.
          if (firstFrame) {
            firstFrame = false;
            videoPlayer.renderAt(0);
          }
          glSurface.setTime(seekTime);
          glSurface.requestRender();
        }
      };

  /**
   * Static nested class, so it holds the activity only through this explicit field and not through
   * an implicit outer reference.
   */
  public static class ProgressHolder {
    public final PreviewActivity activity;

    public ProgressHolder(PreviewActivity activity) {
      this.activity = activity;
    }
  }

  /**
   * Inner (non-static) class, which lets onConfirm call the enclosing activity's finish().
   */
  public class ConfirmHandler {
    public void onConfirm() {
      finish();
    }
  }

  /**
   * Returns null when the extra is missing or empty. Malformed JSON makes Gson throw rather than
   * return null.
   */
  public ImageObject getImageObjectExtra() {
    String json = getIntent().getStringExtra("ImageObject");
    if (json != null && !json.isEmpty()) {
      Gson gson = new Gson();
      return gson.fromJson(json, ImageObject.class);
    }
    return null;
  }

  public VideoObject getVideoObjectExtra() {
    String json = getIntent().getStringExtra("VideoObject");
    if (json != null && !json.isEmpty()) {
      Gson gson = new Gson();
      return gson.fromJson(json, VideoObject.class);
    }
    return null;
  }

  /**
   * Maps a touch x on the thumbnail strip to a time inside the trimmed range. Example: trimStart
   * 0, trimEnd 10000000, strip width 1000 gives 10000 per pixel, and x 250.7 truncates to 250,
   * giving 2500000. Integer division drops the remainder, so the right edge lands slightly before
   * trimEnd. The strip must be laid out with a non-zero width, or the division throws.
   */
  private void gotoPixel(float x) {
    Log.d("PreviewActivity", "gotoPixel: " + x);
    long lengthMS = ((videoObject.trimEnd - videoObject.trimStart) / thumbLine.getWidth());
    long ms = videoObject.trimStart + (int) x * lengthMS;
    // Set before the seek, because onFrame and onSeekEnd pass seekTime to the surface.
    seekTime = MediaUtils.usToSeconds(ms);
    videoPlayer.seekToPosition(ms);
    // The spinner is shown here while the seek runs.
    progressBar.setVisibility(View.VISIBLE);
  }

  /**
   * Loads the image scaled with the argument 1080, applies the EXIF rotation, then crops it using
   * the uvs array. Left comes from uvs[0], right from uvs[6], and top and bottom from 1 minus
   * uvs[3] and uvs[1], because V is flipped. Example: on a 1000x800 bitmap with uvs[0]=0.1,
   * uvs[6]=0.9, uvs[3]=0.75 and uvs[1]=0.25, the crop is x 100, y 200, size 800x400.
   */
  public final void loadCroppedImage() throws FileNotFoundException {
    bitmap = MediaSearcher.loadScaledImage(this, imageObject.dataId, 1080);
    bitmap = MediaSearcher.applyExifRotation(imageObject.path, bitmap);
    float cropXleft = imageObject.uvs[0] * bitmap.getWidth();
    float cropYleft = (1.0f - imageObject.uvs[3]) * bitmap.getHeight();
    float cropX_ = imageObject.uvs[6] * bitmap.getWidth();
    float cropY_ = (1.0f - imageObject.uvs[1]) * bitmap.getHeight();
    float cropWidth = cropX_ - cropXleft;
    float cropHeight = cropY_ - cropYleft;
    // Fractions are truncated to int. createBitmap throws IllegalArgumentException if the region
    // falls outside the bitmap.
    bitmap = Bitmap.createBitmap(bitmap, (int) cropXleft, (int) cropYleft, (int) cropWidth, (int) cropHeight);
    // Stores the cropped size back so that onCreate sizes the surface from the crop, not from the
    // source image.
    imageObject.width = bitmap.getWidth();
    imageObject.height = bitmap.getHeight();
  }

  /**
   * Yes goes to PreviewClickListener; No has an empty handler, so the dialog just dismisses and
   * the preview stays open.
   */
  public void showExitDialog() {
    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle(getString(R.string.goback))
        .setMessage(getString(R.string.sure_leave_project))
        .setPositiveButton(android.R.string.yes, new PreviewClickListener(this))
        .setNegativeButton(
            android.R.string.no,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {}
            })
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request 26 is the RenderActivity launch from onOptionsItemSelected; a successful render
    // closes the preview too.
    if (requestCode == 26) {
      if (resultCode == Activity.RESULT_OK) {
        finish();
      }
    } else if (requestCode == 101) {
      if (resultCode == Activity.RESULT_OK) {

        String path = data.getStringExtra("path");
        String title = data.getStringExtra("title");
        long id = data.getLongExtra("id", 0);
        int duration = data.getIntExtra("duration", 0);
        toolsPanel.activity.findViewById(R.id.audio_button_cont).setVisibility(View.GONE);
        ((TextView) toolsPanel.activity.findViewById(R.id.audio_path_text)).setText(title);
        toolsPanel.settings.audioPath = path;
        toolsPanel.activity.findViewById(R.id.audio_path_cont).setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Back never finishes directly; it always asks for confirmation first.
   */
  @Override
  public void onBackPressed() {

    showExitDialog();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    DebugLog.logTrace("PreviewActivity", "onCreate");

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_preview);

    mainLayout = findViewById(R.id.main_layout);
    int width = 0;
    int height = 0;
    // A restored value wins over the intent extra, so isPro survives recreation through
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      isPro = savedInstanceState.getBoolean("isPro");
    } else {
      isPro = getIntent().getBooleanExtra("isPro", false);
    }

    videoObject = getVideoObjectExtra();
    imageObject = getImageObjectExtra();
    // If both extras are present, the video is used and the image extra is ignored.
    if (videoObject != null) {

      isVideo = true;
      DebugLog.logTrace("PreviewActivity", "oc:video");

      thumbLine = findViewById(R.id.video_thumbline);
      // The thumbnail loading is deferred through runOnPreDraw instead of running now.
      MediaUtils.runOnPreDraw(thumbLine, new ThumbsLoadRunnable(this));
      width = videoObject.getCropedWidth();
      height = videoObject.getCropedHeight();
    } else if (imageObject != null) {

      DebugLog.logTrace("PreviewActivity", "oc:Image");
      isVideo = false;
      // If the image fails to load, the preview closes as it does with no extra.
      try {
        loadCroppedImage();
        width = imageObject.width;
        height = imageObject.height;
        findViewById(R.id.video_thumbline).setVisibility(View.GONE);
      } catch (IOException e) {
        e.printStackTrace();
        finish();
        return;
      }
    } else {
      DebugLog.logTrace("PreviewActivity", "onCreate: WTF");
      finish();
      return;
    }
    scrollView = findViewById(R.id.scroll_view);
    progressBar = findViewById(R.id.progress_bar);

    ImageView fullscreenButton = findViewById(R.id.fullscreen_button);
    fullscreenButton.setOnClickListener(
        v -> {
          // Entering fullscreen animates the layout change over 600 ms. For video, the thumbnail
          // strip is re-anchored to the bottom of the main layout; for an image, the center
          // guideline moves to 100%.
          if (!fullscreen) {
            fullscreen = true;
            FastOutSlowInInterpolator interpolator = new FastOutSlowInInterpolator();
            ChangeBounds changeBounds = new ChangeBounds();
            long duration = 600;
            changeBounds.setDuration(duration);
            changeBounds.setInterpolator(interpolator);
            TransitionManager.beginDelayedTransition(mainLayout, changeBounds);
            ConstraintSet set = new ConstraintSet();
            set.clone(mainLayout);
            if (isVideo) {
              set.clear(thumbLine.getId(), ConstraintSet.TOP);
              set.connect(thumbLine.getId(), ConstraintSet.BOTTOM, mainLayout.getId(), ConstraintSet.BOTTOM);
            } else {
              set.setGuidelinePercent(findViewById(R.id.hor_center_guide).getId(), 1.0f);
            }
            set.applyTo(mainLayout);
            // Only a landscape surface is rotated 90 degrees. The native viewport and the buffer
            // size are swapped to match, and the view is scaled so its height fills the container
            // width. Example: a container 1080 wide and a view 608 high give a scale of about
            // 1.78.
            if (surfaceWidth > surfaceHeight) {
              glSurface
                  .animate()
                  .rotation(90.0f)
                  .setInterpolator(interpolator)
                  .setDuration(duration);
              RainDropJava.UpdateViewport(
                  rainDrop.nativeHandle, surfaceHeight, surfaceWidth, true);
              glSurface.getHolder().setFixedSize(surfaceHeight, surfaceWidth);

              float scale = videoContainer.getWidth() * 1.0f / glSurface.getHeight();
              glSurface.animate().scaleX(scale).setInterpolator(interpolator).setDuration(duration);
              glSurface.animate().scaleY(scale).setInterpolator(interpolator).setDuration(duration);
            }
            fullscreenButton.setImageDrawable(getDrawable(R.drawable.ic_undo_fullscreen));
          } else {
            fullscreen = false;
            FastOutSlowInInterpolator interpolator = new FastOutSlowInInterpolator();
            ChangeBounds changeBounds = new ChangeBounds();
            long duration = 600;
            changeBounds.setDuration(duration);
            changeBounds.setInterpolator(interpolator);
            // The same guideline serves as the thumbnail strip's top anchor for video and as the
            // 50% split for images.
            int scId = findViewById(R.id.hor_center_guide).getId();
            TransitionManager.beginDelayedTransition(mainLayout, changeBounds);
            ConstraintSet set = new ConstraintSet();
            set.clone(mainLayout);

            if (isVideo) {
              set.clear(thumbLine.getId(), ConstraintSet.BOTTOM);
              set.connect(thumbLine.getId(), ConstraintSet.TOP, scId, ConstraintSet.BOTTOM);
            } else {
              set.setGuidelinePercent(scId, 0.5f);
            }
            // Undoes the rotation, the viewport swap and the scale of the fullscreen branch,
            // restoring the original buffer size.
            if (surfaceWidth > surfaceHeight) {

              glSurface
                  .animate()
                  .rotation(0)
                  .setInterpolator(interpolator)
                  .setDuration(duration);

              RainDropJava.UpdateViewport(
                  rainDrop.nativeHandle, surfaceWidth, surfaceHeight, false);
              glSurface.getHolder().setFixedSize(surfaceWidth, surfaceHeight);
              glSurface.animate().scaleX(1.0f).setInterpolator(interpolator).setDuration(duration);
              glSurface.animate().scaleY(1.0f).setInterpolator(interpolator).setDuration(duration);
            }
            set.applyTo(mainLayout);
            fullscreenButton.setImageDrawable(getDrawable(R.drawable.ic_fullscreen));
          }
        });

    DebugLog.logDebug("PreviewActivity", "GLSurface init");

    videoContainer = findViewById(R.id.videoContainer);

    RainDropJava.SetAssetManager(getAssets());

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    // el[0] and el[1] become the surface size; this needs width and height set by one of the media
    // branches above.
    int[] el = MediaUtils.fitSize(width,height,metrics.widthPixels,metrics.heightPixels);
    surfaceWidth=el[0];
    surfaceHeight=el[1];

    glSurface = new PreviewSurfaceView(this);
    glSurface.setId(View.generateViewId());

    glSurface.setListener(glListener);
    glSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    glSurface.getHolder().setFixedSize(surfaceWidth, surfaceHeight);
    // A 0x0 size means match-constraints in ConstraintLayout. With all four edges tied to the
    // container and the dimension ratio set below, the surface fills as much of the container as
    // the surfaceWidth:surfaceHeight ratio allows.
    ConstraintLayout.LayoutParams layoutParams= new ConstraintLayout.LayoutParams(0, 0);
    videoContainer.addView(glSurface,layoutParams);
    ConstraintSet set = new ConstraintSet();
    set.clone(videoContainer);

    set.connect(glSurface.getId(), ConstraintSet.TOP, videoContainer.getId(), ConstraintSet.TOP);
    set.connect(glSurface.getId(), ConstraintSet.START, videoContainer.getId(), ConstraintSet.START);
    set.connect(glSurface.getId(), ConstraintSet.BOTTOM, videoContainer.getId(), ConstraintSet.BOTTOM);
    set.connect(glSurface.getId(), ConstraintSet.END, videoContainer.getId(), ConstraintSet.END);
    set.getConstraint(glSurface.getId()).layout.dimensionRatio=(surfaceWidth+":"+surfaceHeight);
    set.applyTo(videoContainer);


    // glSurface was added after the layout was inflated, so without this the button would be drawn
    // under the surface.
    findViewById(R.id.fullscreen_button).bringToFront();

    toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle("Preview");
    toolbar.setTitleTextColor(Color.WHITE);
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_ios);
    toolbar.setNavigationOnClickListener(new PreviewCloseClickListener(this));

    LinearLayout videoFilterCont = findViewById(R.id.videofilter_cont);
    // The first entry has an empty shader path and stands for "No Filter". It is the default
    // filter given to the media object below.
    ArrayList<FilterObject> items = new ArrayList<>();

    FilterObject it = new FilterObject();
    it.name = "No Filter";
    it.path = "";
    it.imagePath = "img/girl.jpg";
    items.add(it);

    it = new FilterObject();
    it.name = "B&W";
    it.path = "black_and_white.glsl";
    it.imagePath = "img/bw.png";
    items.add(it);

    it = new FilterObject();
    it.name = "Sepia";
    it.path = "sepia.glsl";
    it.imagePath = "img/sepia.png";
    items.add(it);

    it = new FilterObject();
    it.name = "Cross";
    it.path = "cross_process.glsl";
    it.imagePath = "img/cross.png";
    items.add(it);

    it = new FilterObject();
    it.name = "Documentary";
    it.path = "documentary.glsl";
    it.imagePath = "img/doc.png";
    items.add(it);

    if (isVideo) {
      videoObject.filterObject = items.get(0);
    } else {
      imageObject.filterObject = items.get(0);
    }
    for (int i = 0; i < items.size(); i++) {
      FilterObject item = items.get(i);
      Log.d("PreviewActivity", "initVideoFilters: " + item.path);
      LayoutInflater inflater = getLayoutInflater();
      View view = inflater.inflate(R.layout.filter_view, null);
      TextView textView = view.findViewById(R.id.text_view);
      ImageView imageView = view.findViewById(R.id.image_view);
      // If a thumbnail asset fails to load, this is only logged; the filter view is still added,
      // with no image.
      try {
        InputStream inputStream = getAssets().open(items.get(i).imagePath);
        Drawable d = Drawable.createFromStream(inputStream, null);
        inputStream.close();
        imageView.setImageDrawable(d);
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      textView.setText(items.get(i).name);
      // Each view gets its own listener bound to its FilterObject.
      view.setOnClickListener(new FilterClickListener(this, item));
      videoFilterCont.addView(view);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.videotools_toolbarmenu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    Log.d("PreviewActivity", "onDestroy: ");
    super.onDestroy();
    // The player is released once, then nulled so later null checks such as the one in onPause
    // skip it.
    if (videoPlayer != null) {
      videoPlayer.release();
      videoPlayer = null;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();
    // Complete serializes the current media and settings for RenderActivity. For video, the
    // duration is copied into the settings first. Request code 26 matches the check in
    // onActivityResult.
    if (id == R.id.videotools_topbar_complete) {
      Log.d("PreviewActivity", "onOptionsItemSelected: COMPLETE");
      Gson mapper = new Gson();
      Intent intent = new Intent(this, RenderActivity.class);
      if (videoObject != null) {
        toolsPanel.settings.duration = videoObject.duration;
        intent.putExtra("VideoObject", mapper.toJson(videoObject));
      } else {
        intent.putExtra("ImageObject", mapper.toJson(imageObject));
      }
      intent.putExtra("SettingObj", toolsPanel.settings.getJSON());
      startActivityForResult(intent, 26);
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    // pause playback if it is not paused yet
    if (videoPlayer != null && !videoPlayer.testFlag(1)) {
      // This assigns the whole stateFlags value, not just the tested bit, before message 3 is
      // posted to the player's handler.
      videoPlayer.stateFlags = 1;
      videoPlayer.handler.sendEmptyMessage(3);
    }
    super.onPause();
  }

  @Override
  public void onResume() {

    super.onResume();
    // Created once and kept across later resumes; it needs glSurface, which onCreate sets up.
    if (toolsPanel == null) {
      toolsPanel = new SettingsController(this, glSurface);
    }

    Log.d("PreviewActivity", "initAds: called");

    if (!isPro) {
      AdManager.showInterstitial(this, AdManager.interstitialPreview);
    }

    // Runs on every resume: after a 1 s delay the scroll view scrolls to 300 and then back to 0,
    // each step lasting 500 ms, because the set's duration applies to each child animator.
    AccelerateDecelerateInterpolator interpolator=new AccelerateDecelerateInterpolator();
    ObjectAnimator animator=ObjectAnimator.ofInt(scrollView,"scrollY",
        300);
    ObjectAnimator animator1=ObjectAnimator.ofInt(scrollView,"scrollY",
        0);
        animator.setStartDelay(1000);
        animator.setInterpolator(interpolator);
        animator1.setInterpolator(interpolator);
    AnimatorSet set=new AnimatorSet();
           set.setDuration(500);
           set.playSequentially(animator,animator1);
           set.addListener(new LoggingAnimatorListener(this));
           set.start();


  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved so that onCreate restores isPro from the bundle instead of the intent.
    outState.putBoolean("isPro", isPro);
  }
}
