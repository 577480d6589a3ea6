package app.ui.widget;

import b.b.h.u;

/**
 * Only subclasses and this package can construct it. The constructor passes nulls to the
 * superclass.
 */
public class AppButton extends u {
    protected AppButton() {
        super(null, null);
    }
}
