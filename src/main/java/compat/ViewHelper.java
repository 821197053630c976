/*
 * Installs a platform insets listener that wraps each WindowInsets in SystemInsets, calls the
 * given listener and returns the unwrapped insets that it hands back.
 */
package compat;

import android.view.View;

/**
 * A view's window insets over the platform API.
 */
public class ViewHelper {
    public interface InsetsListener {
        SystemInsets onApplyInsets(View view, SystemInsets insets);
    }

    public static void setInsetsListener(View view, final InsetsListener listener) {
        // The listener must return a SystemInsets; a null return makes toWindowInsets throw here.
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.onApplyInsets(v, new SystemInsets(insets)).toWindowInsets());
    }
}
