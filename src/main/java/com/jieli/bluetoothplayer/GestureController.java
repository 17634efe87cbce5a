/*
 * Turns touches on one view of an Activity into swipe and tap callbacks. The constructor registers
 * this object as the view's touch listener, and every event goes to a GestureDetector backed by
 * FlingGestureHandler. A fling is classified by its dominant axis and must exceed 30 pixels of
 * travel and 30 pixels per second; the matching GestureListener methods are then called. Confirmed
 * single taps are forwarded too, and while gestures are disabled no listener call is made.
 */
package com.jieli.bluetoothplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Controller of customized gestures
 */
public class GestureController implements View.OnTouchListener{
	
	public interface GestureListener{
		void onSingleTap(MotionEvent event);
		void onSwipeRight();
		void onSwipeLeft();
		void onSwipeUp();
		void onSwipeDown();
		void onSwipeRightInTopHalf();
		void onSwipeLeftInTopHalf();
	}

	private final GestureDetector gestureDetector;
	private GestureListener listener;
	private Activity	activity;
	private int 		screenWidth;
	private int			screenHeight;
	private Context 	context;
	private boolean   	gestureEnabled = true;
	
	/**
	 * ctx must be an Activity, since it is cast to one. The screen height read here decides the
	 * top-half callbacks and is never refreshed.
	 */
	public GestureController(Context ctx, int viewId) {
		context = ctx;
		activity = (Activity) ctx;
		Display display = activity.getWindowManager().getDefaultDisplay();
        screenHeight = display.getHeight();
        screenWidth = display.getWidth();
		gestureDetector = new GestureDetector(ctx, new FlingGestureHandler());
		View v = activity.findViewById(viewId);
		v.setOnTouchListener(this);
	}
	
	private boolean isGestureEnabled(){
		return gestureEnabled;
	}
	
	/**
	 * Sets the listener for gesture events
	 */
	public void setListener(GestureListener listener){
		this.listener = listener;
	}
	
	public void setGestureEnabled(boolean enabled){
		gestureEnabled = enabled;
	}
	
	private final class FlingGestureHandler extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
        	// A disabled controller still reports the fling as handled.
        	if (!isGestureEnabled()){
        		return true; // no more event to the rest of widgets
        	}
            try {
            	final float downY = e1.getY();
            	final float downX = e1.getX();
                final float distanceY = e2.getY() - downY;
                final float distanceX = e2.getX() - downX;
    			final int  downPixelY = (int) downY;
                
                // Example: a fling from (100, 800) to (300, 820) on a 1920-pixel-high screen is
                // horizontal because 200 > 20. With enough speed it calls onSwipeRight and, since
                // 800 <= 960, also onSwipeRightInTopHalf. Equal travel on both axes takes the
                // vertical branch.
                if (isGestureEnabled() && listener != null){
                	 // Check vertical or horizontal
                	if (Math.abs(distanceX) > Math.abs(distanceY)) {
	        		    // Horizontal swipe detected
	        		    // Check left or right
	                	if (Math.abs(distanceX) > 30.0F &&
	                			Math.abs(velocityX) > 30.0F) { // Check thresholds
	        				if (distanceX > 0.0) {
	        					//It is a right swipe
	        					listener.onSwipeRight();
	        					if (downPixelY  <= screenHeight / 2){
	        						listener.onSwipeRightInTopHalf();
	        					}
	        				} else {//It is a left swipe
	        					listener.onSwipeLeft();
	        					if (downPixelY  <= screenHeight / 2){
	        						listener.onSwipeLeftInTopHalf();
	        					}
	        				}
	        			}
        			} else {
	        			if (Math.abs(distanceY) > 30.0F &&
	        					Math.abs(velocityY) > 30.0F) {
	        				// Vertical swipe detected
	        				if (distanceY > 0.0) {
	        					// It is a down swipe
	        					listener.onSwipeDown();
	        				} else {
	        					// It is an up swipe
	        					listener.onSwipeUp();
	        				}
	        			}	        			
        			}
                }
                // The fling is reported as unhandled even after a callback ran.
                return false;
            } catch (Exception e) {
                // Exceptions, including any thrown by a listener callback, are printed and the
                // fling reported as unhandled.
                e.printStackTrace();
                }
            return false;
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event){
        	// Fires only once the detector has ruled out a double tap; the tap is consumed even
        	// when disabled.
        	if (isGestureEnabled() && listener != null){
        		listener.onSingleTap(event);
        	}
        	return true; // have consumed this single tap event
        }
    }
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
}
