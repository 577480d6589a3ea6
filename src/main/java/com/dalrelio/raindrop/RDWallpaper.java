package com.dalrelio.raindrop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.analytics.DebugLog;
import app.ui.WallpaperFileFilter;

import c.c.b.b.a2.r;
import c.c.b.b.a2.v;
import c.c.b.b.b2.f;
import c.c.b.b.c1;
import c.c.b.b.d1;
import c.c.b.b.e0;
import c.c.b.b.e2.b0;
import c.c.b.b.e2.g0;
import c.c.b.b.e2.l0;
import c.c.b.b.e2.u;
import c.c.b.b.h2.o;
import c.c.b.b.h2.q;
import c.c.b.b.i0;
import c.c.b.b.i2.c0;
import c.c.b.b.i2.f0;
import c.c.b.b.i2.p;
import c.c.b.b.j1;
import c.c.b.b.p0;
import c.c.b.b.r0;
import c.c.b.b.r1;
import c.c.b.b.s0;
import c.c.b.b.s1;
import c.c.b.b.u1;
import c.c.b.b.v1;
import c.c.b.b.w0;
import c.c.b.b.w1.a0;
import c.c.b.b.w1.b1;

import com.google.android.exoplayer2.IllegalSeekPositionException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class RDWallpaper extends WallpaperService {
    public String firstFile;
    public String swapFile = null;

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new PlayerEngine();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared on every start command, so a swap only happens when the latest intent carried
        // "swapfile". firstFile, by contrast, keeps its old value when the key is absent.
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
        public String currentFile;
        public r1 exoPlayer;
        /**
         * Each new engine reloads firstFile from the "rdwallpaper" preferences, replacing any
         * value set by an earlier start command, and drops any pending swap.
         */
        public PlayerEngine() {
            SharedPreferences sp = getSharedPreferences("rdwallpaper", Context.MODE_PRIVATE);
            firstFile = sp.getString("firstfile", "");
            swapFile = null;
        }

        /**
         * Replaces the player's media with the single file named, resolved inside the app's
         * external Movies directory. this.exoPlayer must already exist, so this only works after
         * onSurfaceCreated.
         */
        public void prepareExoPlayer(String filename) {
            DebugLog.logTrace("RDWallpaper", "prepareExoplayer: " + filename);
            currentFile = filename;
            Context context = getApplicationContext();
            o dataSourceFactory = new o(context);

            File file = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), filename);

            // Parsing a bare absolute path gives a Uri with no scheme.
            Uri uri = Uri.parse(file.getAbsolutePath());
            int unusedMediaItemValue = w0.a;
            w0.c_2 mediaItemBuilder = new w0.c_2();
            mediaItemBuilder.b_4 = uri;
            w0 mediaItem = mediaItemBuilder.a();
            f extractorsFactory = new f();
            c.c.b.b.e2.j defaultMediaSourceFactory = new c.c.b.b.e2.j(extractorsFactory);

            r1 exoPlayer1 = this.exoPlayer;
            // Setup MediaSource for exoPlayer1
            r drmSessionManagerProvider = new r();
            q loadErrorHandlingPolicy = new q();
            Objects.requireNonNull(mediaItem.c_4);
            w0.g playbackProperties = mediaItem.c_4;
            Object tag = playbackProperties.h;
            Objects.requireNonNull(playbackProperties);
            w0.e drmConfiguration = mediaItem.c_4.c_4;
            // DRM session manager is only built for API 18+ when the item has a DRM configuration
            v drmSessionManager;
            if (drmConfiguration != null && f0.a >= 18) {
                synchronized (drmSessionManagerProvider.a) {
                    if (!f0.a(drmConfiguration, drmSessionManagerProvider.b_4)) {
                        drmSessionManagerProvider.b_4 = drmConfiguration;
                        drmSessionManagerProvider.c_4 = drmSessionManagerProvider.a(drmConfiguration);
                    }
                    drmSessionManager = drmSessionManagerProvider.c_4;
                    Objects.requireNonNull(drmSessionManager);
                }
            } else {
                drmSessionManager = v.a;
            }
            u dataSourceFactory1 = new u(new g0(mediaItem, dataSourceFactory, defaultMediaSourceFactory, drmSessionManager, loadErrorHandlingPolicy, 1048576, null));

            // Set the media source on exoPlayer1
            exoPlayer1.u();
            p0 player = exoPlayer1.e;
            Objects.requireNonNull(player);
            List<b0> mediaSources1 = Collections.singletonList(dataSourceFactory1);
            player.l();
            player.i();
            player.s++;
            // Existing entries are removed first, so after this call the list holds exactly one
            // source.
            if (!player.l.isEmpty()) {
                player.q(0, player.l.size());
            }
            List<c1.c_2> mediaSourceHolders1 = new ArrayList<>();
            for(int i = 0; i < mediaSources1.size(); ++i) {
                b0 mediaSource = (b0)mediaSources1.get(i);
                boolean useLazyPreparation = player.m;
                c1.c_2 mediaSourceHolder = new c1.c_2(mediaSource, useLazyPreparation);
                mediaSourceHolders1.add(mediaSourceHolder);
                player.l.add(i, new p0.a_2(mediaSourceHolder.b, mediaSourceHolder.a.n));
            }

            player.w = player.w.d(0, mediaSourceHolders1.size());

            j1 timeline = new j1(player.l, player.w);
            if (!timeline.q() && -1 >= timeline.e) {
                throw new IllegalSeekPositionException(timeline, -1, -9223372036854775807L);
            } else {
                int startWindowIndex = timeline.a(false);
                d1 playbackInfo = player.p(player.z, timeline, player.m(timeline, startWindowIndex, -9223372036854775807L));
                int state = playbackInfo.f;
                // The state is only rewritten when a start index exists and the state is not 1. An
                // empty timeline gives 4; an index inside a non-empty timeline gives 2.
                if (startWindowIndex != -1 && state != 1) {
                    if (!timeline.q() && startWindowIndex < timeline.e) {
                        state = 2;
                    } else {
                        state = 4;
                    }
                }

                playbackInfo = playbackInfo.f(state);
                r0 internalPlayer = player.h;
                long startPositionMs2 = i0.a(-9223372036854775807L);
                l0 shuffleOrder = player.w;
                r0.a_2 mediaSourceListInfo = new r0.a_2(mediaSourceHolders1, shuffleOrder, startWindowIndex, startPositionMs2, null);
                ((c0.b_2)((c0)internalPlayer.j).b(17, mediaSourceListInfo)).b();
                player.t(playbackInfo, 0, 1, false, !player.z.c_4.a.equals(playbackInfo.c_4.a) && !player.z.b.q(), 4, player.k(playbackInfo), -1);
            }

            // Prepare exoPlayer1
            exoPlayer1.u();
            boolean playWhenReady = exoPlayer1.l();
            int playerCommand = exoPlayer1.o_2.e(playWhenReady, 2);
            exoPlayer1.t(playWhenReady, playerCommand, r1.m(playWhenReady, playerCommand));
            p0 preparingPlayer = exoPlayer1.e;
            d1 currentInfo = preparingPlayer.z;
            // Only a player in state 1 has its error cleared and moves on. It goes to 2 if its
            // timeline has entries, or 4 if the timeline is empty.
            if (currentInfo.f == 1) {
                d1 clearedInfo = currentInfo.e(null);
                d1 preparingInfo = clearedInfo.f(!clearedInfo.b.q() ? 2 : 4);
                preparingPlayer.s++;
                ((c0.b_2)((c0)preparingPlayer.h.j).a(0)).b();
                preparingPlayer.t(preparingInfo, 1, 1, false, false, 5, -9223372036854775807L, -1);
            }
            exoPlayer1.q(true);
        }

        // 배경화면 시작.
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            DebugLog.logDebug("RDWallpaper", "onSurfaceCreated");
            Surface surface = holder.getSurface();
            r1.b_2 builder = new r1.b_2(getApplicationContext());
            b.p.b0.a_2.j(!builder.q);
            builder.q = true;
            exoPlayer = new r1(builder);
            r1 exoPlayer = this.exoPlayer;

            exoPlayer.u();
            exoPlayer.o();
            exoPlayer.r(surface);
            // Both dimensions get the same value: 0 when there is no surface, -1 otherwise.
            int size = surface == null ? 0 : -1;
            exoPlayer.n(size, size);

            r1 exoPlayer3 = this.exoPlayer;
            exoPlayer3.u();
            exoPlayer3.w = 1;
            exoPlayer3.p(2, 4, 1);
            float volume = f0.g(0.0F, 0.0F, 1.0F);
            r1 exoPlayer4 = this.exoPlayer;
            exoPlayer4.u();
            // Listeners are notified only when the value actually changes, so repeating the same
            // volume sends nothing.
            if (exoPlayer4.B != volume) {
                exoPlayer4.B = volume;
                exoPlayer4.p(1, 2, exoPlayer4.o_2.g * volume);
                exoPlayer4.m_2.D(volume);
                for (c.c.b.b.x1.q audioListener : exoPlayer4.i) {
                    audioListener.D(volume);
                }
            }

            // 파일 재생
            prepareExoPlayer(firstFile);

        }

        // 배경화면 끝.
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            DebugLog.logDebug("RDWallpaper", "onSurfaceDestroyed");
            r1 exoPlayer = this.exoPlayer;
            // A null field means the player was already torn down, so a second destroy does
            // nothing.
            if (exoPlayer != null) {
                // Release the player and all of its components
                exoPlayer.u();
                // This branch only applies below API 21.
                if (f0.a < 21) {
                    AudioTrack keepSessionAudioTrack = exoPlayer.t;
                    if (keepSessionAudioTrack != null) {
                        keepSessionAudioTrack.release();
                        exoPlayer.t = null;
                    }
                }
                exoPlayer.n.a(false);
                s1 streamVolumeManager = exoPlayer.p;
                s1.c_2 volumeReceiver = streamVolumeManager.e;
                if (volumeReceiver != null) {
                    // A failed unregister is logged rather than thrown, and the receiver field is
                    // cleared either way, so release continues.
                    try {
                        streamVolumeManager.a.unregisterReceiver(volumeReceiver);
                    } catch (RuntimeException ex) {
                        c.c.b.b.i2.q.c("StreamVolumeManager", "Error unregistering stream volume receiver", ex);
                    }
                    streamVolumeManager.e = null;
                }
                u1 wakeLockManager = exoPlayer.q_2;
                wakeLockManager.d = false;
                wakeLockManager.a();
                v1 wifiLockManager = exoPlayer.r_2;
                wifiLockManager.d = false;
                wifiLockManager.a();
                e0 audioFocusManager = exoPlayer.o_2;
                audioFocusManager.c_4 = null;
                audioFocusManager.a();
                p0 internalPlayer = exoPlayer.e;
                Objects.requireNonNull(internalPlayer);
                String playerHash = Integer.toHexString(System.identityHashCode(internalPlayer));
                String deviceInfo = f0.e;
                String unsyncedModules = s0.a;
                String registeredModules;
                synchronized (s0.class) {
                    registeredModules = s0.a;
                }
                Log.i("ExoPlayerImpl", "Release " + playerHash + " [" + "ExoPlayerLib/2.14.1" + "] [" + deviceInfo + "] [" + registeredModules + "]");
                r0 playerInternal = internalPlayer.h;
                boolean released;
                synchronized (playerInternal) {
                    if (!playerInternal.B && playerInternal.k.isAlive()) {
                        ((c0) playerInternal.j).d(7);
                        long remainingMs = playerInternal.x;
                        // Wait until the playback thread reports release or the timeout passes
                        synchronized (playerInternal) {
                            // The deadline is fixed once, and the remaining time is recomputed
                            // from it after each wake-up. A spurious wake-up or an interrupt
                            // therefore never stretches the total wait beyond the remaining time
                            // read from playerInternal.x.
                            long deadlineMs = playerInternal.s.a() + remainingMs;
                            boolean wasInterrupted = false;
                            while (!playerInternal.B && remainingMs > 0L) {
                                try {
                                    playerInternal.s.d();
                                    playerInternal.wait(remainingMs);
                                } catch (InterruptedException ex) {
                                    wasInterrupted = true;
                                }
                                remainingMs = deadlineMs - playerInternal.s.a();
                            }
                            // The interrupt is recorded and restored only after the loop, so an
                            // interrupt does not cut the release wait short but is still visible
                            // to the caller afterwards.
                            if (wasInterrupted) {
                                Thread.currentThread().interrupt();
                            }
                        }
                        released = playerInternal.B;
                    } else {
                        released = true;
                    }
                }
                // This branch runs only when the wait above ran out before playerInternal.B became
                // true. In that case listeners get event 11 before the rest of the teardown goes
                // on.
                if (!released) {
                    p listeners = internalPlayer.i;
                    listeners.b(11, c.c.b.b.q.a);
                    listeners.a();
                }
                internalPlayer.i.c();
                ((c0) internalPlayer.f).b.removeCallbacksAndMessages(null);
                b1 analyticsCollector = internalPlayer.o;
                if (analyticsCollector != null) {
                    internalPlayer.q.b(analyticsCollector);
                }
                d1 idleInfo = internalPlayer.z.f(1);
                internalPlayer.z = idleInfo;
                d1 resetInfo = idleInfo.a(idleInfo.c_4);
                internalPlayer.z = resetInfo;
                resetInfo.r_2 = resetInfo.t;
                internalPlayer.z.s = 0L;
                b1 playerAnalytics = exoPlayer.m_2;
                c.c.b.b.w1.c1.a_2 eventTime = playerAnalytics.e0();
                playerAnalytics.h.put(1036, eventTime);
                p analyticsListeners = playerAnalytics.i;
                a0 releaseEvent = new a0(eventTime);
                c0 listenerHandler = (c0) analyticsListeners.b;
                Objects.requireNonNull(listenerHandler);
                c0.b_2 message = c0.c();
                message.a = listenerHandler.b.obtainMessage(1, 1036, 0, releaseEvent);
                message.b();
                exoPlayer.o();
                Surface ownedSurface = exoPlayer.v_2;
                if (ownedSurface != null) {
                    ownedSurface.release();
                    exoPlayer.v_2 = null;
                }
                if (exoPlayer.G) {
                    Objects.requireNonNull(null);
                    throw null;
                }
                exoPlayer.D = Collections.emptyList();
                // Clearing the field makes onVisibilityChanged skip the player until the next
                // surface is created.
                this.exoPlayer = null;
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            DebugLog.logDebug("RDWallpaper", "OnVsCh:" + visible + "exoplayer:" + (exoPlayer != null));
            // A swap needs a non-null, non-empty name that differs from the file already playing.
            if (swapFile != null) {
                if (!swapFile.isEmpty()) {
                    // 중복 교체를 막음.
                    if(!swapFile.equals(currentFile)) {
                        // 새로 교체할 영상이 있음.
                        DebugLog.logDebug("RDWallpaper", "VIDEO CHANGED!");
                        exoPlayer.s(false);
                        prepareExoPlayer(swapFile);
                        // Cleared right after preparing, so the same request is not applied again
                        // on the next visibility change.
                        swapFile = null;

                        // 필터에 맞는 파일 삭제 작업.
                        File folder = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "");
                        // listFiles returns null when the directory cannot be listed, hence the
                        // check. Deletion runs only after the new file has been prepared.
                        File[] zfiles = folder.listFiles(new WallpaperFileFilter(this));
                        if(zfiles != null) {
                            for (File zfile : zfiles) {
                                zfile.delete();
                            }
                        }
                    }
                }
            }
            // Runs after any swap, so the newly prepared media receives the current visibility
            // flag.
            if (exoPlayer != null) {
                if (visible) {
                    exoPlayer.q(true);
                } else {
                    exoPlayer.q(false);
                }
            }
        }
    }
}
