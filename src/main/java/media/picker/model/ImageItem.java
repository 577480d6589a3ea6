package media.picker.model;

/**
 * Media item with a width and a height.
 */
public class ImageItem extends MediaItem {
    /**
     * Both sizes stay 0 until assigned; nothing checks that they are positive.
     */
    public int width;
    public int height;
}
