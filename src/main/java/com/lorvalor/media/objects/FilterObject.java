/*
 * Filter description: a display name, an image path, and a resource path.
 */
package com.lorvalor.media.objects;

public class FilterObject {
    public String name;
    public String imagePath;
    public String path;
}
