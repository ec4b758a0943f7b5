/*
 * Gives each test a freshly set-up MainActivity, with the game view and banner taken from the
 * first child of the content view and the surface handed over only after the main looper has
 * drained. The surface is taken away again after each test. Tests drive the game by drawing frames
 * straight into a 640 x 360 bitmap, sending touches and moving timestamps back so that timed steps
 * fire at once. Reflection helpers reach the private fields of the view, the world and the sound
 * system.
 */
package com.jaltator.bird;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.ads.AdView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts MainActivity as the app does, on a 640 x 360 landscape screen (tiles 20 x 22), gives the
 * game view its surface, and draws frames into a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	// Button centres on this screen
	static final int[] TOGGLE = {615, 27}, PLAY = {215, 258}, SCORE = {425, 258}, RATE = {425, 214},
			MENU = {65, 148}, SHARE = {65, 214};

	ActivityController<MainActivity> controller;
	MainActivity activity;
	GameView view;
	AdView ad;
	/**
	 * The bitmap is the size of the screen in the qualifiers, so the button centres and pixel
	 * checks land where the view draws.
	 */
	Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		view = (GameView) layout.getChildAt(0);
		ad = (AdView) layout.getChildAt(1);
		// Runs what setup posted to the main thread before the view gets its surface.
		idle();
		view.surfaceCreated(view.getHolder());
	}

	@After
	public void stop() {
		view.surfaceDestroyed(view.getHolder());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void frame() {
		// Calls onDraw directly instead of through the game loop, then runs what the draw posted
		// to the main thread.
		view.onDraw(new Canvas(frame));
		idle();
	}

	int pixel(int x, int y) {
		return frame.getPixel(x, y);
	}

	void tap(int[] at) {
		// Down and up go in as separate events with a frame after each, so the view handles the
		// press and the release in different draws.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		frame();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
		frame();
	}

	void toTitle() {
		// 3100 ms is the sum of the 600, 2000 and 500 ms steps that startShowsSplashThenTitle
		// takes one at a time through the splash.
		view.lastTick -= 3100;
		frame();	// the beep
		frame();	// the title
	}

	void toPlay() {
		toTitle();
		tap(PLAY);
		tap(new int[] {300, 200});
	}

	/** Runs the world's physics as if ms milliseconds had passed since its last update. */
	void step(long ms) {
		set(view.gw, "lastTick", System.currentTimeMillis() - ms);
		// Objects keep their own lastupdate, so each is moved back by the same ms as the world.
		for (GameObject o : objects()) o.lastupdate -= ms;
		view.gw.update();
	}

	long lastplay(String sound) {
		Object system = get(view, "soundSystem");
		// The sound map is keyed in lower case, so mixed-case names are lowered before lookup.
		return ((Map<String, SoundObj>) get(system, "sound")).get(sound.toLowerCase()).lastplay;
	}

	List<GameObject> objects() {
		return (List<GameObject>) get(view.gw, "gameobjs");
	}

	static Object get(Object o, String name) {
		try {
			return field(o, name).get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object o, String name) throws NoSuchFieldException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
