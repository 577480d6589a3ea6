/*
 * Plays a muted, endlessly repeating video as an Android live wallpaper, loading files by name
 * from the app's external Movies folder. The service stores the first and swap file names from its
 * start intent, and these fields are shared with the engine. Each engine reads the saved first
 * name from preferences and creates its player when the surface appears. Each visibility change
 * applies any pending swap once, deletes the files the filter accepts, then plays or pauses. The
 * surface's destruction releases the player.
 */
package com.dalrelio.raindrop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.analytics.DebugLog;
import app.ui.WallpaperFileFilter;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import java.io.File;

public class RDWallpaper extends WallpaperService {
    public String firstFile;
    public String swapFile = null;

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new PlayerEngine();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command clears any pending swap, so a swap survives only if this intent
        // carries a "swapfile" extra.
        swapFile = null;
        if (intent != null) {
            if(intent.getExtras().containsKey("firstfile")) {
                firstFile = intent.getStringExtra("firstfile");
            }
            if(intent.getExtras().containsKey("swapfile")) {
                swapFile = intent.getStringExtra("swapfile");
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public class PlayerEngine extends Engine {
        public final RDWallpaper wallpaper = RDWallpaper.this;
        public String currentFile;
        public ExoPlayer exoPlayer;
        public PlayerEngine() {
            SharedPreferences sp = getSharedPreferences("rdwallpaper", Context.MODE_PRIVATE);
            // Creating an engine replaces any first name taken from an intent with the stored one,
            // or with an empty string when none is stored.
            firstFile = sp.getString("firstfile", "");
            swapFile = null;
        }

        /**
         * Needs a player already built by onSurfaceCreated; it records the name so a later swap
         * can detect the file that is already playing.
         */
        public void prepareExoPlayer(String filename) {
            DebugLog.logTrace("RDWallpaper", "prepareExoplayer: " + filename);
            currentFile = filename;

            // The name is resolved inside the app-specific external Movies directory, not as a
            // full path.
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), filename);

            Uri uri = Uri.parse(file.getAbsolutePath());
            MediaItem mediaItem = MediaItem.fromUri(uri);

            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
            exoPlayer.prepare();
            exoPlayer.play();
        }

        // 배경화면 시작.
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            DebugLog.logDebug("RDWallpaper", "onSurfaceCreated");
            Surface surface = holder.getSurface();
            exoPlayer = new ExoPlayer.Builder(getApplicationContext()).build();

            // The player is built fresh for each surface, so a recreated surface starts again from
            // the first file rather than any swapped one.
            exoPlayer.setVideoSurface(surface);
            exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            exoPlayer.setVolume(0.0F);

            // 파일 재생
            prepareExoPlayer(firstFile);

        }

        // 배경화면 끝.
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            DebugLog.logDebug("RDWallpaper", "onSurfaceDestroyed");
            if (exoPlayer != null) {
                // Release the player and all of its components
                exoPlayer.release();
                this.exoPlayer = null;
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            DebugLog.logDebug("RDWallpaper", "OnVsCh:" + visible + "exoplayer:" + (exoPlayer != null));
            // A swap needs a player, and a non-null, non-empty name that differs from the file
            // already playing. Without a player the swap waits for a later change.
            if (swapFile != null && exoPlayer != null) {
                if (!swapFile.isEmpty()) {
                    // 중복 교체를 막음.
                    if(!swapFile.equals(currentFile)) {
                        // 새로 교체할 영상이 있음.
                        DebugLog.logDebug("RDWallpaper", "VIDEO CHANGED!");
                        exoPlayer.stop();
                        prepareExoPlayer(swapFile);
                        // Clearing the name makes the swap happen once, so later visibility
                        // changes only play or pause.
                        swapFile = null;

                        // 필터에 맞는 파일 삭제 작업.
                        File folder = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "");
                        // The filter is built from this engine; only files it accepts are deleted,
                        // after the new file is already loading.
                        File[] oldFiles = folder.listFiles(new WallpaperFileFilter(this));
                        if(oldFiles != null) {
                            for (File oldFile : oldFiles) {
                                oldFile.delete();
                            }
                        }
                    }
                }
            }
            // This also runs right after a swap. A swap made while hidden starts playback in
            // prepareExoPlayer and is paused here at once.
            if (exoPlayer != null) {
                if (visible) {
                    exoPlayer.play();
                } else {
                    exoPlayer.pause();
                }
            }
        }
    }
}
