package app.ui;

import android.util.Log;

public final class RateCompleteListener implements c.c.b.e.a.h.a_2 {
    /**
     * Holds no state, so one shared instance serves every call.
     */
    public static final RateCompleteListener INSTANCE =new RateCompleteListener();

    @Override
    public final void a(c.c.b.e.a.h.p flow) {
        Log.d("RenderActivity", "showRatePopup: flow complate");
    }
}
