package media.picker.model;

/**
 * Media item with a resolution.
 */
public class AudioItem extends MediaItem {
    /**
     * Stays null until assigned; no default resolution is filled in.
     */
    public String resolution;
}
