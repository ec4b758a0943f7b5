/*
 * Pairs a SoundPool sample id with the tick it last played; -1 means it has never played.
 */
package com.jaltator.bird;

public class SoundObj {
	public int snd_id = -1;
	public long lastplay = -1;
	public SoundObj(int snd){
		this.snd_id = snd;
	}
}
