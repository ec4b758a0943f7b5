/*
 * Draws one frame from a sprite sheet. Rows are animations, selected by ca, and columns are
 * frames, selected by cf; cn gives the frame count of each row. Frame timing comes either from a
 * fixed FPS (ticksPS milliseconds) or from a per-animation, per-frame ticks table. Mirrored frames
 * sit to the right of the widest row, mirror_frame pixels along. setAnim picks the row, and each
 * draw call may advance the frame.
 */
package com.jaltator.bird;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Sprite {
	public Bitmap bmp;
	public boolean canmirror = false;
	public Paint paint = null;
	public int cf, na, _ca, ca;
	private int lasta = -1;
	public int[] cn;
	public Rect size;
	public long FPS, startTime;
	private long ticksPS = -1;
	private long[][] ticks = null;
	public boolean loop;
	private int mirror_frame;
	
	public Sprite(Bitmap bmp, Rect size, int[] cn, long FPS, boolean canmirror){
		this.bmp = bmp;
		this.cf = 0;
		this.cn = cn;
		this.ca = 0;
		this._ca = 0;
		this.na = cn.length;
		this.mirror_frame = 0;
		// mirror_frame is the largest frame count times the frame width. With cn = {4,6} and 32 px
		// frames it is 192.
		for (int i = 0; i < na; i++) if (cn[i] > mirror_frame) mirror_frame = cn[i];
		this.mirror_frame *= (size.right - size.left);
		this.size = size;
		this.ticks = null;
		this.FPS = FPS;
		// Integer milliseconds per frame: FPS 12 gives 83. FPS must be nonzero.
		this.ticksPS = (1000/FPS);
		this.startTime = System.currentTimeMillis();
		this.canmirror = canmirror;
		this.loop = true;
	}

	public Sprite(Bitmap bmp, Rect size, int[] cn, long[][] ticks, boolean canmirror){
		this.bmp = bmp;
		this.cf = 0;
		this.cn = cn;
		this.ca = 0;
		this._ca = 0;
		this.na = cn.length;
		this.mirror_frame = 0;
		for (int i = 0; i < na; i++) if (cn[i] > mirror_frame) mirror_frame = cn[i];
		this.mirror_frame *= (size.right - size.left);
		this.size = size;
		this.ticks = ticks;
		this.FPS = -1;
		this.ticksPS = -1;
		this.startTime = System.currentTimeMillis();
		this.canmirror = canmirror;
		this.loop = true;
	}
	
	/**
	 * With cn null, draw keeps cf at 0, so only the first frame of animation ca is drawn.
	 */
	public Sprite(Bitmap bmp, Rect size){
		this.bmp = bmp;
		this.cf = 0;
		this.cn = null;
		this.ca = 0;
		this._ca = 0;
		this.na = 1;
		this.mirror_frame = 0;
		this.size = size;
	}
	
	public Sprite(Rect size, int[] cn, long FPS, boolean canmirror){
		this.bmp = null;
		this.cf = 0;
		this.cn = cn;
		this.ca = 0;
		this._ca = 0;
		this.na = cn.length;
		this.mirror_frame = 0;
		for (int i = 0; i < na; i++) if (cn[i] > mirror_frame) mirror_frame = cn[i];
		this.mirror_frame *= (size.right - size.left);
		this.size = size;
		this.ticks = null;
		this.FPS = FPS;
		this.ticksPS = (1000/FPS);
		this.startTime = System.currentTimeMillis();
		this.canmirror = canmirror;
		this.loop = true;
	}
	

	public Sprite(Rect size, int[] cn, long[][] ticks, boolean canmirror){
		this.bmp = null;
		this.cf = 0;
		this.cn = cn;
		this.ca = 0;
		this._ca = 0;
		this.na = cn.length;
		this.mirror_frame = 0;
		for (int i = 0; i < na; i++) if (cn[i] > mirror_frame) mirror_frame = cn[i];
		this.mirror_frame *= (size.right - size.left);
		this.size = size;
		this.ticks = ticks;
		this.FPS = -1;
		this.ticksPS = -1;
		this.startTime = System.currentTimeMillis();
		this.canmirror = canmirror;
		this.loop = true;
	}

	/**
	 * The copy shares bmp, size, cn and ticks with the original but has its own timer, starting
	 * now. ca, _ca and cf are copied. Because lasta starts at -1 in the copy, its first draw
	 * resets cf to 0.
	 */
	public Sprite copy(){
		Sprite new_s;
		if (cn != null){
			if (ticks != null)
				new_s = new Sprite(bmp, size, cn, ticks, canmirror);
			else
				new_s = new Sprite(bmp, size, cn, FPS, canmirror);
		} else
			new_s = new Sprite(bmp, size);
		new_s.ca = ca;
		new_s._ca = _ca;
		new_s.cf = cf;
		return new_s;
	}
	
	public void draw(Canvas c, int x_off, int y_off, Rect dst, boolean mirror, boolean updateframe, long curTime)
	{
		if (bmp != null)
		{
			if (ca != lasta){
				// Switching animations restarts at frame 0.
				cf = 0;
			}
			// In table mode, the delay for the current frame comes from ticks[ca][cf].
			long tPS = ticks == null ? ticksPS : ticks[ca][cf];
			if (cn != null){
				// Animations with one frame or none stay on frame 0.
				if(cn[ca] <= 1) 
				{
					cf = 0;
				} else if (updateframe && tPS - (curTime - startTime) <= 10 && ( loop || cf < (cn[ca]-1)))
				{
					// The frame advances once elapsed time is within 10 ms of tPS. With tPS 100,
					// startTime 1000 and curTime 1090, 100 - 90 = 10, so it advances. It wraps
					// modulo cn[ca], 3 to 0 for four frames. Without loop it stops at the last
					// frame.
					cf = ++cf%cn[ca];
					
                    // Timing restarts from this draw, not from when the frame was due.
                    startTime = curTime;
				}
			} else cf = 0;
			Rect draw_rect;
			if (mirror && canmirror){
				// Frames are spaced by width + 2*x_off and rows by height + y_off. With size
				// (0,0,32,32), x_off and y_off 2, and cf = ca = 1, the source is (34,32,70,66).
				// Mirrored frames add mirror_frame to both x edges.
				draw_rect =
				new Rect(
					size.left - x_off + cf*(size.right - size.left + 2*x_off) + mirror_frame,
					size.top - y_off + ca*(size.bottom - size.top + 1*y_off),
					size.right + x_off + cf*(size.right - size.left + 2*x_off) + mirror_frame,
					size.bottom + ca*(size.bottom - size.top + 1*y_off)
				);
				c.drawBitmap(bmp, draw_rect, dst, this.paint);
			} else {
				draw_rect =
						new Rect(
							size.left - x_off + cf*(size.right - size.left + 2*x_off),
							size.top - y_off + ca*(size.bottom - size.top + 1*y_off),
							size.right + x_off + cf*(size.right - size.left + 2*x_off),
							size.bottom + ca*(size.bottom - size.top + 1*y_off)
						);
				c.drawBitmap(bmp, draw_rect, dst, this.paint);
			}
			lasta = ca;
		}
	}
	
	public void setAnim(int new_anim, boolean l)
	{
		loop = l;
		// new_anim equal to na leaves the animation unchanged, and anything above na selects 0.
		// The loop flag is always updated.
		if (new_anim != na)
		{
			if (new_anim > na)
			{
				ca = 0;
				_ca = 0;
			} else
			{
				ca = new_anim;
				_ca = new_anim;
			}
		}
	}
	
	public long getStartTime(){
		return startTime;
	}
	
	/**
	 * Lets callers shift the timer that the frame-advance check measures from.
	 */
	public void setStartTime(long t){
		this.startTime = t;
	}
}
