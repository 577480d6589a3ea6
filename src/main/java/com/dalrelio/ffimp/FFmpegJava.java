/*
 * Java bindings to native audio reader functions in ffimplib. The library is loaded once, when the
 * class first initializes. Every method except NewAudioReader takes a long context handle.
 */
package com.dalrelio.ffimp;

public class FFmpegJava{
    static {
        System.loadLibrary("ffimplib");
    }

    public static native long NewAudioReader();
    public static native int InitWithPath(long ctx, String path);
    public static native void Destroy(long ctx);

    public static native void Seek(long ctx, float seconds);
    public static native void Stop(long ctx);
    public static native void SetListener(long ctx, AudioReaderListener listener);
    public static native void Process(long ctx);
    public static native void SetEnd(long ctx, int endMs);
    public static native long GetDuration(long ctx);
}
