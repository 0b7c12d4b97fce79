/*
 * Builds a wrap-content popup from the rank layout and, each time it is shown, refills its two
 * lines from GameConfig and ScoreManager, so values saved after setup still appear. setupPopup
 * must run before showPopup or dissmissRankWindow, which use the window it creates.
 */
package com.brirarix.game.bubbleshooter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvirio.bubbleblaster.R;
import com.brirarix.game.bubbleshooter.arcade.ScoreManager;
import com.brirarix.game.utils.ViewUtils;

/**
 * The leaderboard popup: the player's highest unlocked level and best arcade score, shown over the
 * leaderboard button.
 */
public class RankPopupWindowManager {

	/**
	 * Used to resolve the format strings in showPopup.
	 */
	private final Activity activity;
	private PopupWindow rankWindow;

	public RankPopupWindowManager(Activity activity) {
		this.activity = activity;
	}

	public void setupPopup(Context context) {
		View view = ViewUtils.inflate(context, R.layout.rank_popup_menu);
		rankWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void showPopup(View anchor) {
		// Both texts are set on the window's existing content view; e.g. an Unlock_level of 4
		// shows as level 5.
		View view = rankWindow.getContentView();
		// Levels are stored from 0 and shown from 1.
		((TextView) view.findViewById(R.id.levelrank)).setText(activity.getString(R.string.menu_button_level, GameConfig.getInstance().getUnlockLevel() + 1));
		((TextView) view.findViewById(R.id.scorerank)).setText(activity.getString(R.string.menu_button_score, ScoreManager.getInstance().getBestScore()));
		rankWindow.showAsDropDown(anchor);
	}

	public boolean isRankWindowShowing() {
		// False before setupPopup, so callers can check it without a window.
		return rankWindow != null && rankWindow.isShowing();
	}

	public void dissmissRankWindow() {
		rankWindow.dismiss();
	}
}
