/*
 * Native player events, delivered to Java through this interface.
 */
package com.lorvalor.media.players;

public interface NativeVideoPlayerListener {
     void onDestroy();
     void onStart();
     void onVideoEnd();
     void onFrameRender();
     void onSeekEnd(boolean rendered);
}
