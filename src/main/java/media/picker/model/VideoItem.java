package media.picker.model;

/**
 * Media item with a title.
 */
public class VideoItem extends MediaItem {
    /**
     * title stays null until assigned.
     */
    public String title;
}
