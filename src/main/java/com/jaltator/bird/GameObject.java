/*
 * Holds the state of one world entity: position, velocity, type, size offsets and flags, plus an
 * optional Sprite. draw hands the sprite the x_off and y_off padding and a destination rectangle
 * chosen by the caller. update is an empty hook, so a plain GameObject does nothing per step.
 */
package com.jaltator.bird;

import android.graphics.Canvas;
import android.graphics.Rect;

public class GameObject {
	enum GameObjType{
		SCENERY, PLAYER, ACTOR, WARPSPAWN, PROJECTILE, PLATFORM, THING
	}
	
	public Sprite s;
	
	public fPoint velocity;
	/**
	 * Stored as given by the constructor, so the caller's fPoint and this object share one
	 * instance.
	 */
	public fPoint position;
	public String label = "";
	/**
	 * -1 means not yet drawn or updated.
	 */
	public long lastdraw = -1, lastupdate = -1;
	public GameObjType type = GameObjType.SCENERY;
	
	public boolean forcesImmune = true;
	
	public int anim = 0;
	public boolean animloop = true;
	public boolean draw_mirror = false;
	public int x_off, y_off, w, _h;
	public int h, y_extra_off = 0;
	public int friction;
	
	public boolean	is_top = false, 
					is_bot = false;
	
	public boolean score_counted = false;
	
	public int color_offset = 0;
	
	public GameWorld gw;
	
	public GameObject(GameWorld gw, String label, GameObjType type, boolean forcesImmune, fPoint position, Sprite s, int x_off, int y_off, int w, int h){
		this.gw = gw;
		this.label = label;
		this.s = s;
		velocity = new fPoint(0,0);
		this.position = position;
		this.forcesImmune = forcesImmune;
		this.x_off = x_off;
		this.y_off = y_off;
		this.w = w;
		this.h = h;
		// _h keeps the height given at construction, next to the public h.
		this._h = h;
		this.friction = 0;
		this.type = type;
		// Starts the sprite on animation 0, looping, since anim and animloop hold their initial
		// values here.
		if (this.s != null) this.s.setAnim(anim, animloop);
	}
	
	public void update(float dt){
		
	}
	
	public void draw(Canvas c, Rect dst, boolean mirror, boolean updateframe, long curTime){
		// With no sprite the object draws nothing.
		if (s != null) s.draw(c, x_off, y_off, dst, mirror, updateframe, curTime);
	}
}
