/*
 * Pins down the rules that the jobs depend on: streak and rank counting, how pipes and the ground
 * bounce the bird, when score records are saved and how fast they count up, button touch boxes,
 * small-word sizes, sound lookup and timing, sprite animation indexes, and spark lifetimes. Most
 * tests call the world or object methods directly with hand-placed positions and times and check
 * the exact numbers that result.
 */
package com.jaltator.bird;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.jaltator.bird.GameView.State;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTest {

	@Test
	public void scoreMakesAStreakEveryTenPointsAndARankEveryFiveStreaks() {
		toPlay();
		GameWorld gw = view.gw;
		// Nine points leave no streak and the tenth makes the first; at 50 points five streaks
		// lift the rank index to 2, with max_streak matching it.
		for (int i = 0; i < 9; i++) gw.increaseScore();
		assertEquals(0, gw.num_streaks);
		gw.increaseScore();
		assertEquals(1, gw.num_streaks);
		assertEquals(1, gw.cur_streak);
		for (int i = 0; i < 40; i++) gw.increaseScore();
		assertEquals(5, gw.num_streaks);
		assertEquals(2, gw.cur_streak);
		assertEquals(2, gw.max_streak);
		// Starting at the last rank, fifty more points still leave the rank named GODLY.
		gw.cur_streak = gw.streak_name.length - 1;
		for (int i = 0; i < 50; i++) gw.increaseScore();
		assertEquals("GODLY", gw.streak_name[gw.cur_streak]);
	}

	@Test
	public void pipesBounceOffTheirEndsAndPushBackFromTheSide() {
		toPlay();
		GameWorld gw = view.gw;
		GameObject bird = gw.player, top = objects().get(1), bot = objects().get(2);
		float fire = gw.firewall.velocity.x;
		// The pair is 9 px behind the bird's x, so it overlaps from above or below rather than
		// from the front.
		top.position.x = bot.position.x = bird.position.x - 9;
		top.position.y = bird.position.y + 5 - top.h;	// the bird's head under the top pipe
		bot.position.y = 9000;
		bird.velocity.y = -100;
		gw.checkObjectCollisions(bird);
		// Hitting the top pipe's end puts the bird 1 px below it and turns the upward speed of
		// -100 into 75, three quarters of it pointing down.
		assertEquals(top.position.y + top.h + 1, bird.position.y, 0);
		assertEquals(75, bird.velocity.y, 0.01);

		top.position.y = -9000;
		bot.position.y = bird.position.y + bird.h - 3;	// the bird's feet on the bottom pipe
		bird.velocity.y = 100;
		gw.checkObjectCollisions(bird);
		// Landing on the bottom pipe puts the bird 1 px above it, moving up at half the flap
		// speed, and leaves the fire's speed unchanged.
		assertEquals(bot.position.y - bird.h - 1, bird.position.y, 0);
		assertEquals(-gw.FLAP_VELOCITY_Y / 2, bird.velocity.y, 0);
		assertEquals(fire, gw.firewall.velocity.x, 0);

		gw.streak = 3;
		// With the pipe's right edge 2 px past the bird's left edge the hit is from behind: the
		// bird is pushed to 1 px right of the pipe, the fire speeds up, the bump sound plays and
		// the streak is kept.
		bot.position.x = bird.position.x - bot.w + 2;	// from behind
		bot.position.y = bird.position.y - 50;
		gw.checkObjectCollisions(bird);
		assertTrue(gw.streak > 0);
		assertEquals(bot.position.x + bot.w + 1, bird.position.x, 0);
		assertTrue(gw.firewall.velocity.x > fire);
		assertTrue(lastplay("Enemy_Bump_SMB") > 0);
		assertEquals(-1, lastplay("Player_NoPower"));
	}

	@Test
	public void theGroundThrowsTheBirdUp() {
		toPlay();
		GameWorld gw = view.gw;
		GameObject bird = gw.player;
		bird.position.y = gw.getGround() - bird.h;
		bird.velocity.y = 0;	// a slow fall in play leaves at flap speed
		step(10);
		assertEquals(-gw.FLAP_VELOCITY_Y, bird.velocity.y, 0);
		assertTrue(lastplay("Enemy_Bump_SMB") > 0);
		bird.position.y = gw.getGround() - bird.h;
		bird.velocity.y = 400;	// a fast one keeps three quarters
		step(10);
		// The expected speed adds one step of gravity, FORCE_GRAVITY times dtstep, before the
		// bounce is applied, with 0.5 of leeway.
		assertEquals(-0.75f * (400 + gw.FORCE_GRAVITY * GameWorld.dtstep), bird.velocity.y, 0.5);

		view.changeGameState(State.TITLE_SCREEN, true);
		bird = gw.player;
		bird.position.y = gw.getGround() - bird.h;
		bird.velocity.y = 100;	// out of play the bounce is whole
		step(10);
		assertEquals(-(100 + gw.FORCE_GRAVITY * GameWorld.dtstep), bird.velocity.y, 0.5);
	}

	@Test
	public void scoreScreenSavesOnlyANewRecordAndStepsTheCount() {
		toTitle();
		view.gw.num_streaks = 0;
		// With no streaks the score screen saves no record and sets scoreTicks to -1, and SHARE
		// then starts nothing.
		view.changeGameState(State.SCORE_SCREEN, true);
		assertNull(activity.getSharedPreferences("BOUNCY_BIRD_TAG", 0).getString("topscore", null));
		assertEquals(-1L, get(view, "scoreTicks"));
		tap(SHARE);	// no streak: nothing to share
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The count-up step depends on the count: 4 streaks give 100 ms and 20 give 50 ms, and a
		// later 7 does not replace the saved 20.
		view.gw.num_streaks = 4;
		view.changeGameState(State.SCORE_SCREEN, true);
		assertEquals(100L, get(view, "scoreTicks"));
		view.gw.num_streaks = 20;
		view.changeGameState(State.SCORE_SCREEN, true);
		assertEquals(50L, get(view, "scoreTicks"));
		view.gw.num_streaks = 7;
		view.changeGameState(State.SCORE_SCREEN, true);
		assertEquals("20", activity.getSharedPreferences("BOUNCY_BIRD_TAG", 0).getString("topscore", null));
	}

	@Test
	public void buttonsAreTouchedInAWiderBox() {
		// With x 10, y 20, width 100 and height 40, touches count 20 px out to each side and 10 px
		// above and below, so x runs from -10 to 130 and y from 10 to 70.
		GameButton b = new GameButton(null, 10, 20, 100, 40, 0, 0, 40, 14);
		assertTrue(b.isTouched(-10, 10));
		assertTrue(b.isTouched(130, 70));
		assertFalse(b.isTouched(-11, 40));
		assertFalse(b.isTouched(131, 40));
		assertFalse(b.isTouched(50, 9));
		assertFalse(b.isTouched(50, 71));
	}

	@Test
	public void smallWordsGiveIThreeAndTEightPixels() {
		// The letter widths add up to 18 px for TIA, at a height of 10.
		Bitmap word = view.getSmallWord("TIA");
		assertEquals(18, word.getWidth());
		assertEquals(10, word.getHeight());
	}

	@Test
	public void soundsLoadFromEveryFileAndPlayOncePerTick() throws Exception {
		// Each file under the sounds assets is keyed by its name without the extension, in lower
		// case.
		SoundSystem sounds = new SoundSystem(activity);
		Map<String, SoundObj> names = (Map<String, SoundObj>) get(sounds, "sound");
		for (String file : activity.getAssets().list("sounds")) {
			assertTrue(file, names.containsKey(file.replaceFirst("[.][^.]+$", "").toLowerCase()));
		}
		assertTrue(names.containsKey("bird_flap"));
		// Names are matched without case, and a time not later than lastplay is skipped: 5, 5 and
		// 4 leave 5, and 6 moves it on. An unknown name returns 0.
		sounds.playSound("Crowd", 5);
		sounds.playSound("crowd", 5);
		assertEquals(5, names.get("crowd").lastplay);
		sounds.playSound("Crowd", 4);
		assertEquals(5, names.get("crowd").lastplay);
		sounds.playSound("Crowd", 6);
		assertEquals(6, names.get("crowd").lastplay);
		assertEquals(0, sounds.playSound("no_such_sound", 7));
	}

	@Test
	public void spriteAnimationIndexRules() {
		// setAnim keeps the current index for a value equal to the count of 3, and resets both ca
		// and _ca to 0 for one past it.
		Sprite s = new Sprite(null, new Rect(0, 0, 31, 31), new int[] {2, 3, 1}, 10, false);
		s.setAnim(1, false);
		assertEquals(1, s.ca);
		assertFalse(s.loop);
		s.setAnim(3, true);	// equal to the count: unchanged
		assertEquals(1, s.ca);
		s.setAnim(4, true);	// past it: back to the first
		assertEquals(0, s.ca);
		assertEquals(0, s._ca);
	}

	@Test
	public void sparksEndAfterTheirFramesOrTheirFade() {
		// With 20 ms frames and 3 frames, an update at exactly 20 ms does not advance, each 21 ms
		// step moves one frame on, and the step past the last frame returns false.
		GameSpark frames = new GameSpark(null, 0, 0, 10, 10, 0, 0, 7, 10, 3, 20, 1, 5);
		long t = frames.lastTick;
		assertTrue(frames.update(t + 20));	// not yet
		assertEquals(0, frames.cframe);
		assertTrue(frames.update(t + 21));
		assertTrue(frames.update(t + 42));
		assertEquals(2, frames.cframe);
		assertFalse(frames.update(t + 63));

		GameSpark fade = new GameSpark(null, 0, 0, 10, 10, 0, 0, 7, 10, 0, 20, 2, 5);
		boolean[] alive = new boolean[5];
		// With no frames the spark fades over five updates 21 ms apart, and the fifth returns
		// false with alpha 0 and enlarge at 10.
		for (int i = 0; i < 5; i++) alive[i] = fade.update(fade.lastTick + 21);
		assertTrue(Arrays.equals(new boolean[] {true, true, true, true, false}, alive));
		assertEquals(0, fade.p.getAlpha());
		assertEquals(10, fade.enlarge);
	}
}
