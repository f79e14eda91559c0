/*
 * Builds its whole UI in code: a root FrameLayout whose background is the entry's color, a
 * full-size centered text view for the ad, and a small close text in the top end corner. The
 * window is set full-screen with no title before any content exists. The entry is parsed before
 * any view is added, so a bad entry finishes the activity without showing anything.
 */
package com.network.ads;

import common.TransitionAnim;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Shows one own interstitial full-screen from the JSON entry in the "interstitial" extra: "text"
 * on the "color" background, and "link" opened when the ad is tapped. The close control at the top
 * ends it. The "screenOn" extra keeps the screen on while it shows. An entry that cannot be read
 * closes the activity at once.
 */
public class Interstitial extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is why content is set only
        // at the end.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getIntent().getBooleanExtra("screenOn", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // link is final so the click listener can read it. It is assigned only inside the try, and
        // the catch returns, so it is always set when used.
        final String link;
        FrameLayout root = new FrameLayout(this);
        TextView ad = new TextView(this);
        try {
            // Any exception here ends in finish, whether it comes from parsing the extra or from
            // Color.parseColor on a color string it cannot read.
            JSONObject json = new JSONObject(getIntent().getStringExtra("interstitial"));
            ad.setText(json.optString("text"));
            root.setBackgroundColor(Color.parseColor(json.optString("color", "#000000")));
            link = json.optString("link");
        } catch (Exception e) {
            finish();
            return;
        }
        // White 28sp centered text is fixed for every entry; only the text, background and link
        // come from the JSON.
        ad.setTextColor(Color.WHITE);
        ad.setTextSize(28);
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty link makes taps on the ad do nothing.
                if (link.isEmpty()) return;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        TextView close = new TextView(this);
        close.setText("\u2715");
        close.setContentDescription("Close");
        close.setTextColor(Color.WHITE);
        close.setTextSize(28);
        close.setPadding(32, 16, 32, 16);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The same transition resource is used for both enter and exit when closing.
                overridePendingTransition(TransitionAnim.transition, TransitionAnim.transition);
            }
        });

        // The ad is added first, so the close control, added after it, is drawn above it and stays
        // tappable.
        root.addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
    }
}
