/*
 * Background description with a media type, a mode flag using BLUR or COLOR, and a data string.
 */
package com.lorvalor.media.objects;

public class BackgroundObject {
    public static final int BLUR = 0;
    public static final int COLOR = 1;

    public int mediaType;
    public int type;
    public String data;
}
