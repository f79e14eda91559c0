/*
 * Holds a constant and an error-code lookup shared by the ad code.
 */
package common;

/**
 * Shared values of the ad controllers.
 */
public final class AdUtils {
    /**
     * Seconds an own interstitial waits before it counts as loaded.
     */
    public static final int defaultDelay = 1;

    /**
     * Text for an ad network's error code, as the listeners report it.
     */
    public static String errorText(int code) {
        // Codes 0 to 3 have names; any other code, e.g. 7 or -1, becomes "Error 7" or "Error -1".
        switch (code) {
            case 0:
                return "Internal error";
            case 1:
                return "Invalid request";
            case 2:
                return "Network error";
            case 3:
                return "No fill";
            default:
                return "Error " + code;
        }
    }
}
