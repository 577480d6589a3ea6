/*
 * Named group of items; the list starts empty and callers add to it directly.
 */
package app.picker.media;

import java.util.ArrayList;
import java.util.List;

public class MediaFolder<T> {
    public String name;
    public List<T> items = new ArrayList<>();
    public MediaFolder(){}
    public MediaFolder(String name)
    {
        this.name = name;
    }

}
