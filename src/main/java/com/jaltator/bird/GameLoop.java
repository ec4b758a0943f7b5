package com.jaltator.bird;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draws the game view about 60 times a second while running. Without a surface the holder gives
 * no canvas, and that frame is skipped but still paced.
 */
public class GameLoop extends Thread {
	static final long FPS = 60;
	private GameView view;
	private volatile boolean running = false;
	private volatile double fps = FPS;
	
	public GameLoop(GameView view){
		this.view = view;
	}
	
	public void setRunning(boolean run){
		running = run;
	}
	
	/**
	 * The rate measured over the last turn of the loop, never under 1.
	 */
	public double currentFPS(){
		return fps;
	}
	
	@Override
	public void run(){
		long ticksPS = 1000 / FPS;
		long startTime = System.currentTimeMillis(), sleepTime;
		while (running){
			SurfaceHolder holder = view.getHolder();
			Canvas c = holder.lockCanvas();
			if (c != null){
				try {
					synchronized (holder){
						view.onDraw(c);
					}
				} finally {
					holder.unlockCanvasAndPost(c);
				}
			}
			sleepTime = ticksPS - (System.currentTimeMillis() - startTime);
			try {
				sleep(sleepTime > 0 ? sleepTime : 1);
			} catch (InterruptedException e) {
			}
			long now = System.currentTimeMillis();
			fps = Math.max(1, 1000.0 / Math.max(1, now - startTime));
			startTime = now;
		}
	}
}
