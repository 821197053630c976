package util;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class SecurityUtils {
    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/failsafe/su",
        "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
        "/system/app/Superuser.apk"
    };

    /**
     * Whether the device is rooted: a build signed with test keys, or su on one of its usual paths.
     */
    public static boolean isCompromised(Context context) {
        // TAGS can be null; test-keys marks a build not signed with release keys.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // The loop stops at the first path that exists.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
