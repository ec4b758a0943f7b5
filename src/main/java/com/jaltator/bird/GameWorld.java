package com.jaltator.bird;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameWorld {
	private List<GameObject> gameobjs;
   private List<GameSpark> gamesparks;
   
	// Other stuff
	private List<fPoint> forces;
	private int groundLevel=0;
	private Random r;
	public int MAX_PIPE_X_INC;
	private long next_pipex;
	
	// Declare the view associated with this world
	public GameView view;
	
	
	// Pergatory Stuff
	public GameObject player;
	private float player_maxX;

	
	// Stats
	public int score;
	public int streak;
	public int max_streak;
	public int cur_streak = 1;
	public String[] streak_name = new String[] {"","OK","GOOD","GREAT","TERRIFIC","EXCELLENT","AWESOME","AMAZING",
			"OUTSTANDING","EXCEPTIONAL","EXTREME","REMARKABLE","ASTOUNDING","FANTASTIC","FABULOUS","MAGNIFICENT",
			"MARVELOUS","SENSATIONAL","SPECTACULAR","STUNNING","ASTONISHING","PHENOMENAL","IMPLAUSIBLE",
			"UNSTOPPABLE","UNPRECEDENTED","TREMENDOUS","EXTRAORDINARY","IMPROBABLE","SHOCKING","ABSURD",
			"INSANE","PREPOSTEROUS","OUTLANDISH","LUDICROUS","INCONCEIVABLE","UNBELIEVABLE","UNIMAGINABLE",
			"UNTHINKABLE","UNFATHOMABLE","UNREAL","MIRACULOUS","MAGICAL","UNPARALLELED","UNRIVALED",
			"IMPOSSIBLE","INVINCIBLE","LEGENDARY","MYTHIC","IMMEASURABLE","IMMORTAL","ETERNAL","GODLY"};
	public int num_streaks;
	public int STREAKSIZE = 5;
	public int STREAK_FACTOR = 5;
	
	public boolean drawScore=true;
	
	// Pixel offsets
	public int mapX;			// the offset for the left edge of the drawing area
	
	// Player Gravity
	public int FORCE_GRAVITY;
	public int PLAYER_X_ACCEL;
	
	// Velocity limits (pixels per second)
	public int MAX_VELOCITY_Y_POS;
	public int MAX_VELOCITY_Y_NEG;
	public int MAX_VELOCITY_X_POS;
	public int MAX_VELOCITY_X_NEG;
	public int MAX_VELOCITY_X_FIRE;
	
	// Other
	public int FLAP_VELOCITY_Y;
	public int PLAYER_START_VEL_X;

	
	// Deal with the playing area
	private int draw_x;
	private int draw_y;
	private float draw_w;
	private float draw_h;

	// Game updates and drawing
	private boolean suspended = false;
	private boolean isupdating;
	
	// Delta T
	private long lastTick = -1;			// last update time
	private float _dt = 0;					// Total timestep dt
	private float dt_accumulator = 0;	// The amount of dt left over from the last physics update
	public final static float dtstep = 0.01f;
	private long pauseDuration = -1;
	public long run_steps;
	public long called_steps;
	public float steps_ratio;
	
	
	// The game state
	public boolean inGame;
	
	
	public GameWorld(GameView view) {
		// Basic properties
		isupdating = false;
		r = new Random();
		
		// Set the view
		this.view=view;
		
		// Save drawing stuff
		setDrawArea(0,0,view.getWidth(),view.getHeight());
		
		// Multiply before dividing so the 7/10 scale isn't lost to integer truncation: tileHeight
		// 32 gives 32*47*7/10 = 1052.
		FORCE_GRAVITY = view.tileHeight*47*7/10;
		PLAYER_X_ACCEL = view.tileWidth*31*7/10;
		MAX_VELOCITY_Y_POS = view.tileHeight * 20;
		MAX_VELOCITY_Y_NEG = view.tileHeight * -20;
		MAX_VELOCITY_X_POS = view.tileWidth * 62;
		MAX_VELOCITY_X_NEG = view.tileWidth * -12;
		MAX_VELOCITY_X_FIRE = view.tileWidth * 50;
		FLAP_VELOCITY_Y = view.tileHeight*20*7/10;
		PLAYER_START_VEL_X = view.tileWidth*6*7/10;
	}
	
	public void reset_dt() {
		// Drops the backlog so time spent away isn't replayed as physics steps.
		dt_accumulator =0;
	   lastTick = System.currentTimeMillis();
	}
	
	public void initPergatory() {
		// Clear the dt
		dt_accumulator =0;
	   run_steps = 0;
	   called_steps = 0;
	   steps_ratio = 0;
		inGame = false;
		drawScore=true;
		
		// Reset the map
		mapX=0;

		// Add the player
		player_maxX = view.tileWidth*6;
		player = new GameObject(this,"player",GameObject.GameObjType.PLAYER,false,
				new fPoint(view.getWidth()/2,view.tileHeight*5),
				new Sprite(view.loadBitmap("bouncy_bird.png"),new Rect(0,0,31,31)),0,0,view.tileWidth,view.tileHeight);
		// In pergatory the bird drifts right at 6 tiles/s. firewall is null, so the fire checks in
		// update are skipped.
		player.velocity.x = player_maxX;
		player.anim = 0;		
		
		// Set up the list
		gameobjs = new ArrayList<GameObject>();
		gameobjs.add(player);
		// Cleared so a firewall from an earlier game isn't treated as present.
		firewall = null;
		
		// Set up the gamesparks lists
		gamesparks = new ArrayList<GameSpark>();
		
		// Add a gravity force
		forces = new ArrayList<fPoint>();
		addForce(0,FORCE_GRAVITY);
		
	   lastTick = System.currentTimeMillis();
	}
	
	public GameObject firewall;

	public void initGame() {

		// Clear the dt
		dt_accumulator =0;
	   run_steps = 0;
	   called_steps = 0;
	   steps_ratio = 0;
		
		
		// Game vars
		inGame = true;
		drawScore=true;
		
		// Clear streak
		score=0;
		streak = 0;
		max_streak = 1;
		num_streaks = 0;
		cur_streak=1;
		
		// Reset the map (but we start with it offset so that the side isn't visible)
		mapX%=(view.tileWidth*view.grndWidth);
		
		// Add the player
		player_maxX = PLAYER_START_VEL_X;
		float playY = view.tileHeight*5;
		float velY = 0;
		// Carries the pergatory bird's height and vertical speed into the game so starting doesn't
		// jump.
		if (player!=null) {
			playY=player.position.y;
			velY=player.velocity.y;
		}
		player = new GameObject(this,"player",GameObject.GameObjType.PLAYER,false,
				new fPoint(view.getWidth()/2,playY),
				new Sprite(view.loadBitmap("bouncy_bird.png"),new Rect(0,0,31,31)),0,0,view.tileWidth,view.tileHeight);
		player.velocity.y = velY;
		player.velocity.x = player_maxX;
		player.anim = -1;		
		
		// Set up the list
		gameobjs = new ArrayList<GameObject>();
		gameobjs.add(player);
		
		// Add the pipes
		for (int i=0;i<10;i++) {
			int gap = (int)(r.nextFloat()*7.0f);
			// The opening narrows along the first ten pairs, from 4 tiles at i=0 to 3.1 tiles at
			// i=9. Recycled pairs always get 3 tiles (gap+2 to gap+5).
			int top_y = (int)((gap+2-0.5f+i/10.0f/2)*view.tileHeight);
			int bot_y = (int)((gap+5+0.5f-i/10.0f/2)*view.tileHeight);
			GameObject o = new GameObject(this,"obstacle",GameObject.GameObjType.THING,true,
					new fPoint(view.getWidth()*9/8+i*8*view.tileWidth,top_y-view.tileHeight*4),
					new Sprite(view.loadBitmap("top_pipe.png"),new Rect(0,0,32,64)),0,0,view.tileWidth*2,view.tileHeight*4);
			o.is_top=true;
			gameobjs.add(o);
			o = new GameObject(this,"obstacle",GameObject.GameObjType.THING,true,
					new fPoint(view.getWidth()*9/8+i*8*view.tileWidth,bot_y),
					new Sprite(view.loadBitmap("bot_pipe.png"),new Rect(0,0,32,64)),0,0,view.tileWidth*2,view.tileHeight*4);
			o.is_bot=true;
			gameobjs.add(o);
		}
		// One 8-tile spacing past the last initial pair (i=9 sits 72 tiles past the first).
		next_pipex = view.getWidth()*9/8+view.tileWidth*80;
		MAX_PIPE_X_INC = view.tileWidth*8+view.tileWidth*5;
		
		// Add the Firewall
		firewall = new GameObject(this,"fire",GameObject.GameObjType.THING,true,
				new fPoint(0-4*view.tileWidth,0),
				new Sprite(view.loadBitmap("firewall.png"),new Rect(0,0,16,180)),0,0,view.tileWidth*4,groundLevel);
		firewall.velocity.x = player_maxX/2.0f;
		gameobjs.add(firewall);
				
		// Add a gravity force
		forces = new ArrayList<fPoint>();
		addForce(0,FORCE_GRAVITY);
				
	   lastTick = System.currentTimeMillis();
	}
	
	public void update() {

		// Don't update if we're still loading stuff or paused
		if (suspended||isupdating) return;
		isupdating=true;
		
		// Update the game objects here
	   int num_loops = 0;
		if (lastTick == -1) {
			lastTick = System.currentTimeMillis();
			return;
		} else {
			// Don't perform physics if we were paused
			if (pauseDuration > 0) {
				// Count the time since the last tick off the pause
				pauseDuration-=(-lastTick + (lastTick = System.currentTimeMillis()));
				return;
			} else {
				// Calculate dt
			   _dt = (-lastTick + (lastTick = System.currentTimeMillis()))/1000.0f; 
				
				// Apply the physics one timestep at a time up to the current dt
				dt_accumulator += _dt;
				// Start time of the oldest unprocessed step. Each step advances it by 10 ms to
				// match dtstep, and objects whose lastupdate already reached it are skipped in
				// doPhysicsStep.
				long updatetime = lastTick-(long)(dt_accumulator*1000);
				// At most 10 fixed 0.01 s steps per call; any time left after that stays in
				// dt_accumulator for later calls.
				while (dt_accumulator >= dtstep&&num_loops<10) {
					doPhysicsStep(dtstep,updatetime);
					updatetime+=10;
					if (firewall != null) {
						if (firewall.position.x+firewall.w+mapX>0) {
							// Fire speed cap grows with the player's speed ratio: a ratio of 1
							// gives MAX_VELOCITY_X_FIRE/10, a ratio of 7 gives 10/2=5, so
							// MAX_VELOCITY_X_FIRE/5. It only applies once the firewall's right
							// edge is on screen.
							float max_firex = MAX_VELOCITY_X_FIRE/(10/(1+(player_maxX/PLAYER_START_VEL_X-1)/6));
							if (firewall.velocity.x > max_firex) 
								firewall.velocity.x = max_firex;
						}
					}
					dt_accumulator -= dtstep;
				    num_loops++;
				}
			}
		}
		
		// Check to see which way the map is oriented depending on where he player is
		if (player.position.x + mapX> view.getWidth()/2) mapX=-(int)player.position.x+view.getWidth()/2;
		
		// Move any objects that have gone off screen
		boolean did_top,did_bot,moved;
		int top_y=-1,bot_y=-1;
		did_top=did_bot=true;
		moved=false;
		// A new gap is drawn only after both halves of the previous pair were moved, so a recycled
		// top and bottom share one gap. This relies on each top pipe directly preceding its bottom
		// pipe in gameobjs.
		for (GameObject o : gameobjs) {
			// Generate the set of random pipes to place
			if (did_top&&did_bot) {
				int gap = (int)(r.nextFloat()*7.0f);
				top_y = (gap+2)*view.tileHeight;
				bot_y = (gap+5)*view.tileHeight;
				did_top=did_bot=false;
			}
			
			// Move when off the left hand side of the screen
			if (o!=player&&o!=firewall&&o.position.x+mapX<-view.tileWidth*4) {
				moved=true;
				o.position.x = next_pipex;
				o.score_counted = false;
				o.color_offset=0;
				if (o.is_top) {
					o.position.y = top_y-view.tileHeight*4;
					did_top=true;
				} else if (o.is_bot) {
					o.position.y = bot_y;
					did_bot=true;
				}
			}
		}
		if (moved) {
			// Spacing widens with speed: tileWidth 10 at ratio 1 gives 80, ratio 3 gives 120. It
			// is capped at MAX_PIPE_X_INC (130 here), and next_pipex advances once per update that
			// moved anything.
			int inc = (int) (view.tileWidth*8+view.tileWidth*2*(player_maxX/PLAYER_START_VEL_X-1));
			if (inc>MAX_PIPE_X_INC) inc=MAX_PIPE_X_INC;
			next_pipex+=inc;
		}
		
		// Decrement any fontages
		if (scoreEnlarge>0) scoreEnlarge--;
		if (streakEnlarge>0) streakEnlarge--;
		
		// Update any particle effects -- last one first so we can easily remove particle effects that are done
		// without confusing the array
		for (int z=gamesparks.size();z>0;z--) {
			GameSpark gs = gamesparks.get(z-1);
			if (!gs.update(lastTick)) gamesparks.remove(z-1); // The effect is done -- remove it
		}
		
		// Update is done
		isupdating=false;
	}
	
	public int scoreEnlarge=0;
	public int streakEnlarge=0;
	
	public void draw(Canvas c) {
		if (suspended) {
			c.drawColor(Color.DKGRAY);
			return;
		}
		long drawtime = System.currentTimeMillis();
		
		// Draw the foreground items
		for (GameObject o : gameobjs) {
			if (o==player) {
				if (drawScore) {
					// Implement the "bounce" turn
					Rect dst;
					int xoff=(int)(view.tileWidth*0.6);
					int yoff=(int)(view.tileHeight*0.6);
					dst = new Rect((int)o.position.x+mapX-xoff,(int)o.position.y-yoff,(int)o.position.x+o.w+mapX+xoff,(int)o.position.y+o.h+yoff);

					// Create new the RotateBitmap
			        Bitmap bmpRotate;
			        Matrix mat = new Matrix();
			        // Tilt in degrees follows vertical speed: 200 px/s with tileHeight 20 gives
			        // 15.
			        mat.postRotate(0+(((int)(player.velocity.y/view.tileHeight*1.5))));
			        	
			        // Create the cropped version of the bitmap to draw
			    	if (player.anim==-1) {
			    		// Frames sit in the sprite's second row (y starts at size.bottom). anim -1
			    		// is the still frame at x=0; anim 0..3 step across by frame width.
			    		bmpRotate = Bitmap.createBitmap(o.s.bmp, 0, o.s.size.bottom, o.s.size.right, o.s.size.bottom,mat, true);// Create a FRESH bitmap
			    	} else {
			    		final int animPeriod=100; //msec
					    bmpRotate = Bitmap.createBitmap(o.s.bmp, (o.s.size.right-o.s.size.left)*player.anim, o.s.size.bottom, o.s.size.right, o.s.size.bottom,mat, true);
					    // Advance the animation 
					   	if (animPeriod-(drawtime-player.s.startTime)<=10) {
							player.anim++;
							if (player.anim>=4) {
								if (inGame)
									player.anim=-1;
								else
									player.anim=0;
							}
						   	player.s.startTime = drawtime;
					   	}
			    	}
					// Expand the draw area to fit for the new bitmap
			        int x_diff = (int) ((dst.right-dst.left)*(((double)bmpRotate.getWidth())/o.s.size.right -1));
			        int y_diff = (int) ((dst.bottom-dst.top)*(((double)bmpRotate.getHeight())/o.s.size.bottom -1));
					dst.left-=x_diff/2;
					dst.right+=x_diff/2;
					dst.top-=y_diff/2;
					dst.bottom+=y_diff/2;
					
					// Draw the player sprite
					Rect draw_rect = new Rect(0, 0, bmpRotate.getWidth(), bmpRotate.getHeight());
					c.drawBitmap(bmpRotate,draw_rect,dst,o.s.paint);
				}
			} else if (o==firewall) {
				if (o.position.x+o.w+mapX>0) {
					Paint myPaint = new Paint();
					myPaint.setColor(0xFFAA0000);
					myPaint.setStyle(Paint.Style.FILL);
					// The area left of the flame sprite is a solid red fill up to half the
					// firewall's screen x. The sprite is stretched from there to its right edge.
					c.drawRect(0, (int)(o.position.y), (int)(o.position.x + mapX)/2, groundLevel,myPaint);
					o.draw(c,new Rect((int)(o.position.x + mapX)/2,(int)(o.position.y), (int)(o.position.x+o.w+mapX), groundLevel),o.draw_mirror,!drawPaused,drawtime);
				}
			} else if (o.is_top) {
				// Draw the top portion
				Rect dst = new Rect((int)o.position.x+mapX,(int)o.position.y,(int)o.position.x+mapX+o.w,(int)o.position.y+o.h);
				Rect src = new Rect(0,0,o.s.size.right,o.s.size.bottom);
				// color_offset picks which horizontal frame of the pipe strip is drawn.
				src.left+=o.color_offset*o.s.size.right;
				src.right+=o.color_offset*o.s.size.right;
				c.drawBitmap(o.s.bmp,src,dst,o.s.paint);

				// Draw the rest of the column
				src.bottom=o.s.size.bottom/2;
				dst.top=0;
				dst.bottom=(int)o.position.y;
				if (dst.top<dst.bottom)
					c.drawBitmap(o.s.bmp,src,dst,o.s.paint);
			} else {
				// Draw the bottom portion
				Rect dst = new Rect((int)o.position.x+mapX,(int)o.position.y,(int)o.position.x+mapX+o.w,(int)o.position.y+o.h);
				Rect src = new Rect(0,0,o.s.size.right,o.s.size.bottom);
				src.left+=o.color_offset*o.s.size.right;
				src.right+=o.color_offset*o.s.size.right;
				c.drawBitmap(o.s.bmp,src,dst,o.s.paint);

				// Draw the rest of the column
				src.top=o.s.size.bottom/2;
				dst.top=(int)o.position.y+o.h;
				dst.bottom=groundLevel;
				if (dst.top<dst.bottom)
					c.drawBitmap(o.s.bmp,src,dst,o.s.paint);
			}
		}

		// Draw the particle effects
		for (GameSpark gs : gamesparks) {
			Rect src = new Rect(gs.sx+gs.sw*gs.cframe,gs.sy,gs.sx+gs.sw*(gs.cframe+1),gs.sy+gs.sh);
			Rect dst = new Rect((int)(gs.position.x+mapX-gs.enlarge*2),(int)(gs.position.y-gs.enlarge),(int)(gs.position.x+mapX+gs.w+gs.enlarge*4),(int)(gs.position.y+gs.h+gs.enlarge*2));
			c.drawBitmap(gs.s,src,dst,gs.p);
		}

		// Draw the score / streak
		if (inGame&&drawScore) {
			view.drawNumber(c,num_streaks,view.tileWidth,view.tileHeight/4,scoreEnlarge);
			view.drawSmallWord(c,streak_name[cur_streak],view.tileWidth,view.tileHeight*3/2,streakEnlarge);
		}
		
	}
	
	public void clearStreak() {
		streak=0;
		for (GameObject o : gameobjs) {
			if (o==player||o==firewall) continue;
			// Passed pipes (offset 1) switch to the frame at offset 2 when the streak is lost.
			// Unpassed pipes stay at 0.
			if (o.color_offset==1)
				o.color_offset=2;
		}
	}
	
	public void increaseScore() {
		score++;
		streak++;
		// Streak 10, 20, ... (every 5 pairs) counts a streak. Every STREAK_FACTOR of those (50
		// points) advances the streak name, clamped to the last entry.
		if (streak%(STREAKSIZE*2)==0) {
			scoreEnlarge = (int)(view.tileWidth * .4);
			view.playSound("Player_1Up2_J&M",lastTick);
			view.playSound("Player_1Up2_J&M",lastTick);
			view.playSound("SFX_Coin05_J&M",lastTick);
			view.playSound("SFX_Coin05_J&M",lastTick);
			num_streaks++;
			if (num_streaks%STREAK_FACTOR==0) {
				view.playSound("Crowd",lastTick);
				cur_streak++;
				if (cur_streak>=streak_name.length) cur_streak=streak_name.length-1;
				streakEnlarge = (int)(view.tileWidth * .4);
				Bitmap bmp = view.getSmallWord(streak_name[cur_streak]);
				// Word spark width is tileWidth per 7 bitmap pixels, centred on the bird.
				gamesparks.add(new GameSpark(bmp,player.position.x+player.w/2-view.tileWidth*bmp.getWidth()/7/2, 
						player.position.y+player.h/2-view.tileHeight/2, view.tileWidth*bmp.getWidth()/7, view.tileHeight, 
						0, 0, bmp.getWidth(), 10, 0, 20, view.tileWidth/20, 20));
				max_streak=cur_streak;
			} else {
				final int bmpScoreWidth  = (int)(view.tileWidth*1.0 + 0.5);
				final int bmpScoreHeight = (int)(view.tileHeight*1.0 + 0.5);
				gamesparks.add(new GameSpark(view.bmpScore,player.position.x+player.w/2-bmpScoreWidth/2, 
						player.position.y+player.h/2-bmpScoreHeight/2, bmpScoreWidth, bmpScoreHeight, 
						0, 130, 14, 10, 0, 20, view.tileWidth/20, 20));
			}
		} else {
			// Coin pitch climbs once per pair: streak 1-2 gives SFX_Coin01, 3-4 gives 02, up to 9
			// giving 05.
			view.playSound("SFX_Coin0"+(((streak-1)/2%STREAKSIZE)+1)+"_J&M",lastTick);
		}
	}
	
	public boolean drawPaused = false;
	
	public void suspend() {
		suspended = true;
	}

	public void resume() {
		suspended= false;
	}

	public boolean suspended() {
		return suspended;
	}

	// Update the velocity and position based on the forces and/or acceleration
	private void applyVelocity(GameObject o,float dt) {

		// Apply velocity
		o.position.add(o.velocity, dt);
		
		// See if the object is on the floor
		if (o.position.y+o.h>groundLevel&&o.velocity.y>0) {
			if (inGame) view.playSound("Enemy_Bump_SMB",lastTick);
			// In game, a ground hit always throws the bird upward at FLAP_VELOCITY_Y or more.
			// Slower falls are replaced outright, faster ones keep 75% reversed. Out of game the
			// bounce is a full reflection.
			if (inGame&&o.velocity.y<FLAP_VELOCITY_Y) o.velocity.y=-FLAP_VELOCITY_Y;
			o.position.y=groundLevel-o.h;
			if (inGame) {
				if (o.velocity.y>0)
					o.velocity.y*=-0.75;
			} else {
				if (o.velocity.y>0)
					o.velocity.y*=-1.0;
				
			}
		}
	}

	// Checks any forces and updates the velocity accordingly
	private void checkForces(GameObject o,float dt) {
		if (forces!=null&&!o.forcesImmune&&o.velocity!=null) {
			for (fPoint f : forces) {
				o.velocity.add(f, dt);
			}
		}
		
	}
	
	private void doPhysicsStep(float dt,long updatetime) {		
		for (GameObject o : gameobjs) {
			if (o.lastupdate<updatetime) {
				o.lastupdate=updatetime;
				// Call the update of the object
				o.update(dt);
				// Apply any forces to the object
				checkForces(o,dt);
				
				// Limit any acceleration - Add player specific stuff here
				if (o==player) {
					// The player accelerates toward player_maxX and is clamped there. The global
					// limits are applied after forces.
					if (o.velocity.x < player_maxX) o.velocity.x+=PLAYER_X_ACCEL*dt;
					// Limit any acceleration
					if (o.velocity.x > player_maxX) o.velocity.x = player_maxX;

				}
				limitVelocity(o);								
				// Move the object
				moveGameObject(o,dt);
			}
		}
	}

	// Add some forces
	public fPoint addForce(float x,float y) {
		fPoint f = new fPoint(x,y);
		forces.add(f);
		return f;
	}

	public void addForce(fPoint f) {
		forces.add(f);
	}
	
	
	public void setDrawArea(int x, int y, int w, int h) {
		// Save playing area stuff
		draw_x = x;
		draw_y = y;
		draw_w = w;
		draw_h = h;
	}
	
	// Limit the velocity of a game object
	private void limitVelocity(GameObject o) {
		if (o.velocity==null) return;
		// Limit any acceleration
		if (o.velocity.x > MAX_VELOCITY_X_POS) o.velocity.x = MAX_VELOCITY_X_POS;
		else if (o.velocity.x < MAX_VELOCITY_X_NEG) o.velocity.x = MAX_VELOCITY_X_NEG;
		// Make sure the object isn't exceeding velocity limits
		if (o.velocity.y < MAX_VELOCITY_Y_NEG) o.velocity.y = MAX_VELOCITY_Y_NEG;
		else if (o.velocity.y > MAX_VELOCITY_Y_POS) o.velocity.y = MAX_VELOCITY_Y_POS;
	}

	
	public static final int MAX_VELOCITY_STEP = 4;
		
	// Move a game object
	private void moveGameObject(GameObject o,float dt) {
		if (o.velocity==null) return;
		
		// Split the move into steps if it covers more than MAX_VELOCITY_STEP pixels
		int nsteps = 1;
		// Splits a move so no sub-step covers more than 4 px and collisions are checked each
		// sub-step: 1000 px/s over 0.01 s is 10 px, so ceil(2.5)=3 sub-steps.
		if (Math.abs(o.velocity.x)*dt>MAX_VELOCITY_STEP||Math.abs(o.velocity.y)*dt>MAX_VELOCITY_STEP) {
			float longer;
			if (Math.abs(o.velocity.y)>Math.abs(o.velocity.x))
				longer=Math.abs(o.velocity.y);
			else 
				longer=Math.abs(o.velocity.x);
			nsteps = (int)Math.ceil(longer*dt/MAX_VELOCITY_STEP);
		}
		for (int i=0;i<nsteps;i++) {
			applyVelocity(o,dt/nsteps);
			
			// If this is the player, check for collisions
			if (o.type==GameObject.GameObjType.PLAYER) {
				// Do object collisions
				checkObjectCollisions(o);
			}
			
			// Stop if we're sitting still or if we're done
			if (o.velocity==null||o.velocity.y == 0 && o.velocity.x == 0)
				return;
		}
	}
	
	
	// Check that none of the game objects are colliding
	public void checkObjectCollisions(GameObject go) {
		// The top tenth of the bird is left out of its hitbox.
		Rect gr = new Rect((int)go.position.x,(int)go.position.y+go.h/10,(int)go.position.x+go.w,(int)go.position.y+go.h);
		for (GameObject o : gameobjs) {
			if (o==go) continue;
			if (o==firewall) {
				// Game over once the firewall's right edge passes the bird's left edge.
				if (o.position.x+o.w>go.position.x) {
					view.playSound("Enemy_Explode_SMW",lastTick);
					view.changeGameState(GameView.State.SCORE_SCREEN,true);
					view.gameOverTitle = true;
				}
				continue;
			}
			// Did the player pass a pair of pipes?
			if (go.position.x+go.w/2>o.position.x+o.w/2&&o.score_counted==false) {
				o.score_counted=true;
				increaseScore();
				o.color_offset = 1;
			}
			Rect objr =  new Rect((int)o.position.x,(int)o.position.y, (int)o.position.x+o.w,(int)o.position.y+o.h);
			// Stretches each pipe into an endless column, so flying above a top pipe or below a
			// bottom pipe still collides.
			if (o.is_top) objr.top=-9999;
			else if (o.is_bot) objr.bottom=9999;
			// Rect.intersect overwrites objr with the overlap, so w and h below are the overlap's
			// size. The bump sound plays on every overlapping sub-step.
			if (objr.intersect(gr)) {	
				int w = objr.right-objr.left;
				int h = objr.bottom-objr.top;
				// An overlap at least as wide as tall is resolved vertically (push out of the
				// pipe, bounce). A taller overlap is a side hit.
				if (w==h) {
					view.playSound("Enemy_Bump_SMB",lastTick);
					if (o.is_top) {
						go.position.y=o.position.y+o.h+1;
						if (go.velocity.y<0) go.velocity.y*=-0.75;
					} else {
						go.position.y=o.position.y-go.h-1;
						if (go.velocity.y>0) go.velocity.y*=-0.75;
						if (go.velocity.y>-FLAP_VELOCITY_Y/2) go.velocity.y=-FLAP_VELOCITY_Y/2;
					}
				} else if (w>h) {
					view.playSound("Enemy_Bump_SMB",lastTick);
					if (o.is_top) {
						go.position.y=o.position.y+o.h+1;
						if (go.velocity.y<0) go.velocity.y*=-0.75;
					} else {
						go.position.y=o.position.y-go.h-1;
						if (go.velocity.y>0) go.velocity.y*=-0.75;
						if (go.velocity.y>-FLAP_VELOCITY_Y/2) go.velocity.y=-FLAP_VELOCITY_Y/2;
					}
				} else {
					if (go.position.x>o.position.x) {
						view.playSound("Enemy_Bump_SMB",lastTick);
					} else {
						view.playSound("Player_NoPower",lastTick);
						clearStreak();
					}
					player_maxX+=view.tileWidth;
					firewall.velocity.x+=view.tileWidth*(1+(player.velocity.x/PLAYER_START_VEL_X-1)/3);
					if (firewall.velocity.x>player_maxX) firewall.velocity.x=player_maxX;
					if (firewall.velocity.x>MAX_VELOCITY_X_FIRE) firewall.velocity.x=MAX_VELOCITY_X_FIRE;
					if (go.position.x<o.position.x) {
						go.position.x=o.position.x-go.w-1;
						go.velocity.x=MAX_VELOCITY_X_NEG;
					} else {
						go.position.x=o.position.x+o.w+1;
					}
				}
			}
		}
		
	}
	
	public void touchControl(GameObject o) {
	}
	
	public void downControl(GameObject o) {
		// A flap adds to the current vertical speed rather than replacing it, and restarts the
		// flap animation at frame 0.
		o.velocity.y-=FLAP_VELOCITY_Y;
		view.playSound("bird_flap",lastTick);
		player.anim=0;
	}
	
	public void releaseControl(GameObject o) {
	}

	// Set the ground position
	public void setGround(int level) {
		groundLevel=level;		
	}

	public int getGround() {
		return groundLevel;
	}
	
}
