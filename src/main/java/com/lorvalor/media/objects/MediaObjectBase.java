/*
 * Fields shared by clip-like media: source id, trim bounds, playback speed defaulting to 1, and
 * file path.
 */
package com.lorvalor.media.objects;

public class MediaObjectBase extends TransformableObject{
	public long dataId;
	public long trimStart;
	public long trimEnd;
	public float speed = 1.0f;
	public String path;
}
