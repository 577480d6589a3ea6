/*
 * Plain holder for one thumbnail load: which media row, which kind, and the ImageView to fill.
 */
package app.media.picker.thumbnails;

import android.widget.ImageView;

/**
 * One thumbnail to load into imageView: id is the MediaStore id, mediaType 0 video, 1 image.
 */
public class ThumbnailRequest {
    public long id;
    public ImageView imageView;
    public int mediaType;
}
