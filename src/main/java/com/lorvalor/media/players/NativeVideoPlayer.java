/*
 * Wraps a player in a native library, addressed by the long handle that `init` returns, and runs
 * some of its commands on a dedicated `HandlerThread`. The constructor starts that thread and its
 * `PlayerHandler`. `prepare` must run before anything else because it creates the handle and
 * configures speed, trim range, listener and the source file. Seeks, renders and the final destroy
 * are posted as numbered messages, so they run in queue order on the handler thread. The native
 * side reports back through `nativeListener`, which updates `stateFlags` and forwards each event
 * to `PlayerCallbacks`. The shown code always assigns a single state constant to `stateFlags` and
 * never combines bits.
 */
package com.lorvalor.media.players;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;

import app.analytics.DebugLog;

import com.lorvalor.media.objects.VideoObject;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Video player backed by the NativeCodec library.
 */
public class NativeVideoPlayer {
    private static final String TAG = "NativeVideoPlayer";

    static {
        // Runs once, when the class is initialized, so the native methods below are bound before
        // any of them can be called.
        System.loadLibrary("NativeCodec");
    }

    /**
     * `prepare` passes `item.id` here and stores the returned handle in `nativeHandle`, which
     * every other native call takes as its first argument.
     */
    public static native long init(int index);
    public static native int prepareFd(long nativePtr, FileDescriptor fd, long fileSize);
    public static native void setSpeed(long nativePtr, float speed);
    public static native void setSurface(long nativePtr, Surface surface);
    public static native void play(long nativePtr);
    public static native void stop(long nativePtr, boolean fast);
    public static native void destroyPlayer(long nativePtr);
    public static native void renderFrame(long nativePtr, long frameTimestamp);
    public static native long getCurrentTime(long nativePtr);
    public static native void setStartEnd(long nativePtr, long start, long end);
    public static native void setListener(long nativePtr, NativeVideoPlayerListener listener);
    public static native void seekTo(long nativePtr, long position);
    public static native void unconfigure(long nativePtr);
    public static native void setReleaseOnFinish(long nativePtr, boolean released);

    /**
     * Every method has an empty body, so a subclass overrides only the events it needs.
     * `nativeListener` and `seekToPosition` are what invoke them.
     */
    public static class PlayerCallbacks{
        public void onRelease(NativeVideoPlayer player){}
        public void onFrame(NativeVideoPlayer player){}
        public void onStart(NativeVideoPlayer player) {}
        public void onVideoEnd(NativeVideoPlayer player) {}
        public void onSeekEnd(NativeVideoPlayer player,boolean fromSeek,boolean end) {}
    }
    /**
     * Holds the player through a `WeakReference`, so queued messages do not keep it reachable.
     * Once it has been collected, `handleMessage` drops every message.
     */
    public static class PlayerHandler extends Handler{
        public WeakReference<NativeVideoPlayer> playerRef;

        public PlayerHandler(NativeVideoPlayer player,Looper looper) {
            super(looper);
            playerRef=new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            NativeVideoPlayer player=playerRef.get();
            if(player==null)return;
            // Codes 0, 2 and 4 match `TYPE_SEEK`, `TYPE_REND` and `TYPE_DEST`. Codes 1 and 3 are
            // handled here but never posted by this class, and any other code is ignored.
            switch (msg.what){
                case 0:// SEEK
                    // For codes 0 and 2 the `obj` must be a boxed `Long`. `seekToPosition` and
                    // `renderAt` supply one by autoboxing their long argument.
                    long pos=(Long)msg.obj;
                    seekTo(player.nativeHandle,pos);
                    break;
                case 1:// PLAY
                    play(player.nativeHandle);
                    break;
                case 2:// RENDER
                    long time=(Long)msg.obj;
                    renderFrame(player.nativeHandle,time);
                    break;
                case 3://Reset
                    unconfigure(player.nativeHandle);
                    break;
                case 4:// Destroy
                    destroyPlayer(player.nativeHandle);
                    break;
            }
        }
    }

    /**
     * Message codes posted to `handler`; they must stay equal to the case labels in
     * `PlayerHandler.handleMessage`.
     */
    private final int TYPE_SEEK=0;
    private final int TYPE_REND=2;
    private final int TYPE_DEST=4;

    public SurfaceTexture surfaceTexture;
    public float[] transformMatrix = new float[16];
    public HandlerThread handlerThread;
    public PlayerHandler handler;
    public Context context;

    public long nativeHandle; // handle of the native player
    // state flags
    public static final int STATE_INITIAL = 1;
    public static final int STATE_SEEKING = 2;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_STOPPED = 8;
    public static final int STATE_ENDED = 16;
    public final Object lock = new Object();
    /**
     * Starts at -1, so the first `seekToPosition` to a non-negative position is never treated as a
     * repeat. `renderAt` also writes it.
     */
    public long seekTarget=-1;
    public int stateFlags = STATE_INITIAL;
    public PlayerCallbacks callbacks;

    public NativeVideoPlayer(Context context,PlayerCallbacks callbacks){
        this.context=context;
        this.callbacks=callbacks;
        // The thread must be started before `getLooper` is called, or there is no looper for
        // `PlayerHandler` to use.
        handlerThread=new HandlerThread("NativeThread");
        handlerThread.start();
        handler=new PlayerHandler(this,handlerThread.getLooper());
    }
    /**
     * Masks `stateFlags` with `flag` under `lock`. For example, with `stateFlags` 4 (`PLAYING`),
     * testing 4 gives true and testing 2 (`SEEKING`) gives false.
     */
    public boolean testFlag(int flag){
        synchronized (lock){
            return (stateFlags&flag)!=0;
        }
    }

    /**
     * `prepare` registers this listener with the native player, and it is the only path by which
     * native events reach `callbacks`.
     */
    public NativeVideoPlayerListener nativeListener=new NativeVideoPlayerListener() {
        @Override
        public void onDestroy() {
            DebugLog.logTrace(TAG,"onDestroy: ");
            callbacks.onRelease(NativeVideoPlayer.this);
            // `onRelease` is delivered first. `quitSafely` then lets messages already queued run
            // before the looper stops.
            handlerThread.quitSafely();
        }
        @Override
        public void onStart() {
            callbacks.onStart(NativeVideoPlayer.this);
        }

        @Override
        public void onVideoEnd() {
            stateFlags=STATE_ENDED;
            callbacks.onVideoEnd(NativeVideoPlayer.this);
        }
        @Override
        public void onFrameRender() {
            callbacks.onFrame(NativeVideoPlayer.this);
        }
        @Override
        public void onSeekEnd(boolean rendered) {
            // A finished seek that reported `rendered` moves to `ENDED`; otherwise it moves to
            // `STOPPED`. In both cases `fromSeek` is passed as true.
            if(rendered){
                stateFlags=STATE_ENDED;
            } else{
                stateFlags=STATE_STOPPED;
            }
            callbacks.onSeekEnd(NativeVideoPlayer.this,true,rendered);
        }
    };
    /**
     * Releases the `SurfaceTexture`, stops native playback if `PLAYING` is set, then queues the
     * destroy. Because it is queued, `destroyPlayer` runs after earlier messages. The thread
     * itself ends only when native `onDestroy` calls back.
     */
    public void release() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
            DebugLog.logDebug(TAG,"SurfaceTexture Released");
        }
        if(testFlag(STATE_PLAYING)){
            // Called directly on the caller's thread with `fast` true, before the destroy message
            // is even queued.
            stop(nativeHandle,true);
            stateFlags=STATE_STOPPED;
        }
        handler.sendEmptyMessage(TYPE_DEST);
    }

    public long getCurrentPosition() {
        return getCurrentTime(nativeHandle);
    }

    /**
     * Returns the result of `prepareFd`, or 1 if opening the descriptor throws `IOException`. The
     * steps need `nativeHandle` from step 1, so that step must come first.
     */
    public int prepare(VideoObject item){
        // 1. Initialize native player
        nativeHandle=init(item.id);
        // 2. Set playback speed
        setSpeed(nativeHandle,item.speed);
        // 3. Set trim start and end range
        setTrimRange(item.trimStart,item.trimEnd);
        // 4. Set listener
        setListener(nativeHandle,nativeListener);
        // 5. Open the file and prepare the native player
        try {
            // The descriptor is opened through the MediaStore content URI built from
            // `item.dataId`, while the size passed alongside it comes from `item.path`. Both must
            // name the same file.
            Uri uri= ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,item.dataId);
            ParcelFileDescriptor parcelFileDescriptor=
                    context.getContentResolver().openFileDescriptor(uri,"r");
            FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();

            File file=new File(item.path);
            Log.d(TAG, "onCreate: file exists:"+file.exists());
            long size=file.length();
            Log.d(TAG, "onCreate: size:"+size);

            int result = prepareFd(nativeHandle, fd, size);
            // The descriptor is closed as soon as `prepareFd` returns.
            parcelFileDescriptor.close();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
    }
    public void setTrimRange(long start,long end){
        setStartEnd(nativeHandle,start,end);
    }
    public void renderAt(long time){
        // Recording the time here means a later `seekToPosition` with the same value counts as a
        // repeat.
        seekTarget=time;
        handler.sendMessage(handler.obtainMessage(TYPE_REND,time));
    }
    public void seekToPosition(long pos){
        Log.d(TAG, "seekTo: "+pos);
        // A repeated target skips the native seek and reports onSeekEnd with end false straight
        // away.
        if(seekTarget==pos){
            Log.d(TAG, "seekTo: target equals to last target!");
            callbacks.onSeekEnd(this,true,false);
            return;
        }
        seekTarget=pos;
        stateFlags=STATE_SEEKING;
        // Clears every queued message, so earlier seeks or renders still pending are dropped and
        // cannot run after the new seek.
        handler.removeCallbacksAndMessages(null);

        // Stops synchronously on the calling thread. The seek itself is then queued and runs on
        // the handler thread.
        stop(nativeHandle,true);
        handler.sendMessage(handler.obtainMessage(TYPE_SEEK,pos));
    }
}
