package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.view.View;

import java.io.File;

public final class VideoViewClickListener implements View.OnClickListener {
    public final ShareFragment fragment;

    public VideoViewClickListener(final ShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        ShareFragment fragment = this.fragment;

        // Falls back to a file Uri of path and keeps it in mediaUri for later clicks. The type
        // is always video/mp4. A file Uri passes only with the VM policy cleared, as the share
        // buttons do.
        if(fragment.mediaUri==null) {
            fragment.mediaUri = Uri.fromFile(new File(fragment.path));
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, fragment.mediaUri);
        intent.setDataAndType(fragment.mediaUri, "video/mp4");
        fragment.startActivity(intent);
    }
}
