/*
 * Transition description: material name, named float properties, duration, and target id.
 */
package com.lorvalor.media.objects;

import java.util.Map;

public class TransitionObject {
	public String effectMaterial = "";
	public Map<String, Float> properties;
	public long duration = 0;
	public int targetId;
}
