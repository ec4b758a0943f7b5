/*
 * Pairs a decoded bitmap with the asset name it was loaded from.
 */
package com.jaltator.bird;

import android.graphics.Bitmap;

public class BitmapObject {
	public Bitmap bmp;
	public String file;
	
	public BitmapObject(Bitmap bmp, String file){
		this.bmp = bmp;
		this.file = file;
	}
}
