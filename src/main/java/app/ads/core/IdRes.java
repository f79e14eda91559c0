package app.ads.core;

/**
 * Holds a view id resource value.
 */
public abstract class IdRes{

    /**
     * Compile-time constant: callers inline this value, so changing it means recompiling them.
     */
    public static final int BANNER_VIEW_ID = 2131296545;


}
