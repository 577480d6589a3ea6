/*
 * Project summary with screen ratio, per-kind counts, the media object array and the total
 * duration.
 */
package com.lorvalor.media.objects;

public class ProjectObject {
    public static final String TAG = "ProjectObject";
	public float screenRatio;

	public int screenRatioId;
    public int movieSize,imageSize,audioSize,textSize;
	public TimelineObject[] mediaOjects;
	public long projectDuration;
	
	
	public ProjectObject(){
		movieSize = 0;
		imageSize = 0;
		audioSize = 0;
		textSize = 0;
	}
}
