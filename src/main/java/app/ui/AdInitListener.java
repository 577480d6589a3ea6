package app.ui;

import android.content.Context;
import android.util.Log;

import c.c.b.c.a.v.b_2;

public final class AdInitListener implements c.c.b.c.a.v.c_2 {
    public final Context context;
    public AdInitListener(final Context context) {
        this.context = context;
    }

    @Override
    public final void a(b_2 status) {
        Log.d("AdManager", "Admob onInitializationComplete"+status);
        AdManager.adsInitialized = true;
        AdManager.initAds(context);
    }
}
