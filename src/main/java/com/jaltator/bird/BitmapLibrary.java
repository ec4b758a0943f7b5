/*
 * Caches decoded bitmaps from the app's "images/" asset folder, keyed by file name. The first
 * loadBitmap call for a name decodes the asset and stores it in a BitmapObject, and later calls
 * return that same Bitmap. A failed load leaves nothing in the map, so the next call tries again.
 * Assets are found through the GameView's resources.
 */
package com.jaltator.bird;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class BitmapLibrary {
	Map<String, BitmapObject> bitmaps;//string is file
	private GameView view;
	
	public BitmapLibrary(GameView view){
		this.view = view;
		bitmaps = new HashMap<String, BitmapObject>();
	}
	
	/**
	 * Drops only the map entry; the Bitmap itself is not recycled here.
	 */
	public void removeBitmap(String file){
		if (bitmaps.get(file) != null) bitmaps.remove(file);
	}
	
	public Bitmap loadBitmap(String file){
		Bitmap bmp = null;
		BitmapObject bo = bitmaps.get(file);
		// Cache hit: the stored name is checked against the key as well.
		if (bo != null && bo.file.equals(file)) return bo.bmp;
		try {
			if ((bmp = getBitmapFromAsset(file)) != null){
				bitmaps.put(file, new BitmapObject(bmp, file));
				return bmp;
			}
		} catch (IOException e) {
			// An unreadable asset is logged and falls through to return null.
			Log.i("gameview.loadbitmap.error", e.getMessage());
		}
		return null;
	}

	private Bitmap getBitmapFromAsset(String strName) throws IOException {
	    AssetManager assetManager = view.getResources().getAssets();
	    // Names are relative to "images/", so "bird.png" opens "images/bird.png".
	    InputStream istr = assetManager.open("images/"+strName);
	    Bitmap bitmap = BitmapFactory.decodeStream(istr);
	    istr.close();
	    return bitmap;
	}
}
