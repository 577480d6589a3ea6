/*
 * Base timeline entry with timing, id, layer and a settings map.
 */
package com.lorvalor.media.objects;

import java.util.HashMap;
import java.util.Map;

public class TimelineObject {
	/**
	 * startTime, endTime and id start at -1, while length starts at 0 until a setter derives it.
	 */
	public long startTime = -1;
	public long endTime = -1;
    public long length;
	public int id = -1;
    public Map<String,Object> settings = new HashMap<>();
    public int layer;

}
