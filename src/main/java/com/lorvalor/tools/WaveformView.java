/*
 * An empty LinearLayout subclass whose only addition is a public Waveformer field that is never
 * set here.
 */
package com.lorvalor.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.video.frames.Waveformer;

public class WaveformView extends LinearLayout {


    public Waveformer waveformer;
    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
