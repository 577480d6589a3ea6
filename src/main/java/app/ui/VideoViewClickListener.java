package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class VideoViewClickListener implements View.OnClickListener {
    public final ShareFragment fragment;

    public VideoViewClickListener(final ShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        ShareFragment fragment = this.fragment;

        // Falls back to parsing path as a URI and keeps it in mediaUri for later clicks. The type
        // is always video/mp4.
        if(fragment.mediaUri==null)
            fragment.mediaUri = Uri.parse(fragment.path);
        Intent intent = new Intent(Intent.ACTION_VIEW, fragment.mediaUri);
        intent.setDataAndType(fragment.mediaUri, "video/mp4");
        fragment.startActivity(intent);
    }
}
