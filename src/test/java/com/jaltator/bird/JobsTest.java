/*
 * Checks each visible job of the game end to end, from the splash and title through play, pause,
 * scoring, sharing, rating, back handling, banner placement and surface restarts. Each test starts
 * on a live activity and reaches its screen through taps, or by setting world fields and calling
 * changeGameState. It reads the results from drawn pixels, game state, saved preferences, toasts,
 * started intents and sound play times.
 */
package com.jaltator.bird;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.jaltator.bird.GameView.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the app, each through MainActivity as the app joins it. */
public class JobsTest extends AppTest {

	@Test
	public void startShowsSplashThenTitle() {
		// Landscape, full screen and a 640-wide view are in place as soon as setup returns, before
		// any frame is drawn.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(640, view.getWidth());
		frame();
		assertEquals(State.SPLASH_SCREEN, view.gameState);
		assertEquals(Color.BLACK, pixel(320, 165));
		// Moving the clock 600 ms back makes the next frame play the beep, and the frame after
		// that shows the splash art.
		view.lastTick -= 600;
		frame();
		assertTrue(lastplay("arcade_beep") > 0);
		frame();
		assertEquals(Color.WHITE, pixel(320, 165));	// the splash art
		// 2000 ms more blanks the art while the state stays on the splash, and a further 500 ms
		// moves it to the title.
		view.lastTick -= 2000;
		frame();
		assertEquals(Color.BLACK, pixel(320, 165));
		assertEquals(State.SPLASH_SCREEN, view.gameState);
		view.lastTick -= 500;
		frame();
		assertEquals(State.TITLE_SCREEN, view.gameState);
	}

	@Test
	public void titleShowsArtBirdAndButtons() {
		toTitle();
		frame();
		assertEquals(Color.rgb(0x7b, 0x2f, 0xbf), pixel(100, 108));	// title art
		assertEquals(Color.rgb(0x2e, 0x7d, 0x32), pixel(PLAY[0] - 40, PLAY[1]));
		assertEquals(Color.rgb(0x15, 0x65, 0xc0), pixel(SCORE[0] - 40, SCORE[1]));
		assertEquals(Color.rgb(0x2e, 0x7d, 0x32), pixel(TOGGLE[0] - 10, TOGGLE[1]));	// sound on
		// With no streak yet the rate button's colour is missing, and it appears once num_streaks
		// is 1 and the title is entered again.
		assertNotEquals(Color.rgb(0xef, 0x6c, 0x00), pixel(RATE[0] - 40, RATE[1]));
		GameObject bird = view.gw.player;
		float x = bird.position.x, y = bird.position.y;
		// 100 ms of physics on the title moves the bird forward, changes its height and takes the
		// map offset below zero.
		step(100);
		assertTrue(bird.position.x > x);
		assertNotEquals(y, bird.position.y, 0);
		assertTrue(view.gw.mapX < 0);	// the ground scrolls

		view.gw.num_streaks = 1;	// after a game with a streak
		view.changeGameState(State.TITLE_SCREEN, true);
		frame();
		assertEquals(Color.rgb(0xef, 0x6c, 0x00), pixel(RATE[0] - 40, RATE[1]));
	}

	@Test
	public void soundToggleIsSavedAndRestored() {
		toTitle();
		tap(TOGGLE);
		assertEquals("Sound Off", ShadowToast.getTextOfLatestToast());
		long blop = lastplay("Menu_Blop");
		// With sound off, a play with a later time leaves lastplay where it was, so nothing was
		// played.
		view.playSound("Menu_Blop", blop + 1000);
		assertEquals(blop, lastplay("Menu_Blop"));
		tap(PLAY);
		tap(TOGGLE);	// on the get-ready screen too
		assertEquals("Sound On", ShadowToast.getTextOfLatestToast());
		tap(TOGGLE);
		assertEquals("Sound Off", ShadowToast.getTextOfLatestToast());
		assertEquals("0", activity.getSharedPreferences("BOUNCY_BIRD_TAG", Context.MODE_PRIVATE).getString("sound_on", null));

		// After a restart the saved setting is read back: the toggle shows sx 15, the value pause
		// also gives it, and a beep leaves lastplay at -1.
		stop();
		start();	// the next start
		toTitle();
		assertEquals(15, view.btnToggle.sx);	// shows sound off
		view.playSound("arcade_beep", System.currentTimeMillis());
		assertEquals(-1, lastplay("arcade_beep"));
	}

	@Test
	public void getReadyStartsPlayOnATap() {
		toTitle();
		tap(PLAY);
		assertEquals(State.INSTRUCTIONS, view.gameState);
		assertEquals(Color.rgb(0x00, 0x89, 0x7b), pixel(320, 36));	// GET READY
		// The toggle on the get-ready screen does not count as the tap that starts play.
		tap(TOGGLE);
		assertEquals(State.INSTRUCTIONS, view.gameState);
		tap(new int[] {100, 100});
		assertEquals(State.GAMEPLAY, view.gameState);
		assertTrue(view.gw.inGame);
	}

	@Test
	public void playFlapsBetweenPipesAheadOfTheFire() {
		toPlay();
		GameObject bird = view.gw.player, fire = view.gw.firewall;
		long flap = lastplay("bird_flap");
		// 15 ms of physics first gives the bird a fall speed for the flap to change.
		step(15);
		float v = bird.velocity.y;
		tap(new int[] {300, 200});
		assertTrue(lastplay("bird_flap") > flap);
		assertTrue(bird.velocity.y < v);
		v = bird.velocity.y;
		float fx = fire.position.x;
		step(50);
		assertTrue(bird.velocity.y > v);	// gravity
		assertTrue(fire.position.x > fx);

		// Pipes sit in the object list as a top piece followed by its bottom piece, and walking
		// the ten pairs in order shows each gap smaller than the one before.
		int lastGap = Integer.MAX_VALUE, pairs = 0;
		for (GameObject o : objects()) {
			if (!o.is_top) continue;
			GameObject bot = objects().get(objects().indexOf(o) + 1);
			int gap = (int) (bot.position.y - o.position.y - o.h);
			assertTrue(gap < lastGap);
			lastGap = gap;
			pairs++;
		}
		assertEquals(10, pairs);
		GameObject top = objects().get(1), bot = objects().get(2);
		// A pair moved 200 px behind the screen's left edge is recycled on the next step: placed
		// past the right edge with a gap of 3 tiles of 22 px, 66 px, and its score and colour
		// marks cleared.
		top.position.x = bot.position.x = -view.gw.mapX - 200;
		top.score_counted = bot.score_counted = true;
		top.color_offset = bot.color_offset = 1;
		step(15);
		assertTrue(top.position.x + view.gw.mapX > 640);
		assertEquals(3 * 22, (int) (bot.position.y - top.position.y - top.h));
		assertFalse(top.score_counted || bot.score_counted);
		assertEquals(0, top.color_offset + bot.color_offset);
	}

	@Test
	public void passingPipesScoresStreaksAndRanks() {
		toPlay();
		GameObject bird = view.gw.player, pipe = objects().get(1);
		// A pipe exactly one pipe width behind the bird's x counts as passed on the next collision
		// check: score 1, color_offset 1 and the coin sound.
		pipe.position.x = bird.position.x - pipe.w;
		view.gw.checkObjectCollisions(bird);
		assertEquals(1, view.gw.score);
		assertEquals(1, pipe.color_offset);
		assertTrue(lastplay("SFX_Coin01_J&M") > 0);
		// Nine more points make 10 and the first streak; 40 more make 50, five streaks and the
		// rank named GOOD with the crowd sound.
		for (int i = 1; i < 10; i++) view.gw.increaseScore();
		assertEquals(1, view.gw.num_streaks);
		assertTrue(view.gw.scoreEnlarge > 0);
		for (int i = 10; i < 50; i++) view.gw.increaseScore();
		assertEquals(5, view.gw.num_streaks);
		assertEquals("GOOD", view.gw.streak_name[view.gw.cur_streak]);
		assertTrue(lastplay("Crowd") > 0);
		assertTrue(view.gw.streakEnlarge > 0);
	}

	@Test
	public void hittingAPipeFromTheFrontClearsTheStreak() {
		toPlay();
		GameObject bird = view.gw.player, passed = objects().get(3), pipe = objects().get(1);
		passed.color_offset = 1;
		view.gw.streak = 5;
		// The pipe's left edge 2 px inside the bird's right edge, and its bottom 10 px below the
		// bird's feet, make a hit from the front.
		pipe.position.x = bird.position.x + bird.w - 2;
		pipe.position.y = bird.position.y + bird.h - pipe.h + 10;
		float fire = view.gw.firewall.velocity.x;
		// A front hit clears the streak, moves passed pipes from color_offset 1 to 2, speeds the
		// fire up, sets the bird to the largest backward x speed and puts it clear to the left of
		// the pipe.
		view.gw.checkObjectCollisions(bird);
		assertEquals(0, view.gw.streak);
		assertEquals(2, passed.color_offset);
		assertTrue(lastplay("Player_NoPower") > 0);
		assertTrue(view.gw.firewall.velocity.x > fire);
		assertEquals(view.gw.MAX_VELOCITY_X_NEG, bird.velocity.x, 0);
		assertTrue(bird.position.x < pipe.position.x - bird.w);
	}

	@Test
	public void theFireReachingTheBirdEndsTheGame() {
		toPlay();
		// Putting the fire at the bird's x is enough for the next step to end the game on the
		// score screen with the game-over title.
		view.gw.firewall.position.x = view.gw.player.position.x;
		step(15);
		assertEquals(State.SCORE_SCREEN, view.gameState);
		assertTrue(view.gameOverTitle);
		assertTrue(lastplay("Enemy_Explode_SMW") > 0);
	}

	@Test
	public void pauseStopsPlayUntilResumed() {
		toPlay();
		// In play the toggle pauses instead of switching sound, and a frame drawn while paused
		// leaves the bird where it was.
		tap(TOGGLE);
		assertEquals(State.PAUSED, view.gameState);
		float x = view.gw.player.position.x;
		frame();
		assertEquals(Color.rgb(0x28, 0x35, 0x93), pixel(320, 180));	// PAUSED
		assertEquals(x, view.gw.player.position.x, 0);
		tap(TOGGLE);
		assertEquals(State.GAMEPLAY, view.gameState);

		// Pausing the activity pauses the game too, and zeroing lastTick lets the check after
		// resume see it set to the current time.
		controller.pause();
		assertEquals(State.PAUSED, view.gameState);
		assertEquals(15, view.btnToggle.sx);
		set(view.gw, "lastTick", 0L);
		controller.resume();
		assertTrue((long) get(view.gw, "lastTick") > 0);	// the time away is not replayed
		// Back while paused returns to play and sets the toggle's sx back to 0.
		activity.onBackPressed();
		assertEquals(State.GAMEPLAY, view.gameState);
		assertEquals(0, view.btnToggle.sx);
	}

	@Test
	public void scoreScreenCountsUpAndSavesTheRecord() {
		toPlay();
		view.gw.num_streaks = 3;
		view.gw.max_streak = 2;
		view.changeGameState(State.SCORE_SCREEN, true);
		tap(MENU);	// the card has not arrived
		assertEquals(State.SCORE_SCREEN, view.gameState);
		// Frames run until lastTick leaves -1, 100 at most, after which the card rests at scoreY
		// 90.
		for (int i = 0; i < 100 && view.lastTick == -1; i++) frame();
		assertEquals(90, (int) get(view, "scoreY"));
		// Five frames with the clock 101 ms further on each let the shown count reach 3, and the
		// records are saved as strings.
		for (int i = 0; i < 5; i++) {
			view.lastTick -= 101;
			frame();
		}
		assertEquals(3, (int) get(view, "cur_score"));
		assertEquals(Color.rgb(0xe9, 0x1e, 0x63), pixel(230, 244));	// NEW
		assertEquals("3", activity.getSharedPreferences("BOUNCY_BIRD_TAG", 0).getString("topscore", null));
		assertEquals("2", activity.getSharedPreferences("BOUNCY_BIRD_TAG", 0).getString("topstreak", null));
		tap(MENU);
		assertEquals(State.TITLE_SCREEN, view.gameState);
	}

	@Test
	public void scoreOnTheTitleShowsTheLastScore() {
		toTitle();
		// The score button on the title opens the score screen without the game-over title, and 50
		// frames bring the heading over the card.
		tap(SCORE);
		assertEquals(State.SCORE_SCREEN, view.gameState);
		assertFalse(view.gameOverTitle);
		for (int i = 0; i < 50; i++) frame();
		assertEquals(Color.rgb(0x9e, 0x9d, 0x24), pixel(320, 40));	// SCORE over the card
	}

	@Test
	public void shareSendsTheRankAndCount() {
		toPlay();
		// Two streaks give the rank OK, and the share text carries the rank with the count in
		// brackets.
		view.gw.num_streaks = 2;
		view.changeGameState(State.SCORE_SCREEN, true);
		tap(SHARE);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Just attained a rank of OK (2) in Jaltator Bird! A NEW HIGH SCORE!"));
	}

	@Test
	public void rateOpensTheStorePage() {
		toTitle();
		// With a streak the title shows RATE, which opens a view intent on the store page for the
		// app's package.
		view.gw.num_streaks = 1;
		view.changeGameState(State.TITLE_SCREEN, true);
		tap(RATE);
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.jaltator.bird", rate.getDataString());
		tap(SCORE);
		tap(RATE);	// the score screen has no RATE button
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backStepsUpOneLevel() {
		// Back on the splash goes to the title, back on get-ready returns there, and back in play
		// ends the game. On the score screen back stays put, and back on the title finishes the
		// activity.
		activity.onBackPressed();
		assertEquals(State.TITLE_SCREEN, view.gameState);
		tap(PLAY);
		activity.onBackPressed();
		assertEquals(State.TITLE_SCREEN, view.gameState);
		tap(PLAY);
		tap(new int[] {100, 100});
		activity.onBackPressed();
		assertEquals(State.SCORE_SCREEN, view.gameState);
		assertTrue(view.gameOverTitle);
		activity.onBackPressed();
		assertEquals(State.SCORE_SCREEN, view.gameState);
		assertFalse(activity.isFinishing());
		view.changeGameState(State.TITLE_SCREEN, true);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bannerMovesWithTheScreens() {
		toTitle();
		// The banner is at the top on the title, hidden in play and at the bottom on the score
		// screen once the main looper has run the change.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ad.getLayoutParams();
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertNotEquals(0, params.getRule(RelativeLayout.ALIGN_PARENT_TOP));
		tap(PLAY);
		assertEquals(View.INVISIBLE, ad.getVisibility());
		view.changeGameState(State.SCORE_SCREEN, true);
		idle();
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(0, params.getRule(RelativeLayout.ALIGN_PARENT_TOP));
		assertNotEquals(0, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
	}

	@Test
	public void aNewSurfaceRestartsTheLoopAndKeepsTheGame() throws Exception {
		toPlay();
		GameLoop first = (GameLoop) get(view, "gameLoop");
		GameWorld world = view.gw;
		// Destroying the surface ends the loop's thread, and a new surface starts a fresh loop
		// while the world and game state stay as they were.
		view.surfaceDestroyed(view.getHolder());
		assertEquals(Thread.State.TERMINATED, first.getState());
		view.surfaceCreated(view.getHolder());
		GameLoop second = (GameLoop) get(view, "gameLoop");
		assertNotSame(first, second);
		assertTrue(second.isAlive());
		assertSame(world, view.gw);
		assertEquals(State.GAMEPLAY, view.gameState);
		assertTrue(second.currentFPS() >= 1);
	}
}
