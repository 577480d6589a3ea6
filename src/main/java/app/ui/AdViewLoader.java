package app.ui;

import android.view.View;

import com.google.android.gms.ads.AdView;
import com.dalrelio.raindrop.R;
import com.dalrelio.raindrop.SelectWallpaperActivity;

public final class AdViewLoader implements Runnable {
    public final SelectWallpaperActivity activity;

    public AdViewLoader(final SelectWallpaperActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AdView adView  = activity.findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        c.c.b.c.a.e.a_2 builder = new c.c.b.c.a.e.a_2();
        adView.a(new c.c.b.c.a.e(builder));
    }
}
