/*
 * Runs the render flow. onCreate decodes the media and settings from JSON extras, prepares a
 * RenderManager, shows the resolution fragment and binds RenderService. On connection the service
 * either takes this new engine, or the activity attaches to a renderer the service is already
 * running and jumps to progress. startRender sizes and names the output and starts the service in
 * the foreground. renderListener then drives the progress bar, and on finish it swaps to the share
 * fragment and offers the review flow. onStart and onStop toggle the service's paused flag, and
 * onDestroy unbinds and detaches the listener.
 */
package com.dalrelio.raindrop;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.analytics.DebugLog;
import app.analytics.callback.BillingManager;
import app.billing.AdRemovalCallback;
import app.billing.BillingUiListener;
import app.muxer.RenderBase;
import app.muxer.RenderConfig;
import app.preview.RenderManager;
import app.render.fragment.ProgressFragment;
import app.render.fragment.ResolutionFragment;
import app.ui.ToolbarBackClickListener;
import app.ui.RateCompleteListener;
import app.ui.RateInfoListener;
import app.ui.ShareFragment;
import app.ui.output.OutputSettingsFragment;

import com.google.android.gms.ads.AdView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.gson.Gson;
import com.lorvalor.activities.RenderActivityBase;
import com.lorvalor.gl.SettingObj;
import com.lorvalor.media.objects.AudioObject;
import com.lorvalor.media.objects.ImageObject;
import com.lorvalor.media.objects.MediaObjectBase;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.render.RenderService;

import java.io.File;

/**
 * Render screen: resolution, output settings, progress and share, one fragment at a time in
 * frame_layout. The render runs in RenderManager, kept in the foreground by RenderService.
 */
public class RenderActivity extends RenderActivityBase {
    /**
     * Either the engine built in onCreate or the service's running renderer taken over on
     * reconnect. It stays null on the complete launch.
     */
    public RenderManager renderEngine;
    public RenderOptions renderOptions = new RenderOptions();
    public ResolutionFragment resolutionFragment;
    public OutputSettingsFragment outputSettingsFragment;
    public ProgressFragment progressFragment;
    public ShareFragment shareFragment;
    /**
     * The video or the image being rendered, whichever the intent carried. It is set only on the
     * full setup path.
     */
    public MediaObjectBase mediaInfo;
    public AdView adView;
    public File wallpaperFile;
    /**
     * Set by showShare. On the complete launch below API 29 the Uri is null and only the path is
     * known.
     */
    public Uri resultUri;
    public String resultPath;
    /**
     * Read by showRatePopup, which skips the review while this is still null.
     */
    public ReviewInfo reviewInfo;
    /**
     * startRender copies this listener's adsRemoved flag into the engine's suiziDisabled.
     */
    public BillingUiListener billingListener;
    public RenderService<RenderManager> renderService;
    /**
     * Holds bindService's return value, so onDestroy unbinds only when a binding was actually
     * made.
     */
    public boolean serviceBound;

    public static class RenderOptions {
        public boolean skipOutputSettings = false;
    }

    /**
     * Each host adapter holds only the activity; its fragment keeps it in its host or listener
     * field.
     */
    public static class ResolutionHost implements ResolutionFragment.RenderHost {
        public final RenderActivity activity;

        public ResolutionHost(RenderActivity activity) {
            this.activity = activity;
        }
    }

    public static class OutputHost implements OutputSettingsFragment.Host {
        public final RenderActivity activity;

        public OutputHost(RenderActivity activity) {
            this.activity = activity;
        }
    }

    public static class ProgressHost implements ProgressFragment.ProgressListener {
        public final RenderActivity activity;

        public ProgressHost(RenderActivity activity) {
            this.activity = activity;
        }
    }

    public static class ShareFragmentHost implements ShareFragment.Host {
        public final RenderActivity activity;

        public ShareFragmentHost(RenderActivity activity) {
            this.activity = activity;
        }
    }

    public ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            DebugLog.logTrace("RenderActivity", "onServiceConnected");
            // Casts the binder to RenderService's RenderBinder to reach the service object
            // directly.
            renderService = ((RenderService<RenderManager>.RenderBinder) binder).getService();
            // A render left running (opened again from its notification) is shown, not replaced.
            if (renderService.renderer != null && renderService.renderer.running) {
                renderEngine = renderService.renderer;
                renderEngine.renderHandler.listeners.add(renderListener);
                showProgress();
                // Returning here leaves the service's renderer, its settings and its listeners as
                // they were; only this activity's listener is added.
                return;
            }
            // Gives the service this activity's engine and the activity class, icon and title it
            // is configured with.
            renderService.renderer = renderEngine;
            renderService.activityClass = RenderActivity.class;
            renderService.smallIconRes = R.drawable.ic_launcher;
            renderService.contentTitle = getString(R.string.app_name);
            // renderEngine is null when the inprogress launch finds no running render. In that
            // case the service's renderer was just set to null and no listeners attach.
            if (renderEngine != null) {
                // From here on, both the service's callback and this activity's listener receive
                // the engine's events.
                renderEngine.renderHandler.listeners.add(renderService.callback);
                renderEngine.renderHandler.listeners.add(renderListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            renderService = null;
        }
    };

    public RenderBase.RenderListener renderListener = new RenderBase.RenderListener() {
        @Override
        public void onStart() {
            DebugLog.logTrace("RenderActivity", "render start");
        }

        @Override
        public void onProgress(float progress) {
            // The progress value is a fraction; for example 0.437 becomes 43 because the cast
            // truncates.
            int percent = (int) (progress * 100);
            // Updates that arrive while progressBar is null are dropped, not queued.
            if (progressFragment.progressBar != null) {
                progressFragment.progressBar.setProgress(percent);
                progressFragment.statusText.setText(percent + "%");
            }
        }

        @Override
        public void onFinished(RenderBase render) {
            DebugLog.logTrace("RenderActivity", "render finished");
            // Swaps to the share screen with the render's output, then asks for a review if review
            // info is already there.
            showShare(render.outputUri, render.outputFileName);
            showRatePopup();
        }

        @Override
        public void onStopped() {
            DebugLog.logTrace("RenderActivity", "render stopped");
            // A stopped render closes the screen.
            finish();
        }

        @Override
        public void onError(RenderBase render, int errno, Exception e) {
            Log.e("RenderActivity", "render error " + errno, e);
            // An error only shows a toast; the current fragment stays on screen.
            Toast.makeText(RenderActivity.this, "Render Error! code:" + errno, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onMessage(int level, String msg) {
            Log.d("RenderActivity", "onMessage: " + msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_render);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new ToolbarBackClickListener(this));

        // All four fragments are created and wired up front, so showProgress and showShare can
        // switch to them from any launch mode.
        resolutionFragment = new ResolutionFragment();
        resolutionFragment.host = new ResolutionHost(this);
        outputSettingsFragment = new OutputSettingsFragment();
        outputSettingsFragment.host = new OutputHost(this);
        progressFragment = new ProgressFragment();
        progressFragment.listener = new ProgressHost(this);
        shareFragment = new ShareFragment();
        shareFragment.host = new ShareFragmentHost(this);

        billingListener = new BillingUiListener(this);
        // The listener is a static field, so the most recently created activity's listener
        // replaces any earlier one.
        BillingManager.listener = billingListener;
        BillingManager.checkPurchasedItem(this, "remove_ads_watermark", new AdRemovalCallback(billingListener));
        // Requests review info at startup; showRatePopup uses it later only if it has arrived by
        // then.
        ReviewManagerFactory.create(this).requestReviewFlow().addOnCompleteListener(new RateInfoListener(this));

        Intent intent = getIntent();
        if (intent.getBooleanExtra("complete", false)) {
            // Opened from the completion notification: the output is a Uri on API 29+, else a path.
            String output = intent.getStringExtra("output");
            showShare(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Uri.parse(output) : null, output);
            return;
        }
        // Reopened while a render runs: the activity only binds, and onServiceConnected attaches
        // to the running renderer and shows progress. No fragment is shown until then.
        if (intent.getBooleanExtra("inprogress", false)) {
            serviceBound = bindService(new Intent(this, RenderService.class), connection, Context.BIND_AUTO_CREATE);
            return;
        }

        // On the fresh setup path the settings always come as JSON. The media is a VideoObject
        // when that extra exists; otherwise it is an ImageObject.
        Gson gson = new Gson();
        SettingObj settings = gson.fromJson(intent.getStringExtra("SettingObj"), SettingObj.class);
        String videoJson = intent.getStringExtra("VideoObject");
        VideoObject video = videoJson != null ? gson.fromJson(videoJson, VideoObject.class) : null;
        ImageObject image = video == null ? gson.fromJson(intent.getStringExtra("ImageObject"), ImageObject.class) : null;

        renderEngine = new RenderManager();
        renderEngine.settings = settings;
        // A setup failure is reported by a toast, and onCreate still goes on to the resolution
        // screen.
        try {
            renderEngine.prepare(this);
            if (video != null) {
                mediaInfo = video;
                renderEngine.loadVideo(video);
            } else {
                mediaInfo = image;
                renderEngine.loadImage(image);
            }
            // Audio is added only for a non-empty path, and its trimEnd is the engine's
            // endFrameTime, so it stops where the media ends.
            if (settings.audioPath != null && !settings.audioPath.isEmpty()) {
                AudioObject audio = new AudioObject(settings.audioPath);
                audio.trimEnd = renderEngine.endFrameTime;
                renderEngine.addAudioObject(audio);
            }
        } catch (Exception e) {
            Log.e("RenderActivity", "render setup failed", e);
            Toast.makeText(this, "Render Error! " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bars. The longer side is taken as width, so a 1080x2340
        // portrait screen gives a width of 2340 and a height of 1080.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        resolutionFragment.deviceWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        resolutionFragment.deviceHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (video != null) {
            // A video reports its cropped size; an image reports its full size.
            resolutionFragment.videoWidth = video.getCropedWidth();
            resolutionFragment.videoHeight = video.getCropedHeight();
        } else {
            resolutionFragment.videoWidth = image.width;
            resolutionFragment.videoHeight = image.height;
        }
        resolutionFragment.heights = RenderConfig.resolutions;
        resolutionFragment.fileDuration = renderEngine.endFrameTime;

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_layout, resolutionFragment, "ResolutionFragment")
                .commit();
        // Binding happens after the fragment commit; the engine reaches the service in
        // onServiceConnected.
        serviceBound = bindService(new Intent(this, RenderService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sizes the output from the resolution screen's choice, names the file and starts the service,
     * which starts the recording; the progress screen replaces the settings.
     */
    public static void startRender(RenderActivity activity) {
        DebugLog.log("RenderActivity", "startRender");
        RenderManager engine = activity.renderEngine;
        // suiziDisabled is true exactly when the purchase removed the ads.
        engine.suiziDisabled = activity.billingListener.adsRemoved;
        engine.computeOutputSize();
        // The name uses the current time in milliseconds, so each render gets a new name.
        String name = "raindrop_" + System.currentTimeMillis() + ".mp4";
        // On API 29 and later the engine gets only the bare name. Older versions get an absolute
        // path under the public Movies/raindrop folder, which is created first if it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            engine.outputFileName = name;
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "raindrop");
            dir.mkdirs();
            engine.outputFileName = new File(dir, name).getAbsolutePath();
        }
        Intent intent = new Intent(activity, RenderService.class);
        intent.putExtra("state", 1);
        // ContextCompat calls startForegroundService on API 26 and later and falls back to
        // startService on older versions.
        ContextCompat.startForegroundService(activity, intent);
        activity.showProgress();
    }

    public void showProgress() {
        FragmentManager manager = getSupportFragmentManager();
        // Pops the whole back stack, so back from the progress screen does not return to the
        // resolution or output-settings screen.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager.beginTransaction()
                .replace(R.id.frame_layout, progressFragment, "ProgressFragment")
                .commitAllowingStateLoss();
    }

    /**
     * Stores the result for later use and hands it to the share fragment before showing it. This
     * swap is not added to the back stack.
     */
    public void showShare(Uri uri, String path) {
        resultUri = uri;
        resultPath = path;
        shareFragment.mediaUri = uri;
        shareFragment.path = path;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_layout, shareFragment, "ShareFragment")
                .commitAllowingStateLoss();
    }

    public void showRatePopup() {
        if (reviewInfo != null) {
            ReviewManagerFactory.create(this).launchReviewFlow(this, reviewInfo).addOnCompleteListener(RateCompleteListener.INSTANCE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sends chooser results to the same handler that the wallpaper list uses, so setting a
        // wallpaper from this screen also updates RDWallpaper.
        SelectWallpaperActivity.onChooserResult(this, requestCode, resultCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (renderService != null) {
            // setPaused(false) applies while the screen is visible; onStop sets it back to true.
            renderService.setPaused(false);
        }
    }

    @Override
    protected void onStop() {
        // While paused, the service posts a completion notification when the render ends.
        if (renderService != null) {
            renderService.setPaused(true);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (serviceBound) {
            unbindService(connection);
            // Cleared here because onServiceDisconnected is not called for an unbind.
            renderService = null;
        }
        if (renderEngine != null) {
            // The engine can outlive this activity inside the service, so the listener is removed
            // to stop callbacks into a destroyed activity.
            renderEngine.renderHandler.listeners.remove(renderListener);
        }
        super.onDestroy();
    }
}
