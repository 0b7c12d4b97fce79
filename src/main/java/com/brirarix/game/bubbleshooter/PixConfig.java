package com.brirarix.game.bubbleshooter;

/**
 * The app's ad and analytics switches and ids. The ids are placeholders: no ad or analytics
 * account is tied to this build.
 */
public class PixConfig {

	public static boolean isShowads() {
		return true;
	}

	public static String getAnalyticsId() {
		return "UA-00000000-1";
	}

	public static String getAmazonAdId() {
		return "amazon-app-key-placeholder";
	}

	public static String getAdId() {
		return "ca-app-pub-0000000000000000/0000000000";
	}
}
