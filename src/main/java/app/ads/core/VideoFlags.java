/*
 * Immutable snapshot of three boolean video-ad flags, read once from a zzfk instance at
 * construction.
 */
package app.ads.core;

import com.google.android.gms.ads.internal.client.zzfk;

/**
 * Contains info about how the video ad should start and expand.
 */
public final class VideoFlags{

    private final boolean customControls;
    private final boolean clickToExpand;
    private final boolean startMuted;

    /**
     * Copies c, d and b of the given zzfk as primitives, so later changes to that object do not
     * reach these fields.
     */
    public VideoFlags(zzfk videoAdFlags){

    	this.customControls = videoAdFlags.c;
    	this.clickToExpand = videoAdFlags.d;
        this.startMuted = videoAdFlags.b;
    }
    
    public boolean isClickToExpand() {
        return clickToExpand;
    }

    public boolean isCustomControls() {
        return customControls;
    }

    public boolean isStartMuted() {
        return startMuted;
    }

}
