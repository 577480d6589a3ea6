/*
 * Static lookup tables: four width-over-height aspect ratios, six resolution values, and four
 * three-value presets whose first entry matches one of the resolutions.
 */
package app.muxer;

import java.util.ArrayList;

public class RenderConfig {

    //Standard Aspect Ratios
    public static float[] aspectRatios = new float[4];
    static {
        aspectRatios[0] = 1.7777778F; //16:9
        aspectRatios[1] = 1; //1:1
        aspectRatios[2] = 1.3333333F; //4:3
        // The float cast keeps 9/16 from being integer division, which would give 0; the result is
        // 0.5625.
        aspectRatios[3] = 9/(float)16;
    }

    public static ArrayList<Integer> resolutions = new ArrayList<>();
    static {
        resolutions.add(240);
        resolutions.add(360);
        resolutions.add(480);
        resolutions.add(640);
        resolutions.add(720);
        resolutions.add(1080);
    }
    public static float[][] presets = {
            {480f, 0.5f, 3f},
            {640f, 1, 5f},
            {720f, 2f, 10f},
            {1080f, 4f, 16f},
    };


}
