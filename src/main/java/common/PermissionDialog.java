package common;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.alrazo.channel.R;

/**
 * Tells why the app needs storage; its one button calls the listener.
 */
public class PermissionDialog extends Dialog {
    public PermissionDialog(Activity activity, View.OnClickListener onConfirm) {
        super(activity);
        // The layout must hold a view with id confirm, or the next line throws.
        setContentView(R.layout.dialog_permission);
        // The listener gets the clicked view, and the dialog does not dismiss itself.
        findViewById(R.id.confirm).setOnClickListener(onConfirm);
    }
}
