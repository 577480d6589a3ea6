package media.picker.model;

/**
 * Media item with a thumbnail path and a duration.
 */
public class VideoItem extends MediaItem {
    /**
     * thumbnailPath stays null and duration 0 until assigned.
     */
    public String thumbnailPath;
}
