/*
 * Groups media items by the directory holding each file, and also collects every item into one
 * all-items folder. addItems casts each item to MediaItem to read its path and files it under the
 * parent's full path, with the last path segment as the folder name. getFolders and getFolderNames
 * both put the all-items folder first and then walk the same HashMap, so while no items are added
 * in between, they line up index for index.
 */
package app.picker.media;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.picker.model.MediaItem;

public class FolderGrouper<T>
{
    public HashMap<String, MediaFolder> folders = new HashMap<>();
    public MediaFolder<T> allFolder;

    public FolderGrouper(String name)
    {
        allFolder = new MediaFolder<>();
        allFolder.name = name;
    }
    public void addItems(List<T> items)
    {
        for(int i = 0; i < items.size(); i++)
        {
            T item = items.get(i);
            File file = new File(((MediaItem)item).path);

            if(file.getParentFile() != null)
            {
                String fullPath = file.getParent();
                String name = file.getParentFile().getName();

                // Keyed by full path, so two directories with the same name stay separate folders
                // with equal names.
                MediaFolder<T> folder = folders.containsKey(fullPath) ?
                        folders.get(fullPath) : new MediaFolder<>(name);

                folder.items.add(item);
                folders.put(fullPath, folder);
            }

            // An item whose path has no parent appears only in the all-items folder.
            allFolder.items.add(item);
        }
    }
    public ArrayList<MediaFolder<T>> getFolders()
    {
        ArrayList<MediaFolder<T>> items = new ArrayList<>();
        items.add(allFolder);

        for(Map.Entry<String, MediaFolder> folder : folders.entrySet())
            items.add(folder.getValue());

        return items;
    }
    public ArrayList<String> getFolderNames()
    {
        ArrayList<String> items = new ArrayList<>();
        items.add(allFolder.name);

        for(Map.Entry<String, MediaFolder> folder : folders.entrySet())
            items.add(folder.getValue().name);

        return items;
    }
}
