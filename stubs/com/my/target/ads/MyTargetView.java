// Stand-in for the myTarget SDK's banner view: plain, a blank view. A load answers loaded, or no
// ad for slot 0, posted to the main Looper.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MyTargetView extends View {
    private int slotId = 0;
    private MyTargetViewListener listener = null;

    public interface MyTargetViewListener {
        void onLoad(MyTargetView view);

        void onNoAd(String reason, MyTargetView view);
    }

    public MyTargetView(Context context) {
        super(context);
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public void setListener(MyTargetViewListener listener) {
        this.listener = listener;
    }

    /**
     * Only slot 0 fails here; the myTarget view loads over the network and can fail for any slot.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (slotId == 0)
                    listener.onNoAd("No ad", MyTargetView.this);
                else
                    listener.onLoad(MyTargetView.this);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
