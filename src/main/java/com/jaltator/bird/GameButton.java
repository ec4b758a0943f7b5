/*
 * An on-screen button drawn from a region of a shared bitmap. sx, sy, sw and sh pick the source
 * region, and w and h set the drawn size. Touch detection uses a box larger than the drawn one.
 */
package com.jaltator.bird;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class GameButton {
	public int w, h;
	public Bitmap bmp = null;
	public fPoint position;
	/**
	 * MainActivity sets sx on the toggle button to 0 or 15, which moves the source region and
	 * changes the image shown.
	 */
	public int sx, sy, sw, sh;
	public	boolean isPressed = false;
	public int value = 0;
	
	public GameButton(Bitmap bmp, float x, float y, int w, int h, int sx, int sy, int sw, int sh){
		this.bmp = bmp;
		this.position = new fPoint(x, y);
		this.w = w;
		this.h = h;
		this.sx = sx;
		this.sy = sy;
		this.sw = sw;
		this.sh = sh;
	}
	
	public void draw(Canvas c){
		Rect src = new Rect(sx, sy, sx + sw, sy + sh);
		Rect dst = new Rect((int)position.x, (int)position.y, (int)position.x + w, (int)position.y + h);
		if (isPressed){
			// While pressed, the button is drawn h/8 lower; for h = 40 that is 5 px.
			dst.top += h/8;
			dst.bottom += h/8;
		}
		c.drawBitmap(bmp, src, dst, null);
	}
	
	public boolean isTouched(float x, float y){
		// The hit box reaches h/2 past each side and h/4 past the top and bottom. With position
		// (10,20), w = 100 and h = 40, x must be in [-10,130] and y in [10,70].
		return (x >= position.x - h/2 && x <= position.x + w + h/2 && y >= position.y - h/4 && y <= position.y + h + h/4);
	}
}
