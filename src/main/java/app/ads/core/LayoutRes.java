package app.ads.core;

/**
 * Holds a layout resource value.
 */
public abstract class LayoutRes{

    /**
     * Compile-time constant: callers inline this value, so changing it means recompiling them.
     */
    public static final int BANNER_LAYOUT_ID = 2131492893;



}
