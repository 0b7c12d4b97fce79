/*
 * Shows the game's full-screen main menu and routes each menu button to a game screen, the about
 * screen or the leaderboard popup. On creation it reports a screen view to Google Analytics,
 * overlays a top banner from the Amazon ad SDK, and reconciles the saved unlock level in the
 * "frozenbubble" preferences. If the Amazon banner fails to load, its listener callback swaps in a
 * Google AdMob banner instead. onClick and onKeyDown share the popup manager that onCreate builds,
 * so the back key closes an open leaderboard popup before it leaves the menu.
 */
package com.brirarix.game.bubbleshooter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvirio.bubbleblaster.R;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.brirarix.api.appdig.DiggAPI;
import com.brirarix.game.bubbleshooter.arcade.ScoreManager;
import com.valravik.android.Pyze;

import java.util.Locale;

public class Splash extends Activity implements OnClickListener, AdListener {
	
	private static final String TAG = Splash.class.getCanonicalName();


	private AdLayout adViewContainer;
	private AdLayout adView;

	RelativeLayout adsLayout;
	
	public boolean	isDownloadZipFile = false;

	private Tracker mTracker;
	private RelativeLayout adViewContainer1;
	private Button moreAppButton;
	private Button helpButton;
	private Button appPointButton;
	private int unLockLevel;
	private SharedPreferences sp;
	SharedPreferences preference;
	private RankPopupWindowManager popupManager;

	private Button newButton;

	private Button selLevelButton;

	private Button resumeButton;
	private int gameCount = 0;

	private boolean showFullPageAd = false;
	private boolean amazonAdEnabled;

	private AdView googleAdView;

	private int admob = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, because the window decor
		// is fixed once content is set and a later request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window w = getWindow();
		w.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);		
		
		// initialize Crashlytics
		Crashlytics.start(this);

		// started once per process: a menu created again (rotation, relaunch) leaves it running
		Pyze.initializeEvents(getApplication());
		
		// Each creation of the activity builds a tracker and sends one screen view, so recreating
		// the menu counts it again.
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	    mTracker = analytics.newTracker(PixConfig.getAnalyticsId());
	    mTracker.setScreenName("Splash_Screen");
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// The banner is added over the splash layout before the buttons are looked up, and it does
		// not depend on them.
		createAd();
		
		resumeButton = (Button) findViewById(R.id.resumeGameButton);
		resumeButton.setOnClickListener(this);
		
		newButton = (Button) findViewById(R.id.newGameButton);
		newButton.setOnClickListener(this);
		
		selLevelButton = (Button) findViewById(R.id.selectLevelButton);
		selLevelButton.setOnClickListener(this);
		
		moreAppButton  = (Button) findViewById(R.id.moreAppButton);
		moreAppButton .setOnClickListener(this);
		moreAppButton.setVisibility(View.GONE);
		
		helpButton  = (Button) findViewById(R.id.helpButton);
		helpButton.setOnClickListener(this);
		
		appPointButton = (Button) findViewById(R.id.appPointButton);
		appPointButton.setOnClickListener(this);
		appPointButton.setVisibility("CN".equals(Locale.getDefault().getCountry())?View.VISIBLE:View.GONE);
		appPointButton.setVisibility(View.GONE); //always set it to invisible
		
		findViewById(R.id.btnArcade).setOnClickListener(this);
		findViewById(R.id.btnLeaderboard).setOnClickListener(this);
		findViewById(R.id.btnAbout).setOnClickListener(this);
		
		// The unlock level becomes the larger of the stored unlock level and the last played
		// level, and it is written back only when it grows. For example, Unlock_level 3 and level
		// 5 stores 5. A new game later resets only "level", so the unlock is kept.
		sp =this.getSharedPreferences("frozenbubble", MODE_PRIVATE);
		unLockLevel=sp.getInt("Unlock_level", 0);
		int level=sp.getInt("level", 0);
		if(level>unLockLevel){
			unLockLevel=level;
			sp.edit().putInt("Unlock_level", unLockLevel).commit();
		}	
		
		GameConfig.getInstance().init(this);
		ScoreManager.getInstance().init(this);
		
		// popupManager is assigned only here, and both onClick and onKeyDown dereference it.
		this.popupManager = new RankPopupWindowManager(this);
		this.popupManager.setupPopup(getApplicationContext());
	}

	/**
	 * The banner shows only when PixConfig enables ads. If the app key is rejected, the method
	 * returns before any view exists, so no fallback banner follows either.
	 */
	public void createAd() {
		if (PixConfig.isShowads() ) {
			Log.d(TAG, "showGameOverAds");
			// ad SDK debug logging off
			AdRegistration.enableLogging(false); 
			// ad SDK test mode off
			AdRegistration.enableTesting(false);
			try {
				AdRegistration.setAppKey(PixConfig.getAmazonAdId());
			} catch (Exception e) {
				Log.e(TAG, "Exception thrown: " + e.toString());
				return;
			}
			
			System.err.println(" Show Advert!");
			Window w = getWindow();

			adsLayout = new RelativeLayout(this);
			RelativeLayout.LayoutParams params;
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			
			adView = new AdLayout(this, AdSize.SIZE_320x50);
			adsLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			adsLayout.setLayoutParams(params);
			adsLayout.addView(adView);
			
			// The listener is set before loadAd so that a load failure reaches onAdFailedToLoad,
			// which is the only place the Google fallback starts.
			adView.setListener(this);
			
			adView.loadAd(new AdTargetingOptions());

			// The layout fills the whole window with top, centre gravity, so the 320x50 banner
			// sits over the top edge of the menu.
			w.addContentView(adsLayout, params);

			if(adView != null)    {
				adView.setVisibility(AdLayout.VISIBLE);
			}
		}
	}
	
	/**
	 * This fallback is reached only from onAdFailedToLoad. It takes the Amazon view out of
	 * adsLayout and adds a second full-window overlay holding the AdMob banner.
	 */
	private void createGoogleAd() {
		Log.d(TAG, "createGoogleAd()");
		final AdView googleAdView = new AdView(this);
		googleAdView.setAdUnitId(PixConfig.getAdId());
		googleAdView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);

		System.err.println(" Show Advert!");
		Window w = getWindow();

		RelativeLayout googleAdsLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		googleAdsLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		adsLayout.removeView(adView);
		googleAdsLayout.addView(googleAdView);
		
		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		googleAdView.setAdListener(new com.google.android.gms.ads.AdListener(){
			// Changing to GONE and then back to the saved visibility leaves the final state
			// unchanged, but it makes the view lay itself out again once the ad content has
			// arrived.
			@Override
			public void onAdLoaded() {
				int visibility = googleAdView.getVisibility();
				googleAdView.setVisibility(View.GONE);
				googleAdView.setVisibility(visibility);
			}
		});
		googleAdView.loadAd(adRequest);

		w.addContentView(googleAdsLayout, params);

		if (adView != null) {
			adView.setVisibility(AdLayout.VISIBLE);
		}
	}
	
	/**
	 * An AnimationDrawable cannot start before its window is attached, so the leaderboard
	 * animation is started on focus changes rather than in onCreate. The background is reset and
	 * restarted each time focus changes.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ImageView view = (ImageView)this.findViewById(R.id.btnLeaderboard);
		view.setBackgroundResource(R.drawable.rank);
		((AnimationDrawable) view.getBackground()).start();
	}

	@Override
	public void onClick(View b) {
		Intent intent = null;
			switch (b.getId()) {
			
			case R.id.newGameButton:
				intent = new Intent(Splash.this, BubbleShooterActivity.class);
				// A new game sets the saved level back to 0 before the game activity starts, while
				// resume launches the same activity with the saved level untouched.
				sp.edit().putInt("level", 0).commit();
				break;

			case R.id.resumeGameButton:
				intent = new Intent(Splash.this, BubbleShooterActivity.class);
				break;

			case R.id.selectLevelButton:
				intent = new Intent(Splash.this, LevelSelectorActivity.class);
				break;
			
			case R.id.moreAppButton:
				DiggAPI.openMoreBoard(this.getApplicationContext());
				break;
			
			case R.id.btnAbout:
				intent = new Intent(Splash.this, AboutActivity.class);
				break;
				
			case R.id.btnArcade:
				intent = new Intent(Splash.this, BubbleArcadeActivity.class);
				break;
				
			// Any exception from showing the popup is caught and ignored, so the menu stays open
			// and nothing is launched.
			case R.id.btnLeaderboard:
				try{
					this.popupManager.showPopup(b);
				}catch(Exception e){
					
				}
				
			}
		if (intent != null) {
			startActivity(intent);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();


	}
	
	/**
	 * Back is consumed only while the rank popup is showing and closes just the popup. Any other
	 * key, or back with no popup, goes to the default handling, which finishes the menu on back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && this.popupManager.isRankWindowShowing()){
			this.popupManager.dissmissRankWindow();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	

	private final String	PREFS_FILE								= "gamecount.xml";

	@Override
	public void onAdCollapsed(AdLayout adLayout) {
		Log.d(TAG, "Ad collapsed.");
		
	}

	/**
	 * Each Amazon load failure calls createGoogleAd, which adds one more overlay layout to the
	 * window.
	 */
	@Override
	public void onAdFailedToLoad(AdLayout adLayout, AdError e) {
		createGoogleAd();
		Log.w(TAG, "Ad failed to load. Code: " + e.getCode() + ", Message: " + e.getMessage());
	}

	@Override
	public void onAdLoaded(AdLayout adLayout, AdProperties adProperties) {
		Log.d(TAG, adProperties.getAdType().toString() + " Ad loaded successfully.");
	}

	@Override
	public void onAdExpanded(AdLayout adLayout) {
		Log.d(TAG, "Ad expanded.");
		
	}
	
}
