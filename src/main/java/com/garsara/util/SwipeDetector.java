package com.garsara.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that records the direction of a swipe once the finger has
 * moved further than the configured minimum distance.
 */
public class SwipeDetector  implements View.OnTouchListener{

	public enum Action {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None // when no action was detected
    }

    /**
     * The threshold is in MotionEvent coordinate units. A swipe needs strictly more than this
     * distance.
     */
    private int MIN_DISTANCE = 100;
    private float downX, upX;
    private float downY, upY;
    private Action mSwipeDetected = Action.None;

    public SwipeDetector(int MIN_SWIPE_DISTANCE) {
		MIN_DISTANCE = MIN_SWIPE_DISTANCE;
	}
    
    public boolean swipeDetected() {
        return mSwipeDetected != Action.None;
    }

    public Action getAction() {
        return mSwipeDetected;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // DOWN clears the last result and returns false, so other handlers still receive
                // the gesture.
                mSwipeDetected = Action.None;
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                upX = event.getX();
                upY = event.getY();

                // A negative delta means the finger moved right or down from where it went down.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // horizontal swipe detection
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    // left or right
                    if (deltaX < 0) { mSwipeDetected = Action.LR; return true; }
                    if (deltaX > 0) { mSwipeDetected = Action.RL; return true; }
                }
                else if (Math.abs(deltaY) > MIN_DISTANCE) {
                    // top or down
                    if (deltaY < 0) { mSwipeDetected = Action.TB; return false; }
                    if (deltaY > 0) { mSwipeDetected = Action.BT; return false; }
                }

                // Moves still under the threshold are consumed.
                return true;
            }
        }
        // UP and other actions are not consumed. The detected action stays readable until the next
        // DOWN.
        return false;
    }
}
