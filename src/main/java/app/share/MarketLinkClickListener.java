/*
 * Dialog button listener that opens the store listing for the given app id. It first tries a
 * market: scheme intent, which an installed store app handles. If no activity can handle that, it
 * falls back to the store's web page.
 */
package app.share;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lorvalor.shareintentview.SocialMediaScroll;

public class MarketLinkClickListener implements DialogInterface.OnClickListener {
    public final SocialMediaScroll scrollView;
    public final String appId;

    public MarketLinkClickListener(final SocialMediaScroll scrollView, final String appId) {
        this.scrollView = scrollView;
        this.appId = appId;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        try {
            // The activity is started from the scroll view's context, with appId appended as the
            // id query value.
            scrollView.getContext()
                .startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + appId)));
        }
        catch (final ActivityNotFoundException anfe) {
            scrollView.getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                "https://play.google.com/store/apps/details?id=" + appId)));
        }
    }
}
