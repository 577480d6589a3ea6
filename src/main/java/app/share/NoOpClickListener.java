/*
 * Dialog button listener that does nothing, so the button only closes the dialog. The scroll view
 * argument is accepted but not stored.
 */
package app.share;

import android.content.DialogInterface;

import com.lorvalor.shareintentview.SocialMediaScroll;

public class NoOpClickListener implements DialogInterface.OnClickListener {
    public NoOpClickListener(SocialMediaScroll scroll) {
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        // No operation
    }
}
