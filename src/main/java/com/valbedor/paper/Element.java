/*
 * Base for drawable report items: a type code from Content, a colour defaulting to black, and an
 * anchor point in millimetres as BitmapMaker draws it.
 */
package com.valbedor.paper;

import android.graphics.Color;
import android.graphics.PointF;

public abstract class Element {
		
	int type;
	int color = Color.BLACK;
	PointF point = new PointF();
	
	public void setType(int type){
		this.type = type;
	}
	
	public void setPoint(float x, float y){
		point.set(x, y);
	}
	
	/**
	 * Returns the live point, so changing it moves the element.
	 */
	public PointF getPoint(){
		
		return point;
	}
	
	public int getType(){
		return type;
	}
	
	public int getColor(){
		return color;
	}
	
	public void setColor(int color){
		this.color = color;
	}
}
