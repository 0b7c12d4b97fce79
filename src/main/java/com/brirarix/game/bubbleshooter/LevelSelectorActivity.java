package com.brirarix.game.bubbleshooter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.pelvirio.bubbleblaster.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the levels unlocked so far. Choosing one stores it as "level" and opens the game screen.
 */
public class LevelSelectorActivity extends Activity implements AdapterView.OnItemClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.levelselector);
		GameConfig.getInstance().init(this);

		// Levels are stored from 0 and shown from 1, up to and including Unlock_level.
		List<String> levels = new ArrayList<String>();
		for (int level = 0; level <= GameConfig.getInstance().getUnlockLevel(); level++) {
			levels.add(String.valueOf(level + 1));
		}
		GridView grid = (GridView) findViewById(R.id.grid_levelselector);
		grid.setAdapter(new ArrayAdapter<String>(this, R.layout.levelselector_level, R.id.tv_levelselector_level, levels));
		grid.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GameConfig.getInstance().setLevel(position);
		startActivity(new Intent(this, BubbleShooterActivity.class));
	}
}
