/*
 * Builds a single centred text view in code, with no layout file, showing the app's name over the
 * version name read from the package manager.
 */
package com.brirarix.game.bubbleshooter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.pelvirio.bubbleblaster.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts empty so the text still builds when the package lookup fails.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// the version line stays empty
		}
		TextView about = new TextView(this);
		about.setGravity(Gravity.CENTER);
		about.setText(getString(R.string.app_name) + "\n" + version);
		setContentView(about);
	}
}
