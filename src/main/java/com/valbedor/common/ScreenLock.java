/*
 * Holds the lock state for a screen area and the geometry of its unlock target. changeRect centres
 * the lock bitmap in the given bounds and sizes a touch rectangle around it, and drawScreenLock
 * paints them while locked. ontouch clears the lock when a touch lands inside that rectangle. One
 * shared instance comes from getShareScreenLock.
 */
package com.valbedor.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class ScreenLock {
	static  ScreenLock instance;
	
	
	public static ScreenLock getShareScreenLock(){
		if(instance==null){
			instance = new ScreenLock();
		}
		return instance;
	}
	
	
	ScreenLock(){
		
	}
	boolean locked = false;
	long lastActiveTime=0;
	Bitmap lockBitmap;
	Rect lockRect = new Rect();
	Rect bounds = new Rect();
	int bitmapX =0 ;
	int bitmapY = 0;
	public boolean isLocked() {
		return locked;
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public void drawScreenLock(Canvas canvas) {
	     if(locked==false){
	    	 return ;
	     }
		if(lockBitmap != null){
			canvas.drawBitmap(lockBitmap, bitmapX,bitmapY, null);
		}
			Paint paint = new Paint();
			// The outline is fully transparent, so lockRect is a touch area with no visible
			// border.
			paint.setColor(Color.TRANSPARENT);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(lockRect, paint);		 
	}
	public void changeRect(Rect rect) {
		bounds = rect;
		int w = bounds.width();
		int h =  bounds.height();
        int bitmap_w = 80;
        int bitmap_h = 80;
        if(lockBitmap != null){
        	bitmap_w = lockBitmap.getWidth();
        	bitmap_h = lockBitmap.getHeight();
        }
    	
    	// With bounds of 800 x 480 and the 80 x 80 default, the bitmap goes to 360, 200 and
    	// lockRect to 320, 190, 480, 320: twice the bitmap's size, centred, with its top moved 30
    	// pixels down.
    	int paddingTB=(h - bitmap_h*2)/2;
    	int paddingLR=(w - bitmap_w*2)/2;    	
    	int paddingBitmap_tb=(h - bitmap_h)/2;
    	int paddingBitmap_lr=(w - bitmap_w)/2;   	

    	bitmapX=bounds.left+paddingBitmap_lr;
    	bitmapY=bounds.top+paddingBitmap_tb;
    	
    	lockRect.set(bounds.left+paddingLR, 
    			     bounds.top+paddingTB+30, 
    			     bounds.left+paddingLR+bitmap_w*2,
    			     bounds.top+paddingTB+bitmap_h*2);
		
	}


	public void ontouch(int x, int y) {
		if(checkSetLockOpen()){
			if(locked){
				 if(this.lockRect.contains(x, y)){
					 locked = false;
					 active();
				 }
			}else{
				checkLock();
			}
		}else{
			locked = false;
		}		
	}
	
	public void keyPressed(){

		if(checkSetLockOpen()){
			if(locked==false){
				 checkLock();
			}
		}else{
			locked = false;
		}		
	}
	
	private void checkLock(){		
		long curTime=System.currentTimeMillis();
		
		// Locks after 3000 ms without activity; otherwise refreshes the activity time.
		if((curTime-lastActiveTime)>=3000){
			locked=true;
		}else{
			active();
		}
	}
	
	private void active(){
		lastActiveTime=System.currentTimeMillis();
	}
	
	
	private boolean checkSetLockOpen(){	
		return locked;
	}





}
