package app.ui;

import android.content.Context;

import c.c.b.c.a.x.b_2;

public class InterstitialCallback extends c.c.b.c.a.j {
    public final b_2 owner;
    private final Context context;

    public InterstitialCallback(b_2 owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void b() {
        AdManager.interstitialPreview = null;
        AdManager.initAds(context);
    }
}
