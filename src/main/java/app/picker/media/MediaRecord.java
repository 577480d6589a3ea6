/*
 * Serializable holder for a media id, a kind number and a path, all set at construction.
 */
package app.picker.media;

import java.io.Serializable;

public class MediaRecord implements Serializable {
    public long id;
    public int kind;
    public String path;

    public MediaRecord(long id, int kind, String path) {
        this.id = id;
        this.kind = kind;
        this.path = path;
    }
}
