/*
 * A short visual effect that either steps through nframes frames or, when nframes is 0, grows by
 * step and fades out. update is driven by a tick timestamp and returns false once the effect has
 * finished, telling the caller to drop it.
 */
package com.jaltator.bird;

import android.graphics.Bitmap;
import android.graphics.Paint;

public class GameSpark {
	public int cframe;
	public long lastTick;
	public Paint p;
	public Bitmap s = null;
	public fPoint position;
	public int w, h, enlarge;
	/**
	 * Minimum milliseconds between steps; update acts only once curTick is past lastTick + tps.
	 */
	public long tps;
	public int nframes, fadesteps;
	public int step;
	public int sx, sy, sw, sh;
	
	public GameSpark(Bitmap bmp, float x, float y, int w, int h, int sx, int sy, int sw, int sh, int nframes, int tps, int step, int fadesteps){
		p = new Paint();
		lastTick = System.currentTimeMillis();
		s = bmp;
		this.position = new fPoint(x, y);
		this.w = w;
		this.h = h;
		this.tps = tps;
		this.enlarge = 0;
		this.cframe = 0;
		this.nframes = nframes;
		this.step = step;
		this.fadesteps = fadesteps;
		this.sx = sx;
		this.sy = sy;
		this.sw = sw;
		this.sh = sh;
	}
	
	public boolean update(long curTick){
		if (curTick > lastTick + tps){
			lastTick = curTick;
			if (nframes > 0){
				cframe++;
				if (cframe >= nframes){
					cframe = 0;
					// After the last frame, cframe wraps to 0 and false is returned; with nframes
					// = 3 that happens on the third step.
					return false;	//animation finished, clean it up
				} else return true;
			} else {
				enlarge += step;
				// Each step lowers alpha by 255/fadesteps, starting from the Paint's full alpha of
				// 255. With fadesteps = 5 it goes 204, 153, 102, 51, 0, and false comes on the
				// fifth step. fadesteps must be nonzero on this path because 255 is divided by it.
				int a = p.getAlpha() - (255/fadesteps);
				if (a < 0) a = 0;
				p.setAlpha(a);
				if (a == 0){
					return false;	//clean it up
				} else
					return true;
			}
		}
		// Between steps the effect stays alive.
		return true;
	}
}
