package media.picker.model;

/**
 * Base class for media items.
 */
public class MediaItem {
    /**
     * Fields stay 0 or null until whoever builds the item sets them.
     */
    public long id;
    public String path;
    public int duration;
    public String mimeType;
}
