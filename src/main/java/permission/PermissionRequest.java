/*
 * Checks a set of runtime permissions against the one Activity given to init and reports the
 * result to a PermissionListener. Build a request with create, then setListener and
 * setPermissions, then call check. When nothing is missing, onGranted runs at once. Otherwise a
 * headless AnswerFragment is attached to the Activity, asks for only the missing permissions,
 * removes itself when the answer comes, and passes on either onGranted or the list of denials.
 */
package permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import listener.PermissionListener;

/**
 * Asks the screen that AppInitializer gave for the permissions that are missing and tells the listener the answer.
 */
public class PermissionRequest {
    private static final int REQUEST_CODE = 200;
    /**
     * Shared by every request; check needs init to have been called first, or checkSelfPermission
     * receives null.
     */
    private static Activity activity;
    private PermissionListener listener;
    /**
     * With no permissions set, nothing is missing, so check calls onGranted straight away.
     */
    private String[] permissions = new String[0];

    public static void init(Activity activity) {
        PermissionRequest.activity = activity;
    }

    public static PermissionRequest create() {
        return new PermissionRequest();
    }

    public PermissionRequest setListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public PermissionRequest setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // A listener is required: onGranted is called without a null check.
            listener.onGranted();
            return;
        }
        // The fragment has its own listener field, so this request object is not needed once the
        // dialog is shown.
        AnswerFragment fragment = new AnswerFragment();
        fragment.listener = listener;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    /** Headless: receives the answer to the request and removes itself. */
    public static class AnswerFragment extends Fragment {
        private PermissionListener listener;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            List<String> denied = new ArrayList<String>();
            for (int i = 0; i < permissions.length; i++) {
                // A grant result that is missing counts as a denial; an empty results array, as
                // when the request is interrupted, reports every asked permission as denied.
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                }
            }
            // The answer can come after the Activity saved its state, so the removal allows state
            // loss instead of throwing.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (denied.isEmpty()) {
                listener.onGranted();
            } else {
                listener.onDenied(denied);
            }
        }
    }
}
