/*
 * Click listener for image grid cells; it only writes a debug log line and does not store the
 * adapter.
 */
package app.picker.adapters;

import android.util.Log;
import android.view.View;

public class ImageClickLogger implements View.OnClickListener
{
    public ImageClickLogger(ImageListAdapter adapter)
    {

    }

    @Override
    public void onClick(View v)
    {
        Log.d("ImageListAdapter", "What");
    }
}
