/*
 * Image media model with size, background, filter, texture coordinates, and an outgoing
 * transition. The background is created on demand with blur defaults, and the transition object
 * always exists from construction.
 */
package com.lorvalor.media.objects;

public class ImageObject extends MediaObjectBase{
    public static final String TAG = "ImageObject";
	public int height, width;
    public BackgroundObject backgroundObject;
	public FilterObject filterObject;
	/**
	 * Four (u, v) corners in order (0,0), (0,1), (1,1), (1,0), covering the full texture.
	 */
	public float[] uvs = new float[]{
        0f,0f,
        0f,1f,
        1f,1f,
        1f,0f,};
	
	public TransitionObject transitionObject = new TransitionObject();

	public ImageObject(long dataId,String path){
        this.dataId = dataId;
        this.path = path;


    }
	
	/**
	 * Lazily creates a blur background on first access. Its data JSON uses the same resolution and
	 * iteration key names as BackgroundSettings, and later calls return the same instance.
	 */
	public BackgroundObject getBackgroundObject(){
		if(backgroundObject == null){
			backgroundObject = new BackgroundObject();
			backgroundObject.data = "{\"resolution\":5,\"iteration\":0}";
			backgroundObject.type = BackgroundObject.BLUR;
		}
		return backgroundObject;
	}
}
