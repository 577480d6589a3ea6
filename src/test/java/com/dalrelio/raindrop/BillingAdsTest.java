/*
 * Robolectric tests of the paths billing takes when it cannot connect. They cover the home
 * screen's ads and buy button, the two-minute interstitial limit for each slot, the wallpaper list
 * and render screen, a forced owned purchase, and BillingManager's direct calls. setUp clears the
 * static state of AdManager and BillingManager, which would otherwise carry over between tests, so
 * each test starts unseeded. home() builds MainActivity and drains the main looper, so posted
 * billing answers and ad loads finish before the assertions run.
 */
package com.dalrelio.raindrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import app.analytics.callback.BillingManager;
import app.ui.AdManager;
import app.ui.BillingCallback;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.lorvalor.render.RenderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import testutil.FakeMediaStore;

/** Remove ads and show ads: no Play Store here, so billing is unavailable and every screen takes the unpaid path. */
@RunWith(RobolectricTestRunner.class)
public class BillingAdsTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AdManager.adsInitialized = false;
        AdManager.interstitialPreview = AdManager.interstitialRender = AdManager.interstitialWallpaper = null;
        // An empty lastShownTimes makes showInterstitial refuse to show until the home screen
        // seeds it; the second test relies on this.
        AdManager.lastShownTimes.clear();
        BillingManager.billingClient = null;
        BillingManager.listener = null;
        BillingManager.skuDetailsList = null;
        BillingManager.purchaseList = null;
    }

    MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * True when any log line under the tag contains the text; the tests use it to check analytics
     * events through ShadowLog.
     */
    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void homeResumesUnpaidWithAdsAndTheBuyTapSaysTheStoreIsUnavailable() {
        MainActivity main = home();
        // With billing unavailable, the home screen stays unpaid and shows a toast about the
        // connection failure.
        assertFalse(main.isPro);
        assertEquals("Couldn't connect to Google Play Services", ShadowToast.getTextOfLatestToast());
        View removeAds = main.findViewById(R.id.removeadd);
        // The remove-ads button starts hidden. performClick still fires on a gone view, so the tap
        // below reaches its handler.
        assertEquals(View.GONE, removeAds.getVisibility());
        assertTrue(AdManager.adsInitialized);
        assertNotNull(AdManager.interstitialPreview);
        assertNotNull(AdManager.interstitialRender);
        assertNotNull(AdManager.interstitialWallpaper);
        // The home screen seeds slot 2, the wallpaper slot in the next test, with 0.
        assertEquals(0L, (long) AdManager.lastShownTimes.get(2));

        removeAds.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Couldn't connect to Google Play Services!"));

        // Consume can't load the purchases: it ends (once) and the buttons swap back.
        main.findViewById(R.id.consumePurchase).performClick();
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.consumePurchase).getVisibility());
        assertFalse(main.isPro);
    }

    @Test
    public void interstitialsShowOncePerTwoMinutesPerSlotAfterHomeSeededThem() {
        // Ads load from a plain activity, but while lastShownTimes is empty showInterstitial
        // leaves the ad in place.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.initAds(other);
        InterstitialAd wallpaper = AdManager.interstitialWallpaper;
        AdManager.showInterstitial(other, wallpaper);
        assertSame("not shown before home seeds the times", wallpaper, AdManager.interstitialWallpaper);

        MainActivity main = home();
        wallpaper = AdManager.interstitialWallpaper;
        AdManager.showInterstitial(main, wallpaper);
        // A shown ad is replaced by a new load, so a changed reference means the ad was shown.
        assertNotSame("shown, dismissed and reloaded", wallpaper, AdManager.interstitialWallpaper);
        // Only slot 2 now holds a recent time; the render slot 1 and slot 0 are still 0.
        assertTrue(System.currentTimeMillis() - AdManager.lastShownTimes.get(2) < 10_000);
        assertEquals(0L, (long) AdManager.lastShownTimes.get(0));
        assertEquals(0L, (long) AdManager.lastShownTimes.get(1));

        wallpaper = AdManager.interstitialWallpaper;
        // A second wallpaper show right away is refused because that slot showed less than two
        // minutes ago, while the render and preview slots still show.
        AdManager.showInterstitial(main, wallpaper);
        assertSame(wallpaper, AdManager.interstitialWallpaper);
        InterstitialAd render = AdManager.interstitialRender;
        AdManager.showInterstitial(main, render);
        assertNotSame(render, AdManager.interstitialRender);
        assertTrue(AdManager.lastShownTimes.get(1) > 0);
        InterstitialAd preview = AdManager.interstitialPreview;
        AdManager.showInterstitial(main, preview);
        assertNotSame(preview, AdManager.interstitialPreview);

        // 121 000 ms ago is just past the 120 000 ms window, so the same wallpaper slot shows
        // again.
        AdManager.lastShownTimes.put(2, System.currentTimeMillis() - 121_000);
        AdManager.showInterstitial(main, wallpaper);
        assertNotSame(wallpaper, AdManager.interstitialWallpaper);

        // An empty slot loads instead of showing.
        AdManager.interstitialRender = null;
        long renderShown = AdManager.lastShownTimes.get(1);
        AdManager.showInterstitial(main, null);
        assertNotNull(AdManager.interstitialRender);
        // The render slot's time is unchanged, so refilling an emptied slot from a null ad does
        // not count as a show.
        assertEquals(renderShown, (long) AdManager.lastShownTimes.get(1));
    }

    @Test
    public void wallpaperListAndRenderScreenTakeTheNotOwnedBranch() throws Exception {
        home();
        // The wallpaper list reads media, so the permission and FakeMediaStore are set up before
        // it is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FakeMediaStore.install();
        InterstitialAd wallpaper = AdManager.interstitialWallpaper;
        SelectWallpaperActivity list = Robolectric.buildActivity(SelectWallpaperActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Not owned: the banner is visible, and the wallpaper interstitial was shown and reloaded.
        assertEquals(View.VISIBLE, list.findViewById(R.id.adView).getVisibility());
        assertNotSame(wallpaper, AdManager.interstitialWallpaper);

        // Creates a real file and its MediaStore row, so the complete launch has an output Uri to
        // open.
        File rendered = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "r.mp4");
        rendered.getParentFile().mkdirs();
        Files.write(rendered.toPath(), new byte[16]);
        ContentValues row = new ContentValues();
        row.put("_data", rendered.getPath());
        Uri uri = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        InterstitialAd render = AdManager.interstitialRender;
        // The complete launch goes straight to the share screen, so only the ads and the purchase
        // check run.
        RenderActivity screen = Robolectric.buildActivity(RenderActivity.class, new Intent(app, RenderActivity.class)
                .putExtra("complete", true).putExtra("output", uri.toString())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(screen.findViewById(R.id.adView), screen.adView);
        assertEquals(View.VISIBLE, screen.adView.getVisibility());
        assertNotSame(render, AdManager.interstitialRender);
        assertFalse(screen.billingListener.adsRemoved);
        assertTrue(logged("FirebaseAnalytics", "REMOVE_AD_ERROR"));
        assertTrue(logged("FirebaseAnalytics", "CODE=3"));

        // The resolution screen's buy-pro: the render screen's listener says the store is unavailable.
        Intent bind = new Intent(app, RenderService.class);
        // Registers a real RenderService binder for this intent, so the setup launch's bindService
        // reaches onServiceConnected.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(RenderService.class).onBind(bind));
        // A minimal image setup, empty settings JSON and an 800x600 image, takes onCreate's full
        // path to the resolution screen.
        screen = Robolectric.buildActivity(RenderActivity.class, new Intent(app, RenderActivity.class)
                .putExtra("ImageObject", "{\"dataId\":1,\"path\":\"/sdcard/DCIM/p.jpg\",\"width\":800,\"height\":600}")
                .putExtra("SettingObj", "{}")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.resolutionFragment.getView().findViewById(R.id.buy_pro_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Couldn't connect to Google Play Services!"));
        // The output-settings fragment stays non-pro after the failed purchase attempt.
        assertFalse(screen.outputSettingsFragment.isPro);
    }

    /** No store answers "owned" here: the test gives the purchase check's answer itself. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownedPurchaseAtHomeMakesThePreviewAdFree() throws Exception {
        MainActivity main = home();
        // Feeding OK to BillingCallback stands in for the store's owned answer.
        new BillingCallback(main.billingListener).onCheckResult(BillingClient.BillingResponseCode.OK);
        // Slot 0 is aged past two minutes, so a preview interstitial would be allowed; zero ads
        // shown therefore comes from the purchase, not from the time limit.
        AdManager.lastShownTimes.put(0, System.currentTimeMillis() - 121_000);
        // The image result with request code 103 starts PreviewActivity, and that intent must
        // carry isPro.
        main.onActivityResult(103, Activity.RESULT_OK, new Intent().putExtra("ImageObject", PreviewTest.photo()));
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertTrue(preview.getBooleanExtra("isPro", false));
        Robolectric.buildActivity(PreviewActivity.class, preview).setup();
        assertEquals(0, PreviewTest.adsShown());
    }

    @Test
    public void unavailableStoreAnswersEachCallOnceAndNeverOwned() {
        List<String> answers = new ArrayList<>();
        BillingManager.checkPurchasedItem(app, "remove_ads_watermark", code -> answers.add("check " + code));
        BillingManager.queryProduct(app, "remove_ads_watermark", (details, code) -> answers.add("product " + details + " " + code));
        BillingManager.consumePurchase(app, "remove_ads_watermark", (result, token) -> answers.add("consume " + result.getResponseCode()));
        int unavailable = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
        // Each call answers exactly once with BILLING_UNAVAILABLE, and the product query gives
        // null details.
        assertEquals(List.of("check " + unavailable, "product null " + unavailable, "consume " + unavailable), answers);
        // The client exists but never becomes ready, and no purchases are cached.
        assertFalse(BillingManager.billingClient.isReady());
        assertNull(BillingManager.purchaseList);
    }
}
