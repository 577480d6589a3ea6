/*
 * Streams a file decoded by AudioReader into an AudioTrack: openAudio builds both and hooks
 * readerListener to the reader, whose callbacks write PCM bytes to the track, release it, or stop
 * the activity's playback. openAudio must run before setEndTime, which reads decoder.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import audio.reader.AudioReader;

import app.analytics.DebugLog;

import com.dalrelio.ffimp.AudioReaderListener;
import com.dalrelio.ffimp.FFExeption;
import com.dalrelio.ffimp.FFmpegJava;
import com.lorvalor.tools.AudioTrimActivity;

public class AudioTrimmer {

	public AudioReader decoder;
	public AudioTrack audioTrack;

    public interface TrimCallback
	{

	};

	public TrimCallback trimCallback;

	public int openAudio(String fileName) throws FFExeption
    {
		decoder = new AudioReader();
		int time = decoder.init(fileName);

		decoder.setListener(readerListener);
		int minSize = AudioTrack.getMinBufferSize ( 44100, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT );

		// Fixed at 44100 Hz stereo 16-bit PCM in streaming mode, with the platform's minimum
		// buffer for that format.
		audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
		audioTrack.play();

		return time;
    }

	public AudioReaderListener readerListener = new AudioReaderListener() {
		@Override public boolean OnData(byte[] data) {
			// The check drops data arriving after OnDestroy has released and cleared the track.
			if(audioTrack!=null)
			audioTrack.write( data, 0, data.length);
			return true;
		}


		@Override
		public void OnDestroy() {
			DebugLog.logDebug("TAG", "destroyed!");
			audioTrack.release();
			audioTrack = null;
		}

		@Override
		public void OnFinished() {
			if (trimCallback != null)
			{
				// trimCallback must be an AudioTrimActivity.PlaybackCallback, because this cast
				// requires it.
				AudioTrimActivity.PlaybackCallback callback = (AudioTrimActivity.PlaybackCallback) trimCallback;
				Log.d("AudioTrimAct", "OnFinished: ");
				AudioTrimActivity activity = callback.activity;
				activity.playing = false;
				activity.stopPlayback();
			}
		}

		@Override
		public void OnStop() {

		}
	};


    public void setEndTime(long endTime) {
		// endTime is divided by 1000 and truncated to int, e.g. 12,345,678 becomes 12345.
		FFmpegJava.SetEnd(decoder.nativeReader, (int)(endTime/1000));
    }
}
