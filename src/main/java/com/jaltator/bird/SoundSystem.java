/*
 * Loads every file in the "sounds" asset folder into a SoundPool when constructed. Each is keyed
 * by its lowercase name minus the extension. Effects are played by name, at most once per tick
 * value for each sound. One looping music stream is tracked separately. Nothing plays until at
 * least one load has completed.
 */
package com.jaltator.bird;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SoundSystem {
	Context context;
	
	private SoundPool soundPool;
	
	private boolean activated = false;
	private int music = 0;
	private Map<String, SoundObj> sound = new HashMap<String, SoundObj>();
	
	public SoundSystem(Context c){
		this.context = c;
	    //Setting up a soundpool
	    soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	    // activated becomes true on the first load callback, whatever its status. Until then, both
	    // play methods return 0.
	    soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
	       @Override
	       public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
	          activated = true;
	       }
	    });

	    AssetManager assets = context.getAssets();
	    try {
	      String[] all_files = assets.list("sounds");
	      for (int i = 0; i < all_files.length; i++){
	          // The regex strips the last extension and the key is lowercased, so "Menu_Blop.ogg"
	          // becomes "menu_blop".
	          sound.put(all_files[i].replaceFirst("[.][^.]+$", "").toLowerCase(), new SoundObj(getSound(all_files[i])));
	      }
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	}
	
	public int playSound(String s, long tick){
		int playSound = 0;
		SoundObj so;
		// A sound already played at this tick or a later one is skipped. Two calls at tick 1000
		// play it once.
		if ((so = sound.get(s.toLowerCase())) != null && so.lastplay < tick){
			so.lastplay = tick;
			playSound = playSound(so.snd_id);
		};
		return playSound;
	}
	
	public int getSound(String sndfile){
		int sndID = 0;
		try {
			AssetFileDescriptor soundAsset;
			
			soundAsset = context.getResources().getAssets().openFd("sounds/" + sndfile);
		   	// load returns the sample id; if openFd throws, 0 is kept instead.
		   	sndID = soundPool.load(soundAsset, 1);
		   	soundAsset.close();
		} catch (IOException e) {
			Log.i("soundsystem.error", "error loading sound " + sndfile);
		}
		return sndID;
	}
	
	public int playSound(int snd){
		int result = 0;
		
		if (activated){
			// Returns SoundPool's stream id, or 0 when not yet activated.
			result = soundPool.play(snd, 1f, 1f,/* default priority */ 1, /* no loop */ 0,/* normal playback rate */1f);
		}
		return result;
	}
	
	public int playMusic(int snd){
		int result = 0;
		// Any previous music stream is stopped first, so only one is ever tracked in music.
		stopMusic();
		if (activated){
			result = (music = soundPool.play(snd, 1f, 1f,/* default priority */ 1, /* loop forever */ -1,/* normal playback rate */1f));
		}
		return result;
	}
	
	public void stopMusic(){
		// A music value of 0 means no music stream is playing.
		if (music != 0) soundPool.stop(music) ;
		music = 0;
	}
	
	public boolean isMusic(){
		return (music != 0);
	}
	
	public void release(){
		soundPool.release();
	}
	
	public boolean isActivated(){
		return activated;
	}
}
