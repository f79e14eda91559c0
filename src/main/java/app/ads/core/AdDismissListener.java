/*
 * Base callback for a dismissed full-screen ad; its default onDismiss does nothing.
 */
package app.ads.core;

/**
 * Told when a full-screen ad is dismissed. Subclasses override onDismiss and call super.
 */
public abstract class AdDismissListener{

    public void onDismiss() {
    }

}
