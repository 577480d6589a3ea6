/*
 * Bridges mixer callbacks to a RenderWithAudioMixer. An audio error stops the recording and
 * reports the error. Log messages are written to the debug log only when the renderer has a
 * logger.
 */
package app.muxer;

import app.analytics.DebugLog;
import app.media.audio.AudioMixer;

/**
 * Forwards audio mixer errors and log messages to the renderer.
 */
public class AudioMixerBridge implements AudioMixer.MixerSink {

	public final RenderWithAudioMixer renderer;
	public AudioMixerBridge(RenderWithAudioMixer render){
		renderer = render;
	}
	@Override
	public void onAudioError(Exception e, int errno) {
		renderer.stopRecording();
		// Message 5 carries errno in arg1 and the exception as obj, which RenderEventHandler hands
		// to onError.
		renderer.renderHandler.sendMessage(renderer.renderHandler.obtainMessage(5, errno, 0, e));
	}

	@Override
	public void onAudioLog(int level, String msg) {
		if(renderer.logger != null) {
			DebugLog.log("RenderWAudioMixer", msg);
		}
	}
}
