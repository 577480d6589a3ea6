/*
 * Plain holder for four edge values and a rotation.
 */
package com.lorvalor.media.objects;

public class ShapeObject {
	public float left,right,top,bottom,rotation;
}
