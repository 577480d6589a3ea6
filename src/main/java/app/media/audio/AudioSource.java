/*
 * Holds one audio clip's reader, its ring buffer and the flags shared between the reader's
 * callbacks and the mixer thread, guarded together by lock. Subclasses supply the reader listener
 * through openReader, which the constructor calls after init and before setListener.
 */
package app.media.audio;

import com.dalrelio.ffimp.AudioReaderListener;
import com.dalrelio.ffimp.FFExeption;
import com.dalrelio.ffimp.FFmpegJava;
import com.lorvalor.media.objects.AudioObject;

import audio.reader.AudioReader;

public class AudioSource {
    public AudioReaderListener listener;
    public RingBuffer ringBuffer;
    public AudioObject audioObject;
    public volatile boolean finished = false;
    public AudioReader decoder;
    public volatile boolean drained = false;
    public final Object lock = new Object();
    public boolean queued = false;
    public volatile boolean readerStarted = false;

    public AudioSource(AudioObject object) throws FFExeption {
        audioObject = object;
        decoder = new AudioReader();
        ringBuffer = new RingBuffer();
        decoder.init(audioObject.path);
        // openReader runs inside this constructor, before subclass fields are assigned, so
        // overrides must only build the listener and not use their own fields yet.
        openReader();
        decoder.setListener(listener);
        FFmpegJava.SetEnd(decoder.nativeReader, (int) (audioObject.trimEnd / 1000L));
    }

    public void openReader() {

    }
}
