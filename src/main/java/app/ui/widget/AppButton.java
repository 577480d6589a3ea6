/*
 * Seek bar that carries a float multiplier, 1.0 unless changed, read through getMultiplier.
 */
package app.ui.widget;

import androidx.appcompat.widget.AppCompatSeekBar;

public class AppButton extends AppCompatSeekBar {
    public float multiplier = 1.0f;

    protected AppButton() {
        super(null, null);
    }

    public float getMultiplier() {
        return multiplier;
    }
}
