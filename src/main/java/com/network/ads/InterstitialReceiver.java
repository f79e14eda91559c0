/*
 * Keeps both the listener and the registered context in static fields, so a single receiver and a
 * single listener serve the whole process. BannerController calls register, and onReceive forwards
 * each screen-on broadcast to whichever listener is set at that moment.
 */
package com.network.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hears the screen come on and tells the one listener set. The screen-on broadcast reaches only
 * receivers registered at run time, so register puts one on the application context.
 */
public class InterstitialReceiver extends BroadcastReceiver {
    /**
     * Each setListener call replaces it; while it is null, broadcasts are dropped.
     */
    private static ReceiverListener listener = null;
    private static Context registeredOn = null;

    public interface ReceiverListener {
        void onScreenOn();
    }

    public static void setListener(ReceiverListener receiverListener) {
        listener = receiverListener;
    }

    /**
     * Registers a receiver once per application context; later calls with the same one do nothing.
     */
    public static synchronized void register(Context context) {
        // Registering on the application context ties the receiver to the app instead of the
        // activity that passed the context.
        Context app = context.getApplicationContext();
        // Because the method is synchronized on the class, two callers cannot both pass this check
        // and register twice.
        if (app == registeredOn) return;
        app.registerReceiver(new InterstitialReceiver(), new IntentFilter(Intent.ACTION_SCREEN_ON));
        registeredOn = app;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked again even though the filter admits only screen-on.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && listener != null)
            listener.onScreenOn();
    }
}
