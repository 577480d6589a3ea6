/*
 * Adds a current transform and a map of integer-keyed transforms to a timeline entry, where each
 * transform has a 2D position, scale and z rotation.
 */
package com.lorvalor.media.objects;

import java.util.HashMap;

public class TransformableObject extends TimelineObject{
	public Transform transform = new Transform();
	/**
	 * Keys are Integers, so each key maps to at most one Transform.
	 */
	public HashMap<Integer,Transform> posKeys = new HashMap<Integer,Transform>();
	
	public static class Transform{
		public Vec3 pos = new Vec3();
		/**
		 * Scale starts at (1,1) while position starts at (0,0).
		 */
		public Vec3 scl= new Vec3(1,1);
		public float rotz = 0;
		
		/**
		 * Writes into the existing pos and scl objects instead of replacing them, so references
		 * already held to them see the new values.
		 */
		public void set(float x,float y,float scx,float scy,float rotz){
			pos.x = x;
			pos.y = y;
			
			scl.x = scx;
			scl.y = scy;
			
			this.rotz = rotz;
		}
	}
	public static class Vec3{
		public float x = 0,y = 0;

		public Vec3(){

		}

		public Vec3(float x, float y){
			this.x = x;
			this.y = y;
		}
	}

}
