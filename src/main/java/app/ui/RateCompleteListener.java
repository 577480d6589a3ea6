/*
 * Completion listener for the in-app review flow; it keeps no state and only logs, so the one
 * shared INSTANCE serves every call.
 */
package app.ui;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class RateCompleteListener implements OnCompleteListener<Void> {
    public static final RateCompleteListener INSTANCE =new RateCompleteListener();

    @Override
    public final void onComplete(Task<Void> flow) {
        Log.d("RenderActivity", "showRatePopup: flow complate");
    }
}
