package app.ui;

/**
 * Hooks a ClearBannerListener onto the wallpaper interstitial's callback.
 */
public class ClearBannerListener extends c.c.b.c.a.j {
    public final AdManager.WallpaperCallback owner;

    public ClearBannerListener(AdManager.WallpaperCallback c1) {
        owner = c1;
    }

    @Override
    public void b() {
        // Clears the wallpaper interstitial, then runs ad initialization again.
        AdManager.interstitialWallpaper = null;
        AdManager.initAds(owner.context);
    }
}
