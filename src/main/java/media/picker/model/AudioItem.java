package media.picker.model;

/**
 * Media item with an artist.
 */
public class AudioItem extends MediaItem {
    /**
     * Stays null until assigned; no default artist is filled in.
     */
    public String artist;
}
