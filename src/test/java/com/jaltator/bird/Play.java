package com.jaltator.bird;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: runs the app in Robolectric as its host, on a 640 x 360 landscape display,
 * and plays the commands of the file given as -Dplay=FILE, one a line: wait MS, tap X Y, back,
 * pause, resume, shot NAME.png. After each command it prints a line of what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land", shadows = Play.Surface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	/** The host's part: a surface whose canvas draws into a bitmap the size of the view. */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		@RealObject SurfaceView view;
		Bitmap frame;
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				if (frame == null) frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				return new Canvas(frame);
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	@Test
	public void play() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		GameView view = (GameView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		Surface surface = (Surface) shadowOf(view);
		run(0);
		view.surfaceCreated(surface.holder);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("play")))) {
			String[] cmd = line.trim().split("\\s+");
			switch (cmd[0]) {
			case "wait": run(Long.parseLong(cmd[1])); break;
			case "tap":
				float x = Float.parseFloat(cmd[1]), y = Float.parseFloat(cmd[2]);
				view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
				run(100);
				view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0));
				run(100);
				break;
			case "back": activity.onBackPressed(); run(0); break;
			case "pause": controller.pause(); run(0); break;
			case "resume": controller.resume(); run(0); break;
			case "shot":
				try (FileOutputStream out = new FileOutputStream(cmd[1])) {
					synchronized (surface.holder) {
						surface.frame.compress(Bitmap.CompressFormat.PNG, 100, out);
					}
				}
				break;
			default: continue;
			}
			Intent started = shadowOf(activity).getNextStartedActivity();
			String intent = "";
			if (started != null) {
				Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
				intent = started.getAction() + " " + started.getDataString() + (shared == null ? "" :
						" [" + shared.getStringExtra(Intent.EXTRA_SUBJECT) + "] " + shared.getStringExtra(Intent.EXTRA_TEXT));
			}
			System.out.println(line.trim() + " | " + view.gameState + " | streaks " + (view.gw == null ? 0 : view.gw.num_streaks)
					+ " | toast " + ShadowToast.getTextOfLatestToast() + " | started " + intent + " | finishing " + activity.isFinishing());
		}
		view.surfaceDestroyed(surface.holder);
		controller.pause().stop().destroy();
	}

	/** Lets the game loop draw for ms milliseconds, running what it posts to the main thread. */
	private static void run(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}
}
