package com.brirarix.game.bubbleshooter;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvirio.bubbleblaster.R;

/**
 * The game screen. It shows the level it plays, the saved "level", counted from 1.
 */
public class BubbleShooterActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		GameConfig.getInstance().init(this);
		TextView levelView = (TextView) findViewById(R.id.text);
		levelView.setText(getString(R.string.menu_button_level, GameConfig.getInstance().getLevel() + 1));
	}
}
