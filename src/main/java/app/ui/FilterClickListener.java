/*
 * Applies the chosen filter when its view is clicked: the filter is stored on the video or image
 * object depending on the preview's mode, then the native material change and a redraw are queued
 * on glSurface.
 */
package app.ui;

import android.view.View;

import com.dalrelio.raindrop.PreviewActivity;
import com.lorvalor.gl.RainDropJava;
import com.lorvalor.media.objects.FilterObject;

public class FilterClickListener implements View.OnClickListener {
    public final FilterObject filter;
    public final PreviewActivity activity;

    public FilterClickListener(PreviewActivity activity, FilterObject object) {
        this.activity = activity;
        filter = object;
    }

    @Override
    public void onClick(View view) {
        if (this.activity.isVideo) {
            this.activity.videoObject.filterObject = this.filter;
        } else {
            this.activity.imageObject.filterObject = this.filter;
        }
        // The native change goes through glSurface's event queue rather than running on the
        // clicking thread, and requestRender follows it in the same task so the new material is
        // drawn.
        this.activity.glSurface.queueEvent(new Runnable() {
            @Override
            public void run() {
                RainDropJava.ChangeMaterial(FilterClickListener.this.activity.rainDrop.nativeHandle, FilterClickListener.this.filter.path);
                FilterClickListener.this.activity.glSurface.requestRender();
            }
        });
    }
}
