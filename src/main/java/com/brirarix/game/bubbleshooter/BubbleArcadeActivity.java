/*
 * Shows the arcade layout and fills its score line with the best score that ScoreManager loads
 * from the "arcade" preferences.
 */
package com.brirarix.game.bubbleshooter;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvirio.bubbleblaster.R;
import com.brirarix.game.bubbleshooter.arcade.ScoreManager;

/**
 * The arcade mode's screen: its name and the best score.
 */
public class BubbleArcadeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.arcade_main);
		// init must run before getBestScore, which otherwise returns the value from an earlier
		// load, or 0 if none happened.
		ScoreManager.getInstance().init(this);
		TextView scoreView = (TextView) findViewById(R.id.scorerank);
		scoreView.setText(getString(R.string.menu_button_score, ScoreManager.getInstance().getBestScore()));
	}
}
