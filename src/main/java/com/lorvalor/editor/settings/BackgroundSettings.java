/*
 * Holds a background choice as either blur parameters or colour parameters, where each update
 * method switches the type flag to match.
 */
package com.lorvalor.editor.settings;

import android.graphics.Color;

public class BackgroundSettings {
	public int mediaType = 0;
	public int type = 0;
	
	public int resolution = 0;
	public int iteration = 0;
	
	public int selectedColor = Color.WHITE;
	/**
	 * updateColor stores the caller's array reference, so later changes to that array show up
	 * here.
	 */
	public int[] tableCoords = new int[]{0,0};
	public float gradientPos = 0.0f;
	
	public void updateBlur(int iteration, int resolution) {
		type = 0;
		this.iteration = iteration;
		this.resolution = resolution;
	}

	public void updateColor(int selectedColor, int[] coords, float sliderPos) {
		type = 1;
		this.selectedColor = selectedColor;
		this.tableCoords = coords;
		this.gradientPos = sliderPos;
	}
	
	
}
