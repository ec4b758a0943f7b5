/*
 * Runs a small tap game on a SurfaceView. The surface callbacks build the bitmaps and buttons
 * once, then hand this view to a GameLoop thread. onTouchEvent stores touches in shared flags and
 * positions, and onDraw reads them every frame to press buttons and advance a state machine
 * covering splash, title, instructions, gameplay, pause and score screens. Each frame onDraw asks
 * GameWorld to update and draw, then layers the ground strip, buttons and optional debug text on
 * top. changeGameState places the buttons for each state, moves or hides the ad banner, and reads
 * and writes the top score in shared preferences.
 */
package com.jaltator.bird;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.LinkedList;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Name of the private preferences file; the keys "sound_on", "topscore" and "topstreak" are
	 * all stored there as strings.
	 */
	private static final String PREFS_NAME = "BOUNCY_BIRD_TAG";
	
	
	/**
	 * onDraw switches on the current value several times per frame, and a state with no case in
	 * one of those switches simply skips that layer.
	 */
	enum State {
		SPLASH_SCREEN, TITLE_SCREEN, LOADING, GAMEPLAY, SCORE_SCREEN,INSTRUCTIONS,
		PAUSED, DEBUG_FREEZE
	};


	/**
	 * The three general buttons share one sprite sheet, and their meaning depends on the state. On
	 * the title screen, button 1 opens the instructions, button 2 opens the score screen and
	 * button 3 rates the game. On the score screen, button 1 returns to the title and button 2
	 * shares the score. changeGameState picks the sheet row through sy.
	 */
	private GameButton btnButton1;
	private GameButton btnButton2;
	private GameButton btnButton3;
	/**
	 * On the title and instructions screens this toggles sound; during gameplay and pause it
	 * pauses or resumes. sx selects the on/off column (0 or 15) and sy selects the row.
	 */
	public GameButton btnToggle;
	private Rect grndRectSrc;
	public int tileHeight, tileWidth;
	/**
	 * These hold running extremes for the debug readout; the starting values let the first reading
	 * replace both.
	 */
	private int maxFPS = 0, minFPS = 999;

	private boolean debugText = false;
	private String lastMsg = "This is a test message";
	private int lastME = -1;

	/**
	 * The touch flags are written by onTouchEvent and cleared by onDraw once a press or release
	 * has been used, so each touch is acted on only once.
	 */
	private float screenTouchX = -1, screenTouchY = -1;
	public boolean screenTouched = false;
	public boolean screenReleased = false;
	public boolean screenDown = false;
	private Paint debugpaint = new Paint();
	/**
	 * One timestamp with several uses: the start of the splash screen, and on the score screen the
	 * time of the last count step, where -1 means counting has not begun.
	 */
	public long lastTick = -1;
	/**
	 * Milliseconds between score count-up steps, set by changeGameState.
	 */
	private long scoreTicks = -1;
	/**
	 * Becomes true once the splash beep has played, which also enables drawing the splash image.
	 */
	public boolean splashed = false;
	private Paint fadepaint = new Paint();

	/**
	 * Set when changeGameState saves a new top score and cleared on every gameplay frame, so the
	 * "new" badge and record share text apply only to the score that set it.
	 */
	private boolean score_is_new;
	//save a high score
	private int topscore = -1, topstreak = -1;

	// Ad variables
	private AdView adView = null;
	
	
	
	/**
	 * While true, onDraw draws nothing at all.
	 */
	public boolean drawPaused = false;
	// Game state machine
	private boolean gameStarted = false;
	public State gameState = null;

	private TextPaint paint = new TextPaint();

	// Bitmaps
	public BitmapLibrary bmpLib = null;
	public GameWorld gw = null;

	// Backgrounds
	private Bitmap bmpBack = null;

	private Bitmap bmpGround = null;
	/**
	 * Each ground bitmap copy is drawn this many tiles wide.
	 */
	public int grndWidth = 2;
	private Paint BackPaint = null;

	// Title screen
	private Bitmap bmpTitle = null;
	private Bitmap bmpCopyright = null;
	private Bitmap bmpSplash = null;
	private Bitmap bmpScoreCard = null;
	private Bitmap bmpSmallText = null;
	/**
	 * scoreY is the top of the score card, which slides up from the bottom edge to 25% of the
	 * height; gameOverY is the centre line of the heading, which slides down to 10%.
	 */
	private int scoreY = 0;
	private int gameOverY = 0;
	private Bitmap bmpGetReady = null;
	private Bitmap bmpPaused = null;
	private Bitmap bmpScoreTitle = null;
	private Bitmap bmpNew = null;
	private Bitmap bmpInstructs = null;
	/**
	 * The displayed score, counted up one step at a time toward gw.num_streaks.
	 */
	private int cur_score;
	public Bitmap bmpScore = null;
	private Bitmap bmpGameOver = null;
	public boolean gameOverTitle = false;

	/**
	 * The screen is divided into a 32 by 16 grid; tileWidth and tileHeight are the screen size
	 * divided by these counts.
	 */
	private int numTilesX = 32;
	private int numTilesY = 16;

	// music and sound
	private int soundVal = 1;

	// Declare as an instance variable
	private SurfaceHolder holder = getHolder();

	// Start and stop our game's main loop
	private GameLoop gameLoop = null;
	private SoundSystem soundSystem = null;
	private MediaPlayer musicPlayer = null;

	/**
	 * Registers the surface callbacks and creates the loop thread without starting it; assets wait
	 * for surfaceCreated because the view size is not known yet. mSettings is declared near the
	 * end of the class.
	 */
	public GameView(Context context, SoundSystem sound, MediaPlayer player, AdView ad) {
		// We call the parent constructor and pass it our main menu activity
		super(context);
		// *must* set this, so android knows you'll be hooking into the
		// surface when it's created
		holder.addCallback(this);

		gameLoop = new GameLoop(this);

		soundSystem = sound;
		musicPlayer = player;
		adView = ad;
		
        // Restore preferences
        mSettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
		// GameLoop will take care of redrawing the gameView

	}

	/**
	 * Stops the loop and blocks until its thread has finished, retrying the join if interrupted,
	 * so no frame is drawn after the surface is gone.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Shut down the our loop thread safely
		gameLoop.setRunning(false);

		boolean retry = true;
		while (retry) {
			try {
				gameLoop.join();
				retry = false;
			} catch (InterruptedException e) {
				Log.i("gameview.error", "gameLoop.join failed: "
						+ e.getMessage());
			}
		}
	}

	/**
	 * initGame does its work only once, because of gameStarted. A Java thread can be started only
	 * once, so a loop that has already terminated is replaced with a new one before it is started.
	 */
	public void surfaceCreated(SurfaceHolder holder) {

		// Set up the game and start the game loop/thread
		initGame();

		// re-create the gameLoop still terminated
		if (gameLoop.getState() == Thread.State.TERMINATED) {
			gameLoop = new GameLoop(this);
		}
		gameLoop.setRunning(true);
		gameLoop.start();
		
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/**
	 * Silent when sound is toggled off or no sound system was given; the tick is passed through
	 * unchanged.
	 */
	public void playSound(String snd, long tick) {
		if ((soundSystem != null) && (soundVal==1)) {
			soundSystem.playSound(snd,tick);
		}
	}

	/**
	 * The player is reset before setDataSource because a MediaPlayer accepts a new source only
	 * from its idle state. The asset descriptor can be closed once the data source has been set.
	 */
	public void playMusic(String music_file, boolean loop) {


		try {
			AssetFileDescriptor afd = this.getContext().getAssets().openFd("music/" + music_file);
			musicPlayer.reset();
			musicPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
			musicPlayer.setLooping(loop);
			musicPlayer.prepare();

		} catch (IOException e) {
			e.printStackTrace();
		}
		musicPlayer.start();

	}

	/**
	 * Stops the music only if it is playing, so calling this with nothing playing has no effect.
	 */
	public void stopMusic() {
		if ((musicPlayer != null) && (musicPlayer.isPlaying())) {
			musicPlayer.stop();
		}
	}

	/**
	 * Runs once per view. Tile sizes must exist before GameWorld is built. The ground line sits
	 * three tiles above the bottom edge; for example, on an 800x480 view the tiles are 25x30 and
	 * the ground is at 480-90=390.
	 */
	private void initGame() {
		// Initialize game objects
		if (!gameStarted) {
			bmpLib = new BitmapLibrary(this);
			tileWidth = getWidth() / numTilesX;
			tileHeight = getHeight() / numTilesY;
			// this needs to be done after tileHeight is set up
			gw = new GameWorld(this);

			gw.setGround(getHeight() - tileHeight * 3); 
			gw.initPergatory();
			
			// loaded a background

			Bitmap bmp = bmpLib.loadBitmap("back_green.png");
			// The background is scaled once into a strip the width of the screen and four tiles
			// tall, so frames only copy it; the source bitmap is then dropped from the library.
			bmpBack = Bitmap.createBitmap(getWidth(), tileHeight * 4,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmpBack);
			canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
					new Rect(0, 0, getWidth(), tileHeight * 4), null);
			bmpLib.removeBitmap("back_green.png");
			
			bmpGround = bmpLib.loadBitmap("ground3.png");
			
			grndRectSrc = new Rect(0, 0, bmpGround.getWidth(), bmpGround.getHeight());

			
			bmpTitle = bmpLib.loadBitmap("textJaltatorBird.png");
			
			bmpCopyright = bmpLib.loadBitmap("copyright.png");
			
			bmpGetReady = bmpLib.loadBitmap("textGetReady.png");
			
			bmpPaused = bmpLib.loadBitmap("textPaused.png");
			
			bmpScoreTitle= bmpLib.loadBitmap("textScore.png");
			
			bmpSmallText = bmpLib.loadBitmap("smallText.png");

			bmpNew = bmpLib.loadBitmap("new.png");
			
			bmpInstructs = bmpLib.loadBitmap("instructions.png");

			fadepaint.setAlpha(127);
			
			bmpScoreCard = bmpLib.loadBitmap("score_card.png");
			
			bmpGameOver = bmpLib.loadBitmap("textGameOver.png");
			
			bmpSplash= bmpLib.loadBitmap("splash.png");
			
			// splash screen first
			changeGameState(State.SPLASH_SCREEN, true);
			lastTick = System.currentTimeMillis();
		    
			bmpScore = bmpLib.loadBitmap("score_text.png");
			
			// All three buttons start at -1 and are placed by changeGameState whenever the title
			// or score screen is entered.
			btnButton1 = new GameButton(bmpLib.loadBitmap("buttons.png"), -1, -1, tileWidth * 9 / 2, tileHeight * 3 / 2, 0 , 0, 40, 14);
			btnButton2 = new GameButton(bmpLib.loadBitmap("buttons.png"), -1, -1, tileWidth * 9 / 2, tileHeight * 3 / 2, 0 , 0, 40, 14);
			btnButton3 = new GameButton(bmpLib.loadBitmap("buttons.png"), -1, -1, tileWidth * 9 / 2, tileHeight * 3 / 2, 0 , 0, 40, 14);

			// The toggle sits near the top-right corner, two tiles in from the right edge and half
			// a tile down.
			btnToggle = new GameButton(bmpLib.loadBitmap("toggles.png"),
					getWidth() - tileWidth * 2, tileHeight / 2,
					tileWidth * 3 / 2, tileHeight * 3 / 2, 0, 0, 15, 14);

			BackPaint = new Paint();
			// The sky colour that fills the area above the background strip.
			BackPaint.setColor(Color.rgb(146, 207, 238));
			BackPaint.setStyle(Paint.Style.FILL);

			// restore the sound setting
			if (mSettings.getString("sound_on", null) != null) {
				soundVal = Integer.parseInt(mSettings.getString("sound_on", null));
			}
			
			gameStarted = true;
		}
	}
	
	/**
	 * Layers are painted in order (sky, background strip, state content, ground, buttons, debug),
	 * so each later layer covers the earlier ones. Touch handling runs before drawing, so a state
	 * change made by a tap is drawn in the same frame.
	 */
	public void onDraw(Canvas canvas) {
		// Draw the background color
		if (canvas != null && !drawPaused) {
			// The sky fill starts at the firewall's right edge in screen coordinates, clamped at
			// 0, so whatever lies left of it is not painted over. For example, a firewall at
			// x=-300 with w=100 and mapX=250 gives fx=50.
			int fx = 0;
			if (gw.firewall==null)
				fx = 0;
			else {
				fx = (int)(gw.firewall.position.x + gw.firewall.w + gw.mapX);
				if (fx<0)
					fx=0;
			}
			
			// The sky reaches down to the top of the background strip, which starts four tiles
			// above the ground.
			canvas.drawRect(fx, 0.0f,getWidth(), gw.getGround() - (tileHeight * 4), BackPaint);
			canvas.drawBitmap(bmpBack, 0.0f, gw.getGround() - (tileHeight * 4), null);
			
			
			// Every button follows the same pattern. A press on it marks it pressed, plays a blip
			// and clears the down flags. A later release on it runs its action and clears
			// screenReleased. A touch anywhere else unpresses it.
			if (screenReleased || screenDown || screenTouched) {
				
				// touch point is in the current release area
					switch (gameState) {
					case TITLE_SCREEN:
					case GAMEPLAY:
					case INSTRUCTIONS:
					case PAUSED:
				    	// check toggle button
				    	if (btnToggle.isTouched(screenTouchX, screenTouchY)) {
				    		if ((screenDown) || (screenTouched)) {
				    			btnToggle.isPressed = true;
				    			screenDown = false;
				    			screenTouched = false;
				        		playSound("Menu_Blop",System.currentTimeMillis());
				    		} else {
				    			btnToggle.isPressed = false;
				    			
				    			// Toasts must be shown on the UI thread, so they are posted
				    			// through the activity.
				    			if ((gameState == State.INSTRUCTIONS) || (gameState == State.TITLE_SCREEN)) {
				    				if (soundVal==0){
				    					soundVal = 1;
				    					btnToggle.sx = 0;
				    					playSound("Menu_Blop",System.currentTimeMillis());
				            			 ((MainActivity) getContext()).runOnUiThread(new Runnable() {
				            		        public void run() {
				            		            Toast.makeText(getContext(), "Sound On", Toast.LENGTH_SHORT).show();
				            		        }
				            		    });            		
				    				}
				    				else {
				    					soundVal = 0;
				    					btnToggle.sx =  15;
				    					((MainActivity) getContext()).runOnUiThread(new Runnable() {
				            		        public void run() {
				            		            Toast.makeText(getContext(), "Sound Off", Toast.LENGTH_SHORT).show();
				            		        }
				            		    });            		
				    				}
				    				
				    				//save for consistency
				                	SharedPreferences.Editor editor = mSettings.edit();
				                	// The new setting is saved at once, so the next initGame or
				                	// changeGameState restores it.
				                	editor.putString("sound_on", Integer.toString(soundVal));
				                	editor.commit();                	
				    			}
				    			else {
				    				// Resuming sets the state directly instead of calling
				    				// changeGameState, because its GAMEPLAY case would call
				    				// gw.initGame and restart the world.
				    				if (gameState==State.PAUSED) {
				    					btnToggle.sx = 0;
				    					gameState = State.GAMEPLAY;
				    					gw.reset_dt();
				    				}
				    				else { 
				    					btnToggle.sx =  15;	
				    					changeGameState(State.PAUSED, true);
				    				}
				    			}  
				    			
				    			screenReleased = false;
				    			
				            }
				    	} else {
			    			btnToggle.isPressed = false;
			    		}
					default: break;
					}
			

			
				// touch point is in the current release area
					switch (gameState) {
					case TITLE_SCREEN:
					case SCORE_SCREEN:
				    	// check button	    		
				    	if (btnButton1.isTouched(screenTouchX, screenTouchY)) {
				    		if ((screenDown) || (screenTouched)) {
				    			btnButton1.isPressed = true;
				    			screenDown = false;
				    			screenTouched = false;
				        		playSound("Menu_Blop",System.currentTimeMillis());
				    		} else {
				    			btnButton1.isPressed = false;
				    			
				    			if (gameState == State.TITLE_SCREEN) {		
				    				changeGameState(State.INSTRUCTIONS, true);
				    			}
				    			else {
				    				// Returning to the title works only once the card has reached
				    				// its resting spot at 25% height; a release during the slide
				    				// just unpresses the button.
				    				if (scoreY == (int)(getHeight()*.25)) {
				    					changeGameState(State.TITLE_SCREEN, true);
				    				}
				    			} 
				    			
				    			screenReleased = false;
				    			
				            }
				    	} else {
			    			btnButton1.isPressed = false;
				    	}
		    	
				    	//allow this button only if game has been played
				    	if ((btnButton2.isTouched(screenTouchX, screenTouchY)) &&
				    		((gameState == State.SCORE_SCREEN && gw.num_streaks>0) || (gameState != State.SCORE_SCREEN))){
				    		if ((screenDown) || (screenTouched)) {
				    			btnButton2.isPressed = true;
				    			screenDown = false;
				    			screenTouched = false;
				        		playSound("Menu_Blop",System.currentTimeMillis());
				    		} else {
				    			btnButton2.isPressed = false;
				    			
				    			if (gameState == State.TITLE_SCREEN) {		
				    				changeGameState(State.SCORE_SCREEN, true);
				    				gameOverTitle = false;
				    			}
				    			else if (gameState == State.SCORE_SCREEN) {
				    				
				    				// The share text gains a record note only when this score just
				    				// set the saved top score; the rank name comes from
				    				// streak_name indexed by max_streak.
				    				if (gw.num_streaks == topscore && score_is_new)  { 
				    					//new record
				    					((MainActivity) getContext()).shareScore( 
				    							"Jaltator Bird!","Just attained a rank of " + gw.streak_name[gw.max_streak] + 
				    							" ("+ gw.num_streaks+") " + 
				    							"in Jaltator Bird! A NEW HIGH SCORE!" + " \n\n" + 
				    							"https://play.google.com/store/apps/details?id=com.jaltator.bird");
				    				}
				    				else {
				    					((MainActivity) getContext()).shareScore( "Jaltator Bird!","Just attained a rank of " + 
				    							gw.streak_name[gw.max_streak] + 
				    							" ("+ gw.num_streaks+") " + 
				    							"in Jaltator Bird!" + " \n\n" + 
				    							"https://play.google.com/store/apps/details?id=com.jaltator.bird");
				    				}
				    			}
				    			
				    			screenReleased = false;
				    			
				            }
				    	} else {
			    			btnButton2.isPressed = false;
				    	}
				    	// On the score screen, and on a title screen with no score,
				    	// changeGameState places this button above the top edge.
				    	if (btnButton3.isTouched(screenTouchX, screenTouchY)) {
				    		if ((screenDown) || (screenTouched)) {
				    			btnButton3.isPressed = true;
				    			screenDown = false;
				    			screenTouched = false;
				        		playSound("Menu_Blop",System.currentTimeMillis());
				    		} else {
				    			btnButton3.isPressed = false;
				    			
				    			((MainActivity) getContext()).rateGame();
				    			screenReleased = false;
				    			
				            }
				    	} else {
			    			btnButton3.isPressed = false;
				    	}		    	
				    default: break;
					}
			}
			
			switch (gameState) {
			case SPLASH_SCREEN:
				canvas.drawColor(Color.BLACK);
				
				// Splash timeline: the first frame after 500 ms plays the beep and sets splashed.
				// The image then shows until 2500 ms, and the title follows after 3000 ms. A
				// release ends the splash early.
				if (splashed && (System.currentTimeMillis() - lastTick < 2500)) {
				canvas.drawBitmap(bmpSplash,
						new Rect(0,0, bmpSplash.getWidth(), bmpSplash.getHeight()),
						new Rect((int)(getWidth()*.3), (int)(getHeight()*.42), 
								(int)(getWidth()*.7), (int)(getHeight()*.50)), null);
				}
				if ((System.currentTimeMillis() - lastTick > 500) && !splashed) {
					playSound("arcade_beep",System.currentTimeMillis());	
					splashed = true;
				}
				else if ((System.currentTimeMillis() - lastTick) > 3000 || screenReleased) {
					screenReleased = false;
					changeGameState(State.TITLE_SCREEN, true);
				}
				break;
			// The title text spans 5% to 95% of the width and 20% to 40% of the height, while the
			// world keeps updating behind it.
			case TITLE_SCREEN:
				canvas.drawBitmap(bmpTitle,
						new Rect(0,0, bmpTitle.getWidth(), bmpTitle.getHeight()),
						new Rect(getWidth()/20, (int)(getHeight()*.20), 
								getWidth()*19/20, (int)(getHeight()*.40)), null);				
						
				gw.update();
				gw.draw(canvas);
				
				break;
			case GAMEPLAY:
				score_is_new = false;
				gw.update();
				gw.draw(canvas);
				break;
			case SCORE_SCREEN:
				gw.draw(canvas);
				
				// The slide step is scaled by 60/FPS so that on-screen speed does not depend on
				// frame rate. With a height of 480 at 30 FPS, the step is (480/25)*60/30 = 19*2 =
				// 38 px per frame.
				if (scoreY > (int)(getHeight()*.25)) {
					scoreY -= (getHeight() / 25)*60 / (int) gameLoop.currentFPS();
				}
				// The card snaps to exactly 25% height, which the back button checks, and the
				// count-up timer starts only then.
				if ((lastTick==-1) && (scoreY<=(int)(getHeight()*.25))) {
					scoreY =(int)(getHeight()*.25);
					lastTick = System.currentTimeMillis();				
				}
				
				Rect src = new Rect(0,0,bmpScoreCard.getWidth(),
						bmpScoreCard.getHeight());
				Rect dst = new Rect(tileWidth*7, scoreY, 
						getWidth()-tileWidth*5,scoreY + tileHeight*9);	
	        	canvas.drawBitmap(bmpScoreCard, src, dst, null);							
				
				// One point is added every scoreTicks ms. With 5 streaks, 1000/5=200 is capped to
				// 100 ms; with 20 streaks it is 50 ms. Any score of 10 or more therefore counts up
				// in about one second.
				if ((lastTick!= -1) && (System.currentTimeMillis() > lastTick+scoreTicks)) {
					lastTick = System.currentTimeMillis();
					if (cur_score < gw.num_streaks) {
						cur_score++;
						playSound("Menu_Blop",System.currentTimeMillis());
					}
				}	
				// Rows are placed in tile units from the card top: current score, its rank name,
				// top score and top rank name.
				drawNumber(canvas,cur_score, (int)(tileWidth*14.5),scoreY+tileHeight*5/4,0); 
				drawSmallWord(canvas, gw.streak_name[gw.max_streak],(int)(tileWidth*14.5),scoreY+tileHeight*10/4,0); 

				drawNumber(canvas,topscore, (int)(tileWidth*14.5),scoreY+tileHeight*21/4,0);
	    		// With no saved record topstreak is -1; it is replaced by 0 so that it can index
	    		// streak_name.
	    		if (topstreak==-1) topstreak= 0;
				drawSmallWord(canvas, gw.streak_name[topstreak],(int)(tileWidth*14.5),scoreY+tileHeight*26/4,0);
					
				if (gw.num_streaks == topscore && score_is_new) {
	            	canvas.drawBitmap(bmpNew,new Rect(0,0, bmpNew.getWidth(), bmpNew.getHeight()),
	                		new Rect(dst.left + (tileWidth * 7 / 2), dst.top + (tileHeight * 13 / 2), 
	                		dst.left + (tileWidth * 11 / 2), dst.top + (tileHeight * 15 / 2)), null);
				}
				
				//u ave died draw the gave over sign
				if (gameOverTitle) {
					if (gameOverY < (int)(getHeight()*.10)) {
						gameOverY += (getHeight() / 40)*60 / (int) gameLoop.currentFPS();
					}
					if (gameOverY > (int)(getHeight()*.10)) {
						gameOverY = (int)(getHeight()*.10);	
					}
					
					Rect src1 = new Rect(0,0,bmpGameOver.getWidth(),
							bmpGameOver.getHeight());
					Rect dst1 = new Rect(tileWidth*6+tileWidth, gameOverY-tileHeight, 
							getWidth()-tileWidth*6+tileWidth,gameOverY + tileHeight*2);			
		        	canvas.drawBitmap(bmpGameOver, src1, dst1, null);		
				}
				else {
			        	
					if (gameOverY < (int)(getHeight()*.10)) {
						gameOverY += (getHeight() / 40)*60 / (int) gameLoop.currentFPS();
					}
					if (gameOverY > (int)(getHeight()*.10)) {
						gameOverY = (int)(getHeight()*.10);	
					}
					
					Rect src1 = new Rect(0,0,bmpScoreTitle.getWidth(),
							bmpScoreTitle.getHeight());
					Rect dst1 = new Rect(tileWidth*8+tileWidth, gameOverY-tileHeight, 
							getWidth()-tileWidth*8+tileWidth,gameOverY + tileHeight*2);			
		        			
		        	canvas.drawBitmap(bmpScoreTitle, src1, dst1, null);		
				}
				
				break;
			case INSTRUCTIONS:
				gw.draw(canvas);
				
				canvas.drawBitmap(bmpInstructs,
						new Rect(0,0, bmpInstructs.getWidth(), bmpInstructs.getHeight()),
						new Rect(tileWidth*4, tileHeight*4, 
								tileWidth*8, tileHeight*12), null);						
				
				canvas.drawBitmap(bmpGetReady,
						new Rect(0,0, bmpGetReady.getWidth(), bmpGetReady.getHeight()),
						new Rect(tileWidth*6, (int)(getHeight()*.10)-tileHeight, 
								getWidth()-tileWidth*6,(int)(getHeight()*.10 + (tileHeight * 2))), null);	
			    // Any press that is not on the toggle starts play; a toggle press was already
			    // consumed above, because that handler clears screenDown.
			    if ((screenDown) && (!btnToggle.isTouched(screenTouchX, screenTouchY))) {
			    	changeGameState(State.GAMEPLAY, true);
			    }
			
				break;
			case PAUSED:
				gw.draw(canvas);
				
				canvas.drawBitmap(bmpPaused,
						new Rect(0,0, bmpPaused.getWidth(), bmpPaused.getHeight()),
						new Rect(tileWidth*8, (getHeight()/2)-tileHeight*2, 
								getWidth()-tileWidth*8, getHeight()/2+tileHeight*2), null);
				break;
			// The world is drawn but not updated, so the scene stays frozen.
			case DEBUG_FREEZE:
				gw.draw(canvas);
				break;
			}

			switch (gameState) {
			case TITLE_SCREEN:
			case GAMEPLAY:
			case SCORE_SCREEN:
			case INSTRUCTIONS:
			case PAUSED:
			case DEBUG_FREEZE:
				// The scroll offset is reduced modulo one ground piece, and Java's remainder keeps
				// the sign. With tileWidth 25 a piece is 50 px, so mapX -130 becomes -30 and the
				// first piece spans -30 to 20. Drawing 32/2+2 = 18 pieces covers the screen at any
				// offset.
				int mapX = gw.mapX % (tileWidth * grndWidth); 
				for (int j = 0; j < (numTilesX / grndWidth) + 2; j++) {
					Rect r = new Rect(tileWidth * grndWidth * j + mapX, gw.getGround(),
							tileWidth * grndWidth * (j + 1) + mapX, getHeight());
					canvas.drawBitmap(bmpGround, grndRectSrc, r, null);
				}
				break;
			}

			// The rate button is drawn on the title and the share button on the score screen only
			// after a game that scored.
			switch (gameState) {
			case TITLE_SCREEN:
				canvas.drawBitmap(bmpCopyright,
						new Rect(0,0,bmpCopyright.getWidth(), bmpCopyright.getHeight()),
						new Rect((int)(getWidth()*.35), (int)(getHeight()*.90), 
								(int)(getWidth()*.65), (int)(getHeight()*1.0)), null);				

				btnToggle.draw(canvas);
				btnButton1.draw(canvas);
				btnButton2.draw(canvas);
				if (gw.num_streaks>0) {
					btnButton3.draw(canvas);
				}
				break;
			case SCORE_SCREEN:
				btnButton1.draw(canvas);
				if (gw.num_streaks>0) {
					btnButton2.draw(canvas);
				}
				break;
			case GAMEPLAY:
			case INSTRUCTIONS:
			case PAUSED:
				btnToggle.draw(canvas);
				break;

			}

			// Debug

			if (debugText) {
				debugpaint.setStyle(Paint.Style.FILL);
				debugpaint.setARGB(0xFF, 0, 0, 0);
				canvas.drawRect(new Rect(0, 205, 150, 280), debugpaint);

				paint.setColor(Color.WHITE);
				paint.setTextSize(20);
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setAntiAlias(true);

				int FPS = (int) gameLoop.currentFPS();
				if (FPS > maxFPS)
					maxFPS = FPS;
				if (FPS < minFPS)
					minFPS = FPS;
				lastMsg = "FPS:" + FPS + " (" + maxFPS + "/" + minFPS + ")";

				canvas.drawText(lastMsg, 5, 220, paint);
				canvas.drawText("steps_ratio = " + gw.steps_ratio, 5, 250, paint);
			}
		}

	}
	
	/**
	 * The dialog is built inside a Runnable posted to the view, so it runs on the UI thread; the
	 * OK handler is empty because a button press already dismisses an AlertDialog.
	 */
	public void showMessage(final CharSequence title,
			final CharSequence msg) {
		post(new Runnable() {
			public void run() {

				AlertDialog alertDialog = new AlertDialog.Builder(getContext())
						.create();
				alertDialog.setTitle(title);
				alertDialog.setMessage(msg);

				alertDialog.setButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Do nothing, which will dismiss the dialog when
								// the user hits the OK button.
							}
						});
				alertDialog.show();

			}

		});

	}	
	
	/**
	 * Before initGame has created the library, this shows an error dialog and returns null instead
	 * of a bitmap.
	 */
	public Bitmap loadBitmap(String file) {
		if (bmpLib != null) {
			return bmpLib.loadBitmap(file);
		} else {
			showMessage("error", "file not found: " + file);
			return null;
		}
	}

	public double FPS() {
		return gameLoop.currentFPS();
	}

	/**
	 * Expects the ad's layout params to be RelativeLayout ones. In addRule, 1 turns a rule on and
	 * 0 turns it off, which pins the banner to the top edge.
	 */
	public void showTopAd() {
		((MainActivity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView
						.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				params.addRule(RelativeLayout.BELOW, 0);
				adView.setLayoutParams(params);
				adView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Same as showTopAd, but pins the banner to the bottom edge.
	 */
	public void showBotAd() {
		((MainActivity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView
						.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				params.addRule(RelativeLayout.BELOW, 0);
				adView.setLayoutParams(params);
				adView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Visibility is checked on the calling thread. Once hidden, a new ad request is issued so that
	 * a fresh banner can show next time.
	 */
	public void hideAd() {
		if (adView.getVisibility() == View.VISIBLE) {
			((MainActivity) getContext()).runOnUiThread(new Runnable() {
				public void run() {
					adView.setVisibility(View.INVISIBLE);
					adView.loadAd(new AdRequest());
				}
			});
		}
	}

	/**
	 * gameState still holds the old state at the first check, so leaving the title clears the
	 * player's vertical velocity. Each case then sets up the buttons, the ad banner and the
	 * counters for the new state.
	 */
	public void changeGameState(State newstate, boolean stopmusic) {
		
		if (gameState==State.TITLE_SCREEN) {
			gw.player.velocity.y=0;
		}
		
		if (stopmusic) {stopMusic();}
		
		gameState = newstate;
		switch (gameState) {
		case TITLE_SCREEN:
			showTopAd();
			gw.initPergatory();
			// Button 1 is placed left of centre and buttons 2 and 3 right of centre. sy values 0,
			// 14 and 28 pick successive 14-pixel rows of the button sheet.
			btnButton1.position.x = getWidth()/2 - btnButton1.w - (3 * tileWidth);
			btnButton1.position.y = tileHeight * 11;
			btnButton1.sy =  0;
			btnButton1.isPressed = false;
			btnButton2.position.x = getWidth()/2 + (3 * tileWidth);
			btnButton2.position.y = tileHeight * 11;
			btnButton2.sy =  14;
			btnButton2.isPressed = false;
			btnButton3.position.x = getWidth()/2 + (3 * tileWidth);
			btnButton3.position.y = tileHeight * 9;
			btnButton3.sy =  28;
			btnButton3.isPressed = false;
			// With no score yet, the rate button is placed above the top edge.
			if (gw.num_streaks<=0) 
				btnButton3.position.y =  -tileHeight*4;
			
			btnToggle.isPressed = false;
			btnToggle.sy =  0;
			if (soundVal==1) {
				btnToggle.sx = 0;
			}
			else {
				btnToggle.sx = 15;
			}
			break;
		// gw.initGame is called each time gameplay is entered from another state; resuming from
		// pause skips this call.
		case GAMEPLAY:
			gw.initGame();
			hideAd();
			btnToggle.isPressed = false;
			btnToggle.sy =  14;
			btnToggle.sx= 0;
			break;
		case SCORE_SCREEN:
			showBotAd();
			// The card starts at the bottom edge and the heading starts four tiles above the top.
			// lastTick is set to -1 so the count-up waits until the slide ends.
			scoreY = getHeight();
			gameOverY = -tileHeight*4;
			gw.drawScore = false;
			cur_score = 0;
			lastTick = -1;
			// With no score, scoreTicks is -1, and cur_score already equals 0, so nothing counts.
			if (gw.num_streaks>0) {scoreTicks = 1000 / gw.num_streaks;}
			else {scoreTicks = -1;}
			if (scoreTicks>100) scoreTicks = 100;
			btnButton1.position.x = tileWidth;
			btnButton1.position.y = tileHeight * 6;
			btnButton1.sy =  42;
			btnButton1.isPressed = false;
			btnButton2.position.x = tileWidth;
			btnButton2.position.y = tileHeight * 9;
			btnButton2.sy =  56;
			btnButton2.isPressed = false;
			// The rate button is not shown here, so it is moved off screen.
			btnButton3.position.y =  -tileHeight*4;
			// A record needs both keys; if either is missing, the screen treats it as having no
			// record.
			if ((mSettings.getString("topscore", null) != null) && 
					(mSettings.getString("topstreak", null) != null)) {
				topscore = Integer.parseInt(mSettings.getString("topscore", null));
				topstreak = Integer.parseInt(mSettings.getString("topstreak", null));
			}
			else { 
				topscore=-1;
				topstreak=-1;
			}
            
			// Only a positive score strictly above the saved one is stored, so tying the record
			// does not mark a new score.
			if (gw.num_streaks>topscore && gw.num_streaks>0) { //new record
	        	SharedPreferences.Editor editor = mSettings.edit();
	        	editor.putString("topscore", Integer.toString(gw.num_streaks));
	        	editor.putString("topstreak", Integer.toString(gw.max_streak));
	        	editor.commit();
	    		topscore = gw.num_streaks;
	    		topstreak = gw.max_streak;
	    		score_is_new = true;
			}
			break;
		case INSTRUCTIONS:
			hideAd();
			gw.player.anim=-1;
			btnToggle.isPressed = false;
			btnToggle.sy =  0;
			if (soundVal==1) {
				btnToggle.sx = 0;
			}
			else {
				btnToggle.sx = 15;
			}
			break;
		default:
			hideAd();
			break;

		}

	}
	
    private SharedPreferences mSettings;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// During gameplay, a touch outside the toggle goes straight to the world controls and the
		// flags are cleared, so onDraw never sees it; toggle touches are left for onDraw.
		// Returning true for ACTION_DOWN ensures the matching ACTION_UP is delivered; other
		// actions go to the superclass.
		lastME = event.getAction();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			screenTouched = true;
			screenDown = true;
			screenReleased = false;
			screenTouchX = event.getX();
			screenTouchY = event.getY();
			if (gameState == State.GAMEPLAY) {
				if (!btnToggle.isTouched(screenTouchX, screenTouchY)) {
					gw.downControl(gw.player);
					gw.update();
					screenTouched = false;
					screenDown = false;
				}
		    	
			}
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			screenTouched = false;
			screenDown = false;
			screenReleased = true;
			screenTouchX = event.getX();
			screenTouchY = event.getY();
			if (gameState == State.GAMEPLAY) {
				if (!btnToggle.isTouched(screenTouchX, screenTouchY)) {
					gw.releaseControl(gw.player);
					gw.update();
					screenReleased = false;
				}
			}

		}
		return super.onTouchEvent(event);

	}
	
	/**
	 * Digits come out least significant first and are pushed on a stack, so popping gives them
	 * most significant first: 305 pushes 5, 0, 3 and draws 3, 0, 5. Zero is pushed directly
	 * because the loop would not run. A negative value draws nothing, which is what happens when
	 * topscore is -1.
	 */
	public void drawNumber(Canvas canvas, int s,  int x, int y, int enlarge) {
		Rect score_src = new Rect();
		score_src.top = 0;
		score_src.bottom = 10;
		LinkedList<Integer> stack = new LinkedList<Integer>();
		int num;
		
        if (s==0) {stack.push(0);}
        else {
        	while (s>0) {
        		num = s % 10;
        		stack.push(num);
        		s=s/10;
        		
        	}
        }
        
        int i=0;
        while (!stack.isEmpty()) {
    		// Each digit is a 7x10 pixel cell in the digit strip, drawn one tile wide, with
    		// enlarge widening the target rectangle.
    		score_src.left = stack.pop()*7;
    		score_src.right = score_src.left + 7;
    		canvas.drawBitmap(bmpScore, score_src, 
    				new Rect(tileWidth*i+x-enlarge,y-enlarge,tileWidth*(i+1)+x+enlarge*2,y+tileHeight+enlarge*2), null);	
    		i++;
        }
	}
		
	/**
	 * Every 7 source pixels become one tile of width, with integer division: a 24-pixel word is
	 * drawn 3 tiles wide.
	 */
	public void drawSmallWord(Canvas canvas, String msg, int x, int y, int enlarge) {
		if (msg!="") {
			Bitmap bmp = getSmallWord(msg);
			canvas.drawBitmap(bmp,new Rect(0,0, bmp.getWidth(), bmp.getHeight()),
	            		new Rect(x-enlarge, y-enlarge,((bmp.getWidth()/7)*tileWidth) + x+enlarge*2, y+tileHeight+enlarge*2), null);
		}
		
	}
	
	/**
	 * Builds a word bitmap from a strip of uppercase glyphs, each 7 px wide except I (3 px) and T
	 * (8 px). For example, "TIE" is 8+3+7 = 18 px wide.
	 */
	public Bitmap getSmallWord(String msg) {
		if (msg!="") {
			//scan the string for how many pixels it should be
			int pix_len=0;
			for (int i=0;i<msg.length(); i++) {
				if (msg.charAt(i)=='I') {pix_len+=3;}
				else if (msg.charAt(i)=='T') {pix_len+=8;}
				else {pix_len+=7;}
			}
			Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
			Bitmap bmp = Bitmap.createBitmap(pix_len, 10, conf); // this creates a MUTABLE bitmap
			Canvas tmpCanvas = new Canvas(bmp);
			Rect src = new Rect(0,0,7,10);
			Rect dst = new Rect(0,0,7,10);
			int next_dst = 0;
			for (int i=0;i<msg.length(); i++) {
				// Subtracting 65 maps 'A' to glyph 0. The glyph after T, at offset 20, and every
				// later one sit one pixel further right because T is one pixel wider than the
				// others.
				int let_off=msg.charAt(i)-65;
				int x_off=let_off*7;
				if (let_off>=20) {x_off++;}
				src.left= x_off;
				dst.left = next_dst;
				if (msg.charAt(i)=='I') {src.right= x_off+3; dst.right = next_dst+3;}
				else if (msg.charAt(i)=='T') {src.right= x_off+8; dst.right = next_dst+8;}
				else {src.right= x_off+7; dst.right = next_dst+7;}
				tmpCanvas.drawBitmap(bmpSmallText, src, dst,null);
				// Glyphs are packed left to right, so the next one starts where this one ended.
				next_dst = dst.right;

			}
			return bmp;
		}
		return null;
	}	
}
