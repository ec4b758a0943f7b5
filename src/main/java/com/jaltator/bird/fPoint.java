/*
 * A mutable 2D float point. It is built, overwritten or added to in place, with an optional scale
 * applied to the incoming values. For example, add(p, 0.5f) with p = (4,2) moves the point by
 * (2,1).
 */
package com.jaltator.bird;

public class fPoint {
	public float x, y;
	
	public fPoint(){
		x = 0;
		y = 0;
	}
	
	public fPoint(float x, float y){
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Copies the coordinates, so later changes to p do not affect this point.
	 */
	public fPoint(fPoint p){
		this.x = p.x;
		this.y = p.y;
	}
	
	public fPoint(float x, float y, float scale){
		this.x = x * scale;
		this.y = y * scale;
	}
	
	public fPoint(fPoint p, float scale){
		this.x = p.x * scale;
		this.y = p.y * scale;
	}
	
	public void set(float x, float y){
		this.x = x;
		this.y = y;
	}
	
	public void set(fPoint p){
		this.x = p.x;
		this.y = p.y;
	}
	
	public void set(float x, float y, float scale){
		this.x = x * scale;
		this.y = y * scale;
	}
	
	public void set(fPoint p, float scale){
		this.x = p.x * scale;
		this.y = p.y * scale;
	}
	
	public void add(float x, float y){
		this.x += x;
		this.y += y;
	}
	
	public void add(fPoint p){
		this.x += p.x;
		this.y += p.y;
	}
	
	public void add(float x, float y, float scale){
		this.x += (x * scale);
		this.y += (y * scale);
	}
	
	/**
	 * Scales only the added vector, not the current coordinates.
	 */
	public void add(fPoint p, float scale){
		this.x += (p.x * scale);
		this.y += (p.y * scale);
	}
}
