/*
 * Thin wrapper that requests runtime permissions only where the platform supports asking.
 */
package compat;

import android.app.Activity;
import android.os.Build;

/**
 * Asks for runtime permissions; the answer arrives in the activity's onRequestPermissionsResult.
 * Below API 23 permissions are granted at install, so nothing is asked.
 */
public class PermissionHelper {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // requestPermissions on Activity exists only from API 23, so older devices never reach the
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) activity.requestPermissions(permissions, requestCode);
    }
}
