package com.torrorio.sgbuses;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * MapView that broadcasts a motion-started intent on the first touch and a motion-stopped intent
 * one second after the finger lifts.
 */
public class ExtendedMapView extends MapView {
	Context context;
	volatile boolean isMoving;
	public ExtendedMapView(Context context, String apiKey) {
		super(context, apiKey);
		this.context = context;
	}

	public ExtendedMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public boolean dispatchMotionEvent(MotionEvent event) {
		Log.d("dispatchMotionEvent", ""+ event.toString());
		return true;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_UP clears isMoving now, and the delayed task then broadcasts only if no new touch
		// set it again within the second, so a quick re-touch suppresses the stop broadcast.
		// A cancelled gesture ends the motion like a lift.
		if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
			isMoving = false;
			TimerTask endTask = new TimerTask () {
				@Override
				public void run () {
					Log.d("onTouchEvent", "delayed response");
					broadcastTouchEnd();
				}
			};
			// Each lift creates a new Timer whose thread runs broadcastTouchEnd off the UI thread.
			Timer endTimer = new Timer ();
			final int msDelay = 1000;
			endTimer.schedule (endTask, msDelay);
		} else {
			// Called before isMoving is set, so only the first non-up event of a gesture
			// broadcasts a start.
			broadcastTouchStarted();
			isMoving = true;
		}
		return super.onTouchEvent(event);
	}
	
	private void broadcastTouchStarted() {
		if(!isMoving) {
			Intent mapMotionStartedIntent = new Intent("com.torrorio.sgbuses.mapMotionStarted");
			context.sendBroadcast(mapMotionStartedIntent);	
		}
	}
	private void broadcastTouchEnd() {
		if(!isMoving) {
			Intent mapMotionStoppedIntent = new Intent("com.torrorio.sgbuses.mapMotionStopped");
			context.sendBroadcast(mapMotionStoppedIntent);		
		}	

	}
}
