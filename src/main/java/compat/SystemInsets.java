/*
 * Wraps a platform WindowInsets so the listeners in this package pass one type around. getInsets
 * reads the insets for a Type mask, the two getters read the system window top and bottom, and
 * toWindowInsets returns the very object the wrapper was built from.
 */
package compat;

import android.graphics.Insets;
import android.view.WindowInsets;

/**
 * The insets a view is given, over the platform's WindowInsets.
 */
public class SystemInsets {
    private final WindowInsets insets;

    public SystemInsets(WindowInsets insets) {
        this.insets = insets;
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }

    /** API 30+: the insets of the given Type. */
    public Insets getInsets(int type) {
        return insets.getInsets(type);
    }

    public int getSystemWindowTop() {
        return insets.getSystemWindowInsetTop();
    }

    public int getSystemWindowBottom() {
        return insets.getSystemWindowInsetBottom();
    }

    /**
     * Gives the status and navigation bar masks to pass to getInsets; they exist on the platform
     * only from API 30.
     */
    public static class Type {
        public static int statusBars() {
            return WindowInsets.Type.statusBars();
        }

        public static int navigationBars() {
            return WindowInsets.Type.navigationBars();
        }
    }
}
