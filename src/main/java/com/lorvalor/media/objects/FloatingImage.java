/*
 * Image media entry that has a size, built from a data id and a layer.
 */
package com.lorvalor.media.objects;

public class FloatingImage extends MediaObjectBase{
	public int height, width;
	public FloatingImage(long dataId, int layer) {
		this.dataId = dataId;
		this.layer = layer;
	}
}
