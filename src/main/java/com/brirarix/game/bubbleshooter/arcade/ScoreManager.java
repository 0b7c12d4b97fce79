package com.brirarix.game.bubbleshooter.arcade;

import android.content.Context;

/**
 * Keeps the arcade mode's best score in the "arcade" preferences; init loads it.
 */
public class ScoreManager {

	private static ScoreManager instance;

	private int bestScore;

	public static ScoreManager getInstance() {
		if (instance == null) {
			instance = new ScoreManager();
		}
		return instance;
	}

	public void init(Context context) {
		bestScore = context.getSharedPreferences("arcade", Context.MODE_PRIVATE).getInt("bestScore", 0);
	}

	public int getBestScore() {
		return bestScore;
	}
}
