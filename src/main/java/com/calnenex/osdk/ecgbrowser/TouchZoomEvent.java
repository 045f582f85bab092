/*
 * Zoom-in and zoom-out callbacks for the X axis, the Y axis, or both.
 */
package com.calnenex.osdk.ecgbrowser;

public interface TouchZoomEvent {

	void zoomInX();
	void zoomOutX();
	
	void zoomInY();
	void zoomOutY();
	
	void zoomInXY();
	void zoomOutXY();
}
