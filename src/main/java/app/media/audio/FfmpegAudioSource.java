/*
 * Reader source that copies decoded bytes straight into the ring buffer under lock and marks the
 * source finished when the reader ends.
 */
package app.media.audio;

import android.util.Log;

import com.dalrelio.ffimp.AudioReaderListener;
import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.media.objects.AudioObject;

public class FfmpegAudioSource extends AudioSource {

    public FfmpegAudioSource(AudioObject object) throws FFExeption {
        super(object);
    }

    @Override
    public void openReader() {
        listener = new AudioReaderListener() {
            @Override
            public boolean OnData(byte[] bytes) {
                synchronized (lock) {
                    ringBuffer.write(bytes, bytes.length);
                    // readerStarted becomes false once 368640 bytes or more are buffered, 40960
                    // short of the 409600-byte capacity, and that value is returned to the reader;
                    // the mixer restarts it below 40960 bytes.
                    readerStarted = ringBuffer.available() < 368640;
                    return readerStarted;
                }
            }

            @Override
            public void OnFinished() {
                Log.d("DataReader", "OnFinished: ");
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
