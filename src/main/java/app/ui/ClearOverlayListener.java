package app.ui;

/**
 * Hooks a ClearOverlayListener onto the render interstitial's callback.
 */
public class ClearOverlayListener extends c.c.b.c.a.j {
    public final AdManager.InterstitialCallback owner;

    public ClearOverlayListener(AdManager.InterstitialCallback b1) {
        owner = b1;
    }

    @Override
    public void b() {
        // Clears the render interstitial, then runs ad initialization again.
        AdManager.interstitialRender = null;
        AdManager.initAds(owner.context);
    }
}
