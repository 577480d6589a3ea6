/*
 * Renderer settings with default values that serialize to JSON through Gson.
 */
package com.lorvalor.gl;

import com.google.gson.Gson;

public class SettingObj {
    public static final String TAG = "SettingObj";
    public float blur = 1.0F, blurBrightness = 0.1f, dropletSize = 1.0F, dropletBrightness = 0.1f, staticDrops = 1.0F, textureIntensity = 0.4f;

    public String audioPath;
    public long duration = 10000000L;

    /**
     * Builds a new Gson each call. Gson's default rules omit the static TAG, so the output has the
     * six float settings, audioPath and duration.
     */
    public String getJSON() {
        return new Gson().toJson(this);
    }
}
