/*
 * FileFilter that accepts each file whose name differs from the engine's wallpaper.firstFile: with
 * "clip.mp4" there, clip.mp4 is rejected and old.mp4 accepted; a null firstFile lets every file
 * through.
 */
package app.ui;

import com.dalrelio.raindrop.RDWallpaper;

import java.io.File;
import java.io.FileFilter;

public final class WallpaperFileFilter implements FileFilter {
    public final RDWallpaper.PlayerEngine owner;

    public WallpaperFileFilter(final RDWallpaper.PlayerEngine owner) {
        this.owner = owner;
    }

    @Override
    public final boolean accept(File file) {
        RDWallpaper.PlayerEngine engine = this.owner;
        return !file.getName().equals(engine.wallpaper.firstFile);
    }
}
