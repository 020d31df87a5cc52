/*
 * Declares a dialog fragment base for configuration steps that can handle back presses themselves.
 */
package ch.garmevio.battery.core.widget_configure;

import android.app.DialogFragment;

public abstract class AbstractSelectFragment extends DialogFragment {
    public abstract boolean canNavigateBack();
    public abstract void navigateBack();
}
