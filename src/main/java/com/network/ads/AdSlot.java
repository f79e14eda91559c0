/*
 * Load state of one network slot. The type is fixed at creation, and the loaded flag is flipped by
 * the controller after each load attempt.
 */
package com.network.ads;

/**
 * One network slot of a controller: its type (1 to 4) and whether its ad is loaded.
 */
public class AdSlot {
    private final int type;
    private boolean loaded;

    public AdSlot(int type, boolean loaded) {
        this.type = type;
        this.loaded = loaded;
    }

    public int getType() {
        return type;
    }

    public boolean isReady() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
