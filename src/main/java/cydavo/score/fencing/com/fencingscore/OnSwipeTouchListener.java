/*
 * Sorts a fling into one of four swipe callbacks for subclasses to implement. The caller must pass
 * touch events to the detector from getGestureDetector, because the listener receives none on its
 * own. A fling is judged only along its longer axis. It must travel at least 100 pixels, at 100
 * pixels per second or more, along that axis.
 */
package cydavo.score.fencing.com.fencingscore;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a fling into a swipe in its main direction, horizontal or vertical, once it is long and
 * fast enough.
 */
public abstract class OnSwipeTouchListener {

    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true reports the down event as handled.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The detector can pass a null start event, and then no swipe is reported.
                if (e1 == null)
                    return false;

                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // Equal travel counts as vertical, so dx 150 with dy 150 is judged on Y.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Example: dx 150 at 80 pixels per second fails the speed test, so no callback
                    // runs.
                    if (Math.abs(diffX) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY)
                        return false;
                    if (diffX > 0)
                        onSwipeRight();
                    else
                        onSwipeLeft();
                } else {
                    if (Math.abs(diffY) < SWIPE_DISTANCE || Math.abs(velocityY) < SWIPE_VELOCITY)
                        return false;
                    // Screen Y grows downward, so a positive diffY is a swipe toward the bottom.
                    if (diffY > 0)
                        onSwipeBottom();
                    else
                        onSwipeTop();
                }
                return true;
            }
        });
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public abstract void onSwipeTop();

    public abstract void onSwipeBottom();

    public abstract void onSwipeRight();

    public abstract void onSwipeLeft();
}
