package app.muxer;

import android.content.Context;
import android.util.Log;

import app.media.audio.AudioMixer;
import app.media.audio.AudioSource;
import app.media.audio.FfmpegAudioSource;
import app.media.audio.SoundTouchAudioSource;

import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.media.objects.AudioObject;

import java.io.IOException;

/**
 * Class RenderWithAudioMixer:
 * <p>
 *  Abstract class that Combines Audio Mixing with Video Rendering.
 *  Derives (extends) the {@link RenderBase} class.
 * </p>
 *  This class serves as a bridge between Audio processing and Video
 *  rendering. It manages the setup, mixing, and control of audio
 *  tracks in preparation for rendering operations.
 */
public abstract class RenderWithAudioMixer extends RenderBase {

	/**
	 * A Class for Mixing all the Audio streams in the output Video into A single audio stream
	 * for final muxing
	 */
	public AudioMixer audioMixer;

	public RenderWithAudioMixer(){
		Log.d("RenderWAudioMixer","RenderWAudioMixer: Cons");
	}
	@Override
	public void prepare(Context context) throws IOException {
		super.prepare(context);
	}

	@Override
	public void setupAudio() {
		//init
		audioMixer = new AudioMixer();
		//Configure
		audioMixer.pendingFlush = true;
		audioMixer.sink = new AudioMixerBridge(this);
		// endFrameTime is copied once here, during prepare(); set it before prepare() or update
		// the mixer through setAudioEndTime.
		audioMixer.stopTimeUs = endFrameTime;
	}

	@Override
	public void startAudio() {
		audioMixer.mixerHandler.sendEmptyMessage(0);
	}

	@Override
	public void stopAudio() {
		audioMixer.sink.onAudioLog(1, "aStopReq");
		// Only sets a flag; nothing here waits for the mixer to stop.
		audioMixer.stopRequested = true;
	}

	/**
	 * Add an audio Object To the Mixing Session.
	 * Called By sub classes to specify an Audio Object to Play
	 * @param audio The {@link AudioObject} to Be Mixed
	 */
	public void addAudioObject(AudioObject audio) throws FFExeption {
		Log.d("AudioMixer", "addAudioObject:" + audio);
		AudioSource source;
		// A speed of exactly 1.0 reads through the Ffmpeg source; any other speed goes through the
		// SoundTouch source.
		if (audio.speed == 1.0) {
			Log.d("AudioMixer", "addAudioObject: NORMAL READ");
			source = new FfmpegAudioSource(audio);
		} else {
			Log.d("AudioMixer", "addAudioObject: SoundT READ");
			source = new SoundTouchAudioSource(audio);
		}
		// Requires prepare() first, because audioMixer is created in setupAudio().
		audioMixer.sources.add(source);
		// Marks audio as present, so the muxer waits for an audio track before starting.
		hasAudio = true;
	}

	public void setAudioEndTime(long time){
		Log.d("RenderWAudioMixer", "setAudioEndTime: EndTime"+time);
		audioMixer.stopTimeUs = time;
	}

}
