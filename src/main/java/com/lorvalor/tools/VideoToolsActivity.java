/*
 * Lets the user pick a trim range on a video with two draggable handles over a thumbnail timeline
 * and set a crop, previewing it in a native player. onCreate builds the VideoObject from saved
 * state, from the intent's JSON or from a bare file path, then binds views and defers
 * size-dependent setup to pre-draw tasks. The player and audio trimmer are created only once the
 * surface reports the expected size. While playing, a PositionPoller thread moves the play bar
 * through the shared PlayBarUpdater. Handle drags turn pixels into time via msPerPixel and push
 * the range to the VideoObject, the player and the audio trimmer; finishWithResult returns the
 * object as JSON after releasePlayback.
 */
package com.lorvalor.tools;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.DebugLog;
import app.audio.AudioTrimmer;
import app.media.util.MediaUtils;
import app.crop.CropOverlay;
import app.crop.DelayedFinishTask;
import app.crop.ExitDialogListener;
import app.crop.FinishButtonListener;
import app.crop.PauseIconAnimTask;
import app.crop.PlayIconAnimTask;
import app.crop.PlayToggleListener;
import app.crop.VideoRatioChangeListener;
import app.crop.VideoRatioClickListener;
import app.crop.VideoScreenSizeTask;
import app.crop.VideoTimelineInitTask;
import app.ui.output.ratio.RatioSelectorPopup;
import app.video.frames.Waveformer;
import app.data.json.JsonMapper;
import audio.reader.AudioReader;

import com.dalrelio.ffimp.FFExeption;
import com.dalrelio.ffimp.FFmpegJava;
import com.dalrelio.raindrop.R;
import com.lorvalor.media.objects.AudioObject;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.media.players.NativeVideoPlayer;

import java.io.File;
import java.lang.ref.WeakReference;

public class VideoToolsActivity extends AppCompatActivity implements View.OnTouchListener {
	
	
	
	public long trimEnd, trimStart;// trim range of the video
	public float seekBarOffsetPx;// offset of play bar to draw

	public int timelineWidth;
	/**
	 * Zero means no limit on the trim length. Otherwise it caps the gap between the handles and is
	 * shown in seconds, so it uses the same unit as the trim times.
	 */
	public long maxTrim = 0;
	/**
	 * Span kept between the handles when maxTrim is set: dragging the start handle moves the end
	 * handle to stay this far away. onCreate always overwrites this default.
	 */
	public long currentTrim = 20000000;

	public NativeVideoPlayer videoPlayer;// video stuff
	public VideoObject videoObject;
	public AudioTrimmer audioTrimmer;

	public Toolbar topBar;

	public CropOverlay uvsTracker;

	public LinearLayout waveformContainer;

	public RelativeLayout videoViewContainer;


	public float touchOffsetX;
	public float dpadding;//equals half of thumbwidth
	public ImageView cropView;
	public RelativeLayout timelineContainer;
	public VideoThumbsView timeline;
	/**
	 * Index 0 is the start handle and index 1 the end handle; onTouch keeps thumbs[0] left of
	 * thumbs[1].
	 */
	public View[] thumbs = new View[2];



	public View playBar;
	public View cropRatioButton;
	public ImageView shadowView;
	public PositionPoller positionPoller;
	public Bitmap shadowBitmap;
	public Canvas shadowCanvas;
	public ImageView playButton;
	public float lastRawX;
	public TextView totalTimeText,startTimeText,endTimeText,trimmedTimeText, maxText, currentTimeText;
	public TextView cropRatioText;

	public Waveformer waveformer;
	/**
	 * Set on ACTION_DOWN when the end handle is pressed at a point that also lies inside the start
	 * handle, and cleared on ACTION_UP.
	 */
	public boolean overFirstThumb;
	public boolean playing = false;
	public boolean surfaceInited = false;

	/**
	 * Time per timeline pixel, with position = time / msPerPixel and back by multiplying. Despite
	 * the name, the products are compared with maxTrim and passed to usToSeconds, so they share
	 * the trim times' unit. It must be non-zero before positionCropThumb runs, since that divides
	 * by it as a long.
	 */
	public long msPerPixel;
	/**
	 * surfaceChanged creates the player only when the reported size equals these values.
	 */
	public int surfaceWidth, surfaceHeight;

	public Dialog progressDialog;

	/**
	 * Serialises onVideoEnd, called from the player, with releasePlayback, so the playing flag and
	 * poller shutdown are not interleaved.
	 */
	public final Object playerLock = new Object();
	public AudioObject audioTrack;// the video's sound, null when it has none
	/**
	 * Inside the anonymous callback below, `this` is the callback, so this field is how the icon
	 * animation tasks handed `this` reach the activity.
	 */
	public class PlaybackCallback extends NativeVideoPlayer.PlayerCallbacks {
		public final VideoToolsActivity activity = VideoToolsActivity.this;
	}
	public RatioSelectorPopup.RatioListener ratioListener = new VideoRatioChangeListener(this);
	public NativeVideoPlayer.PlayerCallbacks playerListener = new PlaybackCallback() {
		@Override
		public void onStart(NativeVideoPlayer player) {
			// A new thread runs the same positionPoller instance on each start; its loop ends when
			// onVideoEnd, stopPlayback, onPause or releasePlayback clear running.
			new Thread(positionPoller, "Play Bar Tasl").start();
			runOnUiThread(new PlayIconAnimTask(this));
		}

		@Override
		public void onVideoEnd(NativeVideoPlayer player) {
			// The pause icon animates only if playback was marked playing, so an end after a
			// manual stop does not animate twice.
			synchronized (playerLock){
				DebugLog.logDebug("VideoToolsActivity","vplayer end");
				if(playing){
					runOnUiThread(new PauseIconAnimTask(this));
				}
				playing = false;
				if(positionPoller != null){
					positionPoller.running = false;
				}
			}

		}

		@Override
		public void onRelease(NativeVideoPlayer player) {
			DebugLog.logTrace("VideoToolsActivity","vp destroyed");
		}
	};

	
	/**
	 * The crop corners are captured only while a player exists; the three keys written here are
	 * the ones onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		DebugLog.logTrace("VideoToolsActivity","onSaveInstanceState");
		JsonMapper mapper = new JsonMapper();
		if (videoPlayer != null) {
			videoObject.uvs = uvsTracker.getRelativeCorners();
		}
		outState.putString("VideoObject", mapper.toJson(videoObject));
		outState.putLong("maxTrim", maxTrim);
		outState.putLong("currentTrim", currentTrim);
		super.onSaveInstanceState(outState);
	 };
	 
	 
	 @Override
	public void onResume() {
		DebugLog.logTrace("VideoToolsActivity","onResume: ");
		super.onResume();

	

	}
	 /**
	  * Stops the poll loop and marks playback stopped; the player itself is released in
	  * surfaceDestroyed.
	  */
	 @Override
	public void onPause() {
		DebugLog.logTrace("VideoToolsActivity","onPause: ");
		super.onPause();

		if (positionPoller != null) {
			positionPoller.running = false;
		}
		playing = false;


	 }
	@Override
	public void onDestroy() {
		DebugLog.logTrace("VideoToolsActivity","onDestroy");

		super.onDestroy();
	 };
	 
	

	public SurfaceHolder.Callback2 surfaceCallback = new SurfaceHolder.Callback2() {

		@Override
		public void surfaceRedrawNeeded(SurfaceHolder holder) {
			Log.d("VideoToolsActivity", "surfaceRedrawNeeded: ");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releases the player and audio decoder and clears surfaceInited, so the next matching
			// surfaceChanged rebuilds both.
			DebugLog.logTrace("VideoToolsActivity","surfaceDestroyed:");
			if (videoPlayer != null) {
				DebugLog.logDebug("VideoToolsActivity","VD0");
				videoPlayer.release();
				videoPlayer = null;
				DebugLog.logDebug("VideoToolsActivity","VD1");

			}

			if (audioTrimmer != null) {
				DebugLog.logDebug("VideoToolsActivity","AD0");
				audioTrimmer.decoder.stop();
				audioTrimmer = null;
				DebugLog.logDebug("VideoToolsActivity","AD1");
			}

			surfaceInited = false;

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			DebugLog.logTrace("VideoToolsActivity", "surfaceCreated: ");

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			DebugLog.logTrace("VideoToolsActivity","surfaceChanged: w:"+w+"height:"+h);
			// The player is built once per surface, and only after the surface reaches the size
			// stored in surfaceWidth and surfaceHeight.
			if (!surfaceInited && w == surfaceWidth && h == surfaceHeight) {
				DebugLog.logTrace("VideoToolsActivity","surfaceChanged:Surface Inited!");

				// we are all ready to initiate the video player
				Surface surface = holder.getSurface();
				// trimStart is zeroed while the player prepares, so preparation starts from the
				// file's beginning. It is restored right after, and the seek below moves to it.
				long st = videoObject.trimStart;
				videoObject.trimStart = 0L;
				videoPlayer = new NativeVideoPlayer(VideoToolsActivity.this,
						playerListener);

			int result =	videoPlayer.prepare(videoObject);//prepare the native video player for screen size
				videoObject.trimStart = st;
				DebugLog.logDebug("VideoToolsActivity","vp prepared:"+result);
				NativeVideoPlayer.setSurface(videoPlayer.nativeHandle,
						surface);

				// start audio trimmer
				audioTrimmer = new AudioTrimmer();
				// If the audio cannot be opened, audioTrimmer stays null, and seekTo, stopPlayback
				// and the drag code skip audio.
				try {
					audioTrimmer.openAudio(videoObject.path);
				} catch (FFExeption e) {
					audioTrimmer = null;
					e.printStackTrace();
				}

				surfaceInited = true;
			}
			// Runs on every surface change while a player exists, not only on the first.
			if(videoPlayer != null)
			seekTo(videoObject.trimStart);


		}
	};


	/**
	 * Static and holding only a weak reference, so the polling thread does not keep a finished
	 * activity alive.
	 */
	public static class PositionPoller implements Runnable{

		public VideoToolsActivity activity;
		public volatile boolean running = false;
		public WeakReference<VideoToolsActivity> activityRef;

		public PositionPoller(VideoToolsActivity activity){
			activityRef = new WeakReference<VideoToolsActivity>(activity);//dont leak the Activity
		}

		@Override
		public void run() {
			// The loop polls every 100 ms until running is cleared; it is not interrupted, so it
			// can take one more sleep to exit.
			running = true;
			while (running) {// repeat while video is in playing state
				try {
					Thread.sleep(100);// Update bar every 100 ms
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				activity = activityRef.get();//could have been destroyed
				// Read once: the UI thread may null videoPlayer between a check and a use.
				NativeVideoPlayer player = activity != null ? activity.videoPlayer : null;
				if(player != null){
					try {
						Log.d("VideoToolsActivity","positionSeekThumb: "+player.getCurrentPosition()+" duratio:"+activity.videoObject.duration);

						// Converts the playback fraction to pixels. For example, position
						// 5,000,000 of duration 10,000,000 on an 800 px timeline gives x = 400;
						// the bar offset is added next.
						float xcor = player.getCurrentPosition()/1000F/(activity.videoObject.duration/1000F ) *activity.timelineWidth; //get percent and times with width of time line
						// One shared PlayBarUpdater is used: this thread writes barX and the UI
						// thread reads it when the runnable is posted.
						activity.playBarUpdater.barX = xcor + activity.seekBarOffsetPx;
						activity.runOnUiThread(activity.playBarUpdater);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}

			}
		}
	}

	public class PlayBarUpdater implements  Runnable {

		public float barX;

		/**
		 * Runs on the UI thread and does nothing once the player has been released.
		 */
		@Override
		public void run() {
			if(videoPlayer != null){
				playBar.setX(barX);
				currentTimeText.setText(MediaUtils.formatTime(videoPlayer.getCurrentPosition()));
			}
		}
	}
    public PlayBarUpdater playBarUpdater = new PlayBarUpdater();
	
	/**
	 * The video comes from saved state first, then the intent's "VideoObject" JSON, and finally
	 * the intent's "path" extra. In the last case the trim fields stay 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.logDebug("VideoToolsActivity","onCreate");

		setContentView(R.layout.activity_video_tools);


		// get sizes for motion etc.

		dpadding = MediaUtils.dpToPx(15, this);
		seekBarOffsetPx = MediaUtils.dpToPx(10, this);
		
		
		
		// get params and stuff
		String videoObjectStr = null;
		// On restore, currentTrim keeps the span saved last time; a fresh start sets it to
		// maxTrim.
		if (savedInstanceState != null) {//inst state
			videoObjectStr = savedInstanceState.getString("VideoObject");
			maxTrim = savedInstanceState.getLong("maxTrim", 0);
			currentTrim = savedInstanceState.getLong("currentTrim", 0);
		}
		else {
			videoObjectStr = getIntent().getStringExtra("VideoObject");
			maxTrim = getIntent().getLongExtra("maxTrim", 0);
			currentTrim = maxTrim;

		}

		if (videoObjectStr != null && !videoObjectStr.isEmpty()) {// not empty
			Log.d("VideoToolsActivity", "setup: " + videoObjectStr);
			videoObject = new JsonMapper().fromJson(videoObjectStr,
					VideoObject.class);
		} else {//videoobject is null
			videoObject = null;
		}
		if (videoObject != null) {
			Log.d("VideoToolsActivity","Setup: Video Object Exists");
			trimStart = videoObject.trimStart;//set trim start from state !
			trimEnd = videoObject.trimEnd;
		} else {//still null?
			Log.d("VideoToolsActivity","setup: Noo video obj");
			String path = getIntent().getStringExtra("path");
			File file = new File(path);//create from path
			if (!file.exists() || file.length() <= 0) {
				videoObject = null;
			} else {
				videoObject = new VideoObject(0L, path);
				videoObject.fileSize = file.length();
			}
		}

		File file = videoObject != null ? new File(videoObject.path) : null;

		DebugLog.logTrace("VideoToolsActivity","onCreate video exists:"+(file != null && file.exists()));
		if (file == null || !file.exists()) {// file does not exist

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("File coundn't found!");
			ExitDialogListener exitListener = new ExitDialogListener(this);
			builder.setPositiveButton(android.R.string.ok, exitListener);
			builder.create().show();
			return;
		}

		// A throwaway native reader checks whether the path can be opened as audio. Only then is
		// audioTrack set, and the reader is destroyed either way.
		long probe = FFmpegJava.NewAudioReader();
		if (FFmpegJava.InitWithPath(probe, videoObject.path) >= 0) {
			audioTrack = new AudioObject(videoObject.dataId, videoObject.path);
		}
		FFmpegJava.Destroy(probe);

		topBar = (Toolbar) findViewById(R.id.videotools_topbar);
		
		videoViewContainer = (RelativeLayout) findViewById(R.id.videotools_videoViewCont);
		cropView = (ImageView) findViewById(R.id.videotools_cropView);
		timeline = (VideoThumbsView) findViewById(R.id.videotools_timeline);
		timelineContainer = (RelativeLayout) findViewById(R.id.videotools_timelineCont);
		waveformContainer = (LinearLayout) findViewById(R.id.waveform_cont);
		thumbs[0] = findViewById(R.id.cropThumb1);
		thumbs[1] = findViewById(R.id.cropThumb2);
		playBar = findViewById(R.id.videotools_playBar);
		shadowView = (ImageView) findViewById(R.id.videotools_shadow);
		playButton = (ImageView) findViewById(R.id.videotools_playBut);

		totalTimeText = (TextView) findViewById(R.id.videotools_totalTime);
		startTimeText = (TextView) findViewById(R.id.videotools_startTime);
		endTimeText = (TextView) findViewById(R.id.videotools_endTime);
		trimmedTimeText = (TextView) findViewById(R.id.videotools_trimedTime);
		maxText = (TextView) findViewById(R.id.max_text);
		currentTimeText = (TextView) findViewById(R.id.current_time_text);
		cropRatioButton = findViewById(R.id.crop_ratio_button);
		cropRatioText = (TextView) findViewById(R.id.crop_ratio_text);
		
		// Shows the limit in whole seconds, with the fraction dropped by the int cast.
		if (maxTrim == 0) {
			maxText.setVisibility(View.GONE);
		}
		else{
			int seconds =(int) MediaUtils.usToSeconds(maxTrim);
			maxText.setText(seconds+" sec");
		}
		
			//set time stuff
		endTimeText.setText(MediaUtils.formatTime(trimEnd));
		startTimeText.setText(MediaUtils.formatTime(trimStart));
		trimmedTimeText.setText(MediaUtils.formatTime(trimEnd-trimStart));
		totalTimeText.setText(MediaUtils.formatTime(videoObject.duration));

		// video size stuff
		MediaUtils.runOnPreDraw(videoViewContainer, new VideoScreenSizeTask(
				VideoToolsActivity.this));

		// Sizes and the timeline need real widths, which exist only at pre-draw, so both setups
		// are deferred to then.
		MediaUtils.runOnPreDraw(timeline, new VideoTimelineInitTask(
				VideoToolsActivity.this));

		thumbs[0].setOnTouchListener(this);
		thumbs[1].setOnTouchListener(this);

		playButton.setOnClickListener(new PlayToggleListener(this));
		cropRatioButton.setOnClickListener(new VideoRatioClickListener(this));
		// Created once here; releasePlayback clears it to null.
		positionPoller = new PositionPoller(this);


		
		//topbar stuff
        topBar.setSubtitle(R.string.videotools_subtitle);
        topBar.setTitle(R.string.video_tools);
		setSupportActionBar(topBar);
		topBar.setNavigationIcon(R.drawable.ic_action_arrow_back_ios);
		topBar.setNavigationOnClickListener(new FinishButtonListener(this));



	}

	/**
	 * Dereferences videoPlayer unconditionally, so callers must ensure a player exists. The audio
	 * track is flushed before the decoder seeks, so output restarts at the new time.
	 */
	public void seekTo(final long time) {
		videoPlayer.seekToPosition(time);            //seek texture
		if (audioTrimmer == null) {
			return;
		}
		audioTrimmer.audioTrack.flush();
		if (audioTrimmer.decoder != null) {
			float seconds = MediaUtils.usToSeconds(time);
			audioTrimmer.decoder.seek(seconds);//seek audio
		}
	}

	/**
	 * Returns at once when not playing, which lets every touch on a handle call it freely. The
	 * native stop runs only if the player's flag says it is playing.
	 */
	public void stopPlayback() {
		Log.d("VideoToolsActivity","stop: ");
		if (!playing) {// we're not playing
			return;
		}
		if(videoPlayer.testFlag(NativeVideoPlayer.STATE_PLAYING)){
			NativeVideoPlayer.stop(videoPlayer.nativeHandle, true);
			videoPlayer.stateFlags = NativeVideoPlayer.STATE_STOPPED;
		}
		if (audioTrimmer != null) {
			AudioReader decoder = audioTrimmer.decoder;
			if (decoder != null) {
				// Pending read messages are dropped before the native reader stops, so no queued
				// read runs afterward.
				decoder.readTask.handler.removeCallbacksAndMessages(null);
				FFmpegJava.Stop(decoder.nativeReader);
			}
		}
		playing = false;
		positionPoller.running = false;

		// set play icon
		final Drawable playToPauseDrawable = getDrawable(R.drawable.ic_anim_pausetoplay);
		playButton.setImageDrawable(playToPauseDrawable);
		((AnimatedVectorDrawable) playToPauseDrawable).start();
	}

	/**
	 * Thumb 0 updates the start label; any other value updates the end label.
	 */
	public void updateTimeText(int capturedThumb, long currentTime) {
		Log.d("VideoToolsActivity",capturedThumb+" updateTimeText: US"+currentTime);
		if (capturedThumb == 0) {
			startTimeText.setText(MediaUtils.formatTime(currentTime));
		}
		else{
			endTimeText.setText(MediaUtils.formatTime(currentTime));
		}
		
	}

	/**
	 * Keeps the activity fields and the VideoObject in step; the player and audio end times are
	 * left to callers.
	 */
	public final void setTrimRange(long startTime, long endTime) {
		trimStart = startTime;
		trimEnd = endTime;
		videoObject.setTrimStartEnd(trimStart, trimEnd);
		trimmedTimeText.setText(MediaUtils.formatTime(trimEnd-trimStart));

	}

	/**
	 * The crop corners are read before releasePlayback runs. The result is set before the progress
	 * dialog shows, and DelayedFinishTask then runs on its own thread.
	 */
	public final void finishWithResult() {
		DebugLog.logDebug("VideoToolsActivity","Done");

		//create the result object
		videoObject.uvs = uvsTracker.getRelativeCorners();

		String videoObjectStr = new JsonMapper().toJson(videoObject);
		Intent intent = new Intent();
		intent.putExtra("VideoObject", videoObjectStr);
		setResult(RESULT_OK, intent);//set result to activity calling this one
		releasePlayback();


		AlertDialog.Builder progressBuilder = new AlertDialog.Builder(this);
		progressBuilder.setView(R.layout.diaolog_progress);
		progressDialog = progressBuilder.create();
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		new Thread(new DelayedFinishTask(this),"cd").start();
	}

	/**
	 * Player, audio and poller are nulled after release, so repeat calls skip them. The
	 * extractor is cancelled only once startExtraction has set it.
	 */
	public final void releasePlayback(){
		DebugLog.logDebug("VideoToolsActivity","destroyThings");
		
		// Player, audio, waveform, extractor and poller are all stopped under playerLock. The
		// waveformer is not nulled, so a repeat call stops it again.
		synchronized(playerLock){
			playing = false;
			if(videoPlayer != null){
				videoPlayer.release();
				videoPlayer = null;
			}
			if(audioTrimmer != null){
				audioTrimmer.decoder.stop();
				audioTrimmer = null;
			}
			if(waveformer != null){
				waveformer.stop();
			}
			
			if(timeline != null && timeline.thumbExtractor != null){
				timeline.thumbExtractor.cancelled = true;
			}
			
			if(positionPoller != null){
				positionPoller.running = false;
				positionPoller = null;

			}	
		}
		
	}
    /**
     * Playback is released and JsonMapper reset before the default back handling finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        DebugLog.logDebug("VideoToolsActivity","BackPress");
        releasePlayback();
        JsonMapper.reset();
        super.onBackPressed();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.videotools_toolbarmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * The complete item starts the finish flow; the item is still passed to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if(i == R.id.videotools_topbar_complete){
			finishWithResult();
		}
		return super.onOptionsItemSelected(item);
	}






	/**
	 * Clears the whole overlay, then shades left of t1 and right of t2 with translucent orange
	 * (alpha 150 of 255). For example, t1 = 100 and t2 = 600 on an 800 px bitmap shade 0..100 and
	 * 600..800. shadowBitmap and shadowCanvas must already exist.
	 */
	public final void drawCropShade(int t1, int t2){

		shadowCanvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
		Rect shadRect1 = new Rect(0,0,t1,shadowBitmap.getHeight());
		Paint paint = new Paint();
		paint.setARGB(150,255,152,0);
		shadowCanvas.drawRect(shadRect1,paint);

		Rect shadRect2 = new Rect(t2,0,(shadowBitmap.getWidth()),shadowBitmap.getHeight());
		shadowCanvas.drawRect(shadRect2,paint);

		shadowView.setImageBitmap(shadowBitmap);
	}

	/**
	 * Maps a time to an x position. For example, 3,000,000 with msPerPixel 10,000 puts the handle
	 * at 300, and the shade is then redrawn from both handles.
	 */
	public final void positionCropThumb(int thumbId, long currentTime){
		final Rect tempRect = MediaUtils.tempRect;
		int position = (int) (currentTime/msPerPixel);//  project the time onto pixels
		thumbs[thumbId].setX(position);
		drawCropShade((int)thumbs[0].getX(),(int)thumbs[1].getX());

	}

	/**
	 * Any touch on a handle first stops playback. Every event is consumed, so MOVE and UP keep
	 * arriving; any view other than cropThumb1 is treated as the end handle.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		stopPlayback();
		final Rect tempRect = MediaUtils.tempRect;
		final int thumbNum = view.getId() == R.id.cropThumb1 ? 0 : 1;//thumb1 or thumb2
		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				Log.d("VideoToolsActivity","ACTION_DOWN: thumb:"+thumbNum);
				touchOffsetX = event.getX();//distance from edge of thumb
				lastRawX = event.getRawX();

				if(thumbNum == 1){//we are in thumb2

				// When both handles overlap, a press on the end handle is tested against the start
				// handle's drawing rect, shifted to screen coordinates.
				View otherThumb = thumbs[0];
				final int touchX = (int) event.getRawX();
				final int touchY = (int) event.getRawY();

				otherThumb.getDrawingRect(tempRect);
				otherThumb.getLocationOnScreen(MediaUtils.tempLocation);
				final int[] location = MediaUtils.tempLocation;

				tempRect.offset(location[0],location[1]);
				if(tempRect.contains(touchX,touchY)){
					Log.d("VideoToolsActivity", "onTouch: IN BOUNDS");
					overFirstThumb = true;

				}
				}

			break;
			case MotionEvent.ACTION_UP:

				overFirstThumb = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// lastRawX is set only on ACTION_DOWN, so both this test and the direction test
				// below compare with the press point.
				final float diff = Math.abs(lastRawX - event.getRawX());

				if (diff == 0) {
					return true;
				}

				// the second thumb was pressed over the first one: moving left hands the event to the first thumb
				if(overFirstThumb && thumbNum == 1 && (lastRawX - event.getRawX()) > 0.0f){

					// The end handle cannot pass left of the start handle, so a leftward drag from
					// the overlap is passed to the start handle, which re-enters onTouch as thumb
					// 0.
					Log.d("VideoToolsActivity", "DILEMMA: "+thumbs[0].dispatchTouchEvent(event));

					return true;

				}



				Log.d("VideoToolsActivity","ACTION_MOVE: thumb:"+thumbNum);

				// Turns the finger position into the handle's left edge. For example, raw x 260,
				// padding 45 and touch offset 15 give 200, which is then clamped to
				// 0..timelineWidth.
				float thumbCoord = event.getRawX() - dpadding - touchOffsetX;// finger - padding of thumb
				// take off padding for overlay
				float correctX = Math.min(Math.max(0, thumbCoord), timelineWidth);//dont get out of bounds

				Log.d("VideoToolsActivity","positionThumb "+thumbNum+":"+correctX);
				if(thumbNum == 0 && correctX > thumbs[1].getX()){//first thumb should be kept left!!
					correctX = thumbs[1].getX();
				}

				else if(thumbNum == 1 && correctX < thumbs[0].getX()){//second should be kept right
					// Handles may meet but never cross: each is pinned to the other's x.
					correctX = thumbs[0].getX();
				}

				int correctXInt = (int) (correctX);
				long ms = correctXInt*msPerPixel;

				if(maxTrim != 0){//we have a max trim

				//based on the new position get endTime
					if(thumbNum == 0){//we are at thumb bar 1

						// With a limit set, the start handle drags the end handle along,
						// currentTrim to its right. For example, x 200 with span 5,000,000 at
						// 10,000 per pixel puts it at 700, clamped to timelineWidth.
						thumbs[0].setX(correctX);
						int thumb2Py = (int) (correctX + ((int)(currentTrim / msPerPixel)));
						thumb2Py = Math.min(thumb2Py, timelineWidth);//save bounds
						thumbs[1].setX(thumb2Py);

						long ms2 = thumb2Py * msPerPixel;
						updateTimeText(0, ms);
						updateTimeText(1, ms2);
						setTrimRange(ms, ms2);
						// The player's range always starts at 0; only its end follows the end
						// handle.
						videoPlayer.setTrimRange(0, ms2);
						if(audioTrimmer != null){
							audioTrimmer.setEndTime(ms2);
						}


					}
					else{//we are at thumb bar2
						//calculate the difference with thumb1

						int diff2 = (int)(correctX - thumbs[0].getX());//
						// If the span exceeds maxTrim, the handle is pulled back to exactly
						// maxTrim past the start handle; otherwise the new span becomes
						// currentTrim for later start-handle drags.
						long ms2 = diff2 * msPerPixel;
						if(ms2 > maxTrim){//we are going over
							diff2 = (int) (maxTrim/msPerPixel);
							correctX = Math.min(thumbs[0].getX()+diff2,timelineWidth);
							correctXInt = (int)correctX;
							ms = correctXInt * msPerPixel;
						}
						else{
							currentTrim = ms2;
						}

						thumbs[1].setX(correctX);
						setTrimRange(trimStart, ms);
						updateTimeText(1, ms);
						videoPlayer.setTrimRange(0, ms);//just set trim range no reset seek
						if(audioTrimmer != null){
							audioTrimmer.setEndTime(ms);
						}


					}
				}
				else{//just set the time like trimming in any editor
					// Without a limit, each handle moves alone; only the end handle also sets the
					// player and audio end times.
					thumbs[thumbNum].setX(correctX);
					updateTimeText(thumbNum, ms);//set text indicator
					if(thumbNum == 0){//start thumb
						setTrimRange(ms, trimEnd);
					}
					else{
						videoPlayer.setTrimRange(0, ms);//just set trim range reset seek
						if(audioTrimmer != null){
							audioTrimmer.setEndTime(ms);
						}

						setTrimRange(trimStart, ms);
					}
				}
				// After any move, the shade is redrawn from both handles and the preview seeks to
				// the dragged handle's time.
				drawCropShade((int)thumbs[0].getX(),(int)thumbs[1].getX());
				seekTo(ms);//set the video position;

				break;
			default:

				break;
		}
		return true;
	}
}
