/*
 * Reader source that passes decoded bytes through SoundTouch at the clip's speed before buffering
 * them. Each OnData call feeds the whole chunk, then takes output until SoundTouch returns an
 * empty array, writing every piece to the ring buffer.
 */
package app.media.audio;

import android.util.Log;

import com.dalrelio.ffimp.AudioReaderListener;
import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.media.objects.AudioObject;

import net.surina.soundtouch.SoundTouch;

public class SoundTouchAudioSource extends AudioSource {
    public SoundTouch soundTouch;

    public SoundTouchAudioSource(AudioObject object) throws FFExeption {
        super(object);
        soundTouch = new SoundTouch();

        // 44100 Hz stereo matches the format the mixer encodes; speed comes from the clip, while
        // tempo 1.0 and zero semitones leave those unchanged.
        soundTouch.setSampleRateAndChannels(soundTouch.handle, 44100, 2);

        soundTouch.setSpeed(soundTouch.handle, object.speed);

        soundTouch.setTempo(soundTouch.handle, 1.0F);

        soundTouch.setPitchSemiTones(soundTouch.handle, 0.0F);
    }

    @Override
    public void openReader() {
        listener = new AudioReaderListener() {
            @Override
            public boolean OnData(byte[] bytes) {
                soundTouch.putRawInput(soundTouch.handle, bytes, bytes.length);
                byte[] out;
                do {
                    out = soundTouch.receiveRawOutput(soundTouch.handle);
                    if (out.length > 0) {
                        // Ring buffer writes happen outside source.lock and rely on the buffer's
                        // own lock for each chunk; only the readerStarted update takes
                        // source.lock.
                        ringBuffer.write(out, out.length);
                    }
                } while (out.length > 0);
                synchronized (lock) {
                    // Same flag as the plain reader: false once 368640 bytes or more are buffered,
                    // and returned to the reader.
                    readerStarted = ringBuffer.available() < 368640;
                }
                return readerStarted;
            }

            @Override
            public void OnFinished() {
                Log.d("DataReaderST", "OnFinished: ");
                synchronized (lock) {
                    finished = true;
                }
            }

            @Override
            public void OnDestroy() {

            }

            @Override
            public void OnStop() {

            }
        };
    }

}
