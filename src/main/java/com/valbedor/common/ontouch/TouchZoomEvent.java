/*
 * Callbacks for zoom requests, in or out, along X, Y or both axes.
 */
package com.valbedor.common.ontouch;

public interface TouchZoomEvent {
	
	public void zoomInX();
	public void zoomInY();
	public void zoomInXY();
	public void zoomOutX();
	public void zoomOutY();
	public void zoomOutXY();
	
	
}
