/*
 * Loads the settings and forwards them to MainActivity, then closes; the result comes back through
 * onSettingsLoaded.
 */
package com.velmeria.iptv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: fetches the settings through PlaylistManagerFragment.loadSettings and hands them
 * to MainActivity as the "setting" table and the "custom" JSON, then closes.
 */
public class StartActivity extends Activity implements PlaylistManagerFragment.SettingsCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlaylistManagerFragment settings = new PlaylistManagerFragment();
		// The callback is registered before loading starts, so the result has somewhere to arrive.
		settings.setCallback(this);
		settings.loadSettings(this);
	}

	@Override
	public void onSettingsLoaded(Object[][] table, String settings) {
		startActivity(new Intent(this, MainActivity.class).putExtra("setting", table).putExtra("custom", settings));
		// Finishing keeps the launcher off the back stack once MainActivity is started.
		finish();
	}
}
