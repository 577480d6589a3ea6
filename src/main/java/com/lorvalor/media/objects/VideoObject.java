/*
 * Video clip model that reuses the audio fields and adds frame size, rate, rotation, bitrate, file
 * size, filter, background, texture coordinates and a transition. Crop size is derived from the
 * uvs array times width or height. Cloning relies on Object.clone.
 */
package com.lorvalor.media.objects;

public class VideoObject extends AudioObject implements Cloneable{
    public static final String TAG = "VideoObject";
    public BackgroundObject backgroundObject;
    public int height, width, fps, trackCount, rotation;
    public long bitrate, fileSize;
    public FilterObject filterObject;

    public float[] uvs = new float[]{
            0f,0f,
            0f,1f,
            1f,1f,
            1f,0f,};

    public TransitionObject transitionObject = new TransitionObject();

    /**
     * Unlike ImageObject, a video starts with a filter that points at the default fragment shader
     * path.
     */
    public VideoObject(long dataId,String path){
        super(dataId, path);

        filterObject = new FilterObject();
        filterObject.path = "shaders/default_video_frag.glsl";
    }
    /**
     * Same lazy blur default as ImageObject. The first call creates the background and later calls
     * return that same object.
     */
    public BackgroundObject getBackgroundObject(){
        if(backgroundObject == null){
            backgroundObject = new BackgroundObject();
            backgroundObject.data = "{\"resolution\":5,\"iteration\":0}";
            backgroundObject.type = BackgroundObject.BLUR;
        }
        return backgroundObject;
    }


    /**
     * Object.clone makes a shallow copy, so the clone shares uvs, filterObject, transitionObject,
     * settings, transform and posKeys with the original.
     */
    public VideoObject getClone(){
        try {
            return (VideoObject)clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the v of the second corner minus the v of the first, times height, truncated. With
     * height 1080, uvs[1] 0.1 and uvs[3] 0.9, this gives (int)(972 - 108) = 864.
     */
    public int getCropedHeight(){
        if(rotation == 0)
            return (int)(uvs[3]*height - uvs[1]*height);
        else
            return (int)(uvs[3]*height - uvs[1]*height);
    }

    /**
     * Takes the u of the fourth corner minus the u of the first, times width, truncated. With the
     * default uvs and width 1920, the result is 1920.
     */
    public int getCropedWidth(){
        if(rotation == 0)
            return (int)(uvs[6]*width - uvs[0]*width);
        else
            return (int)(uvs[6]*width - uvs[0]*width);
    }

    /**
     * Prints one field per line and includes all eight uv values in array order.
     */
    @Override
    public String toString() {
        return "Id:"+id+"\nPath: " + path + "\nTrack: " + trackCount+ "\nwidth: " + width +"\nheight: " + height +"\nduration: " + duration + "\nfile size: " + fileSize + "bytes" +"\nbit rate: " + bitrate + "bps" +"\nrotation: " + rotation+ "\nfps: " +fps +"\nstartPoint: " + trimStart + "\nendPoint: " + trimEnd+ "\nspeed:" + speed + "\nvolume:" +volume + "\nUVs:"+uvs[0]+" "+uvs[1]+" "+uvs[2]+" "+uvs[3]+" "+uvs[4]+" "+uvs[5]+" "+uvs[6]+" "+uvs[7];
    }
}
