/*
 * Lets a WebView show HTML5 full-screen content. onShowCustomView puts the supplied view in a
 * black, touch-absorbing container over the activity's decor view, hides the navigation bar and
 * sets the window full-screen; onHideCustomView undoes each step and restores the saved
 * orientation. A non-null mCustomView marks full-screen mode as active. A page closing its window
 * finishes the activity.
 */
package com.alrazo.channel;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

public class FullScreenChromeClient extends WebChromeClient {
    private static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private CustomViewCallback mCustomViewCallback;
    private View mCustomView;
    private FrameLayout mFullscreenContainer;
    private Activity mActivity = null;
    /**
     * Orientation requested before going full-screen, restored on hide.
     */
    private int mOriginalOrientation;
    public FullScreenChromeClient(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onCloseWindow(WebView view) {
        super.onCloseWindow(view);

        // A page's request to close its window ends the whole activity.
        mActivity.finish();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mActivity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {   // Android 4.0+
            // Only one custom view at a time: a second one is reported hidden at once and not
            // shown.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mOriginalOrientation = mActivity.getRequestedOrientation();
            FrameLayout contentView = (FrameLayout) mActivity.getWindow().getDecorView();
            mFullscreenContainer = new FullscreenHolder(mActivity);
            mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
            contentView.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);

            mCustomView = view;
            setFullscreen(true);
            mCustomViewCallback = callback;
        }

        super.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored; both overloads share one path.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        // setFullscreen(false) must run while mCustomView is still set, since it resets that
        // view's system UI flags.
        setFullscreen(false);
        FrameLayout decorView = (FrameLayout) mActivity.getWindow().getDecorView();
        decorView.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        // The callback is told only after the container is removed and state cleared, so a new
        // onShowCustomView can proceed.
        mCustomViewCallback.onCustomViewHidden();
        mActivity.setRequestedOrientation(mOriginalOrientation);
    }

    private void setFullscreen(boolean enabled) {
        Window win = mActivity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (enabled) {
            // The OR sets only the FLAG_FULLSCREEN bit and the AND with its complement clears only
            // that bit, leaving other window flags as they were.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
            if (mCustomView != null) {
                mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        win.setAttributes(winParams);
    }

    private static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Consuming every touch keeps taps from reaching the views under the full-screen
            // container.
            return true;
        }

    }
}
