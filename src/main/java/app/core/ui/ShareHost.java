/*
 * Declares the callback that the share buttons call with their share type and the intent to send.
 */
package app.core.ui;

import android.content.Intent;

/**
 * Receiver of the share buttons' intents.
 */
public interface ShareHost {
    interface ShareHandler {
        /**
         * shareType is "NormalShare" for the chooser button, else the target app's package name.
         */
        void onShare(String shareType, Intent intent);
    }
}
