/*
 * Sets the look of the window's system bars the same way on old and new platforms. getController
 * binds a window and its view; each setter then picks a path by API level: the
 * WindowInsetsController from API 30, otherwise the view's system UI flags. Below the level a
 * setting needs, the call does nothing.
 */
package compat;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/**
 * The window's system bars over the platform API: the insets controller from API 30, the system UI
 * flags before it.
 */
public class WindowHelper {
    public static Controller getController(Window window, View view) {
        return new Controller(window, view);
    }

    public static void enableEdgeToEdge(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Below API 30 this is a no-op, so the window keeps fitting inside the system bars
            // there.
            window.setDecorFitsSystemWindows(false);
        }
    }

    public static class Controller {
        private final Window window;
        private final View view;

        Controller(Window window, View view) {
            this.window = window;
            this.view = view;
        }

        /** Dark icons on the status bar when light is true. */
        public void setLightStatusBars(boolean light) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
            }
        }

        /** Dark icons on the navigation bar when light is true. */
        public void setLightNavigationBars(boolean light) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
            }
        }

        private void setAppearance(int appearance, boolean on) {
            // The controller can be null, for example before the window has its decor, and then
            // the appearance is left as it is.
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // The second argument is a mask, so only this one appearance bit changes: passing
                // the bit sets it, passing 0 clears it, and the other bits stay.
                controller.setSystemBarsAppearance(on ? appearance : 0, appearance);
            }
        }

        private void setFlag(int flag, boolean on) {
            int flags = view.getSystemUiVisibility();
            // Reads the current flags and changes only this one, so flags that are already set
            // survive; with flags A|B, turning B off leaves A.
            view.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
        }
    }
}
