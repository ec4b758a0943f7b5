/*
 * A full-screen, landscape activity that owns the sound system, music player and banner ad, and
 * passes them to the GameView. Both views sit in one RelativeLayout. The back key and pause events
 * are turned into GameView state changes. In onDestroy the ad, player and sound pool are released.
 */
package com.jaltator.bird;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class MainActivity extends Activity {
	private AdView adView;

  private GameView v_gameView = null;
  private SoundSystem soundSystem = null;
  private MediaPlayer musicPlayer = null;
  private boolean musicPlayerPaused = false;

  private
  RelativeLayout layout = null;


//Declare an ad unit ID.
private String adUnitId = "YOUR_AD_UNIT_ID"
	    ;
private AdRequest adRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before content is set, which happens at the end of
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
         		             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the display on while the game runs.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
	                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
  super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		//create sound system
		this.soundSystem = new SoundSystem(this.getApplicationContext());
		
		//create music player
		musicPlayer = new MediaPlayer();
		// Music is set to a quarter of full volume on both channels.
		musicPlayer.setVolume(0.25f, 0.25f);
		
		//hierarchy to organize views
    this.layout = new RelativeLayout(this);

    RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    this.layout.setLayoutParams(layoutparams);   

    // Create the adView.
		adView = new AdView(this, AdSize.BANNER, adUnitId);
    

		//create gameView
		v_gameView = new GameView(this, soundSystem, musicPlayer, adView);

		// The game view is added first, so the later ad view is drawn on top of it.
		this.layout.addView(v_gameView);
  
		// Place the banner at the top center.
		RelativeLayout.LayoutParams layoutparams1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Anchors the banner to the top center of the game view's area.
		layoutparams1.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		layoutparams1.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
    this.layout.addView(adView, layoutparams1);
		
    // Initiate a generic request to load it with an ad.
		adView.loadAd(new AdRequest());
		
    this.setContentView(this.layout);
	}
	
	/**
	 * Offers a plain-text subject and message through the system share chooser.
	 */
	void shareScore(String subj, String msg){
  	Intent sendIntent = new Intent();
  	sendIntent.setAction(Intent.ACTION_SEND);
  	sendIntent.putExtra(Intent.EXTRA_SUBJECT,subj);
  	sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
  	sendIntent.setType("text/plain");
  	Intent openInChooser = Intent.createChooser(sendIntent, "Share with...");
  	startActivity(openInChooser);
	}
	
	public void rateGame(){
  	// Opens this package's store listing through a market: URI.
  	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.jaltator.bird"));
  	startActivity(intent);
	}
	
  @Override
  public void onBackPressed(){
  	// Back key: instructions or splash returns to the title; the title exits; gameplay ends at the
  	// score screen with gameOverTitle set; paused resumes play.
  	switch (v_gameView.gameState){
  	case INSTRUCTIONS:
  	case SPLASH_SCREEN:
  	  v_gameView.changeGameState(GameView.State.TITLE_SCREEN, false);
  	  v_gameView.playSound("Menu_Blop", System.currentTimeMillis());
  		break;
  	case TITLE_SCREEN:
  		super.onBackPressed();
  		break;
  	case GAMEPLAY:
    	v_gameView.changeGameState(GameView.State.SCORE_SCREEN, false);
    	v_gameView.gameOverTitle = true;
    	v_gameView.playSound("Menu_Blop", System.currentTimeMillis());
    	break;
  	case PAUSED:
  		// Resuming sets gameState directly and puts btnToggle's source offset back to 0, undoing
  		// the 15 set in onPause. It then calls reset_dt on the world.
  		v_gameView.btnToggle.sx = 0;
  		v_gameView.gameState = GameView.State.GAMEPLAY;
  		v_gameView.playSound("Menu_Blop", System.currentTimeMillis());
  		v_gameView.gw.reset_dt();
  		break;
  	default:
  		break;
  	}
  }
  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onPause(){
		//pause game
		if (v_gameView.gameState == GameView.State.GAMEPLAY){
			// Only a running game is paused. The toggle button's source x becomes 15 so it shows
			// its other image.
			v_gameView.btnToggle.sx = 15;
			v_gameView.changeGameState(GameView.State.PAUSED, true);
		}
		super.onPause();
	}
	
	@Override
   	public void onResume(){
		// Both references are checked because gw may not exist yet when onResume runs.
		if (v_gameView != null && v_gameView.gw != null) v_gameView.gw.reset_dt();
		super.onResume();
	}
	
	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {
	    // Destroy the AdView.
	    adView.destroy();
	    // Release the music player and the sound pool.
	    musicPlayer.release();
	    // The sound pool is released after the ad and music player, before the superclass call.
	    soundSystem.release();
	    super.onDestroy();
	}
}
