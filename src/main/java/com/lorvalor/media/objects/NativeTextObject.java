/*
 * Text media model with text, layout, font, colour and background-strip fields plus a size. It has
 * only a no-argument constructor, so each field keeps its initializer until set.
 */
package com.lorvalor.media.objects;

public class NativeTextObject extends MediaObjectBase{
    public String text;
    public int level = -1;
    public int row;
    public int size;
    public int color = -1, align = 0;
    public String fontType;
    public int backgroundColor = 0x00000000;
    public float backgroundThickness = 0;
    public boolean separate = true;
    public int width, height;
    public NativeTextObject() {
    }
}
