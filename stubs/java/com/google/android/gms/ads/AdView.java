// Stand-in for Google Mobile Ads' banner AdView: there is no ad server, so a load reports loaded at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // This only logs, so nothing is shown and no listener is called; in Google Mobile Ads,
        // loadAd fetches and displays a banner.
        Log.i("AdView", "banner loaded (stand-in, no ad server)");
    }
}
