package com.brirarix.game.bubbleshooter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game's settings holder. It keeps the "frozenbubble" preferences that the menu writes, so the
 * other screens read and write "level" and "Unlock_level" through it.
 */
public class GameConfig {

	private static GameConfig instance;

	private SharedPreferences sp;

	public static GameConfig getInstance() {
		if (instance == null) {
			instance = new GameConfig();
		}
		return instance;
	}

	public void init(Context context) {
		sp = context.getApplicationContext().getSharedPreferences("frozenbubble", Context.MODE_PRIVATE);
	}

	public int getLevel() {
		return sp.getInt("level", 0);
	}

	public void setLevel(int level) {
		sp.edit().putInt("level", level).commit();
	}

	public int getUnlockLevel() {
		return sp.getInt("Unlock_level", 0);
	}
}
