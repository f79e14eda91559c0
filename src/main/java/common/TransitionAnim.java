/*
 * Points the interstitial transition at the platform's fade-in animation resource.
 */
package common;

/**
 * The animation an own interstitial opens and closes with.
 */
public final class TransitionAnim {
    public static final int transition = android.R.anim.fade_in;
}
