/*
 * Java side of a native renderer. The static block loads the native libraries, and Init creates a
 * native instance whose handle is kept in nativeHandle. Every other native method except
 * SetAssetManager takes that handle, so an instance must be built before adding images or videos,
 * drawing, or changing settings and viewport.
 */
package com.lorvalor.gl;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

public class RainDropJava {
    static {
        // The loads run once, when the class is first initialized and before any native method
        // here can be bound, in the order listed.
        System.loadLibrary("glutilslib");
        System.loadLibrary("CEngine");
        System.loadLibrary("raindrop");
    }

    public long nativeHandle;

    public static native void AddImage(long handle, int layer, int id, float aspect,float[] uvs, Bitmap ov);

    public static native void AddSuizi(long handle);

    public static native int AddVideo(long handle, int layer, int id, int width, int height, float rotation,float[] uvs);

    /**
     * Takes no handle, so it applies at class level rather than to one instance.
     */
    public static native void SetAssetManager(AssetManager assets);

    public static native void ChangeMaterial(long handle, String jsonMat);

    public static native void DeleteApp(long handle);

    public static native void Draw(long handle, float vidTime);

    public static native long Init(int width, int height, boolean highSample);

    public static native void SetSettings(long handle, String settings);

    public static native void UpdateViewport(long handle, int width, int height, boolean updateVideoMat);
    public static native void UpdateVideoUV(long handle,float[] uvs);
    /**
     * The handle comes straight from Init, so all later calls on this instance depend on that
     * value.
     */
    public RainDropJava(int width, int height, boolean highSample) {
        nativeHandle = Init(width, height, highSample);
    }
}
