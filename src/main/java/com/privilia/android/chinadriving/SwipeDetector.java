package com.privilia.android.chinadriving;

import android.view.MotionEvent;

/**
 * Only a right-to-left swipe counts. x must drop by more than 120 px, for example from 500 to 350,
 * and the speed in either direction must exceed 200.
 */
public class SwipeDetector {
    private int minDistance = 120;
    private int minVelocity = 200;

    private boolean matchesSwipe(float e1X, float e2X, float velocity) {
        return exceedsMinDistance(e1X, e2X)
                && exceedsMinVelocity(velocity);
    }

    private boolean exceedsMinDistance(float startX, float endX) {
        // Signed difference, so a left-to-right movement is negative and never passes.
        return (startX - endX) > minDistance;
    }

    private boolean exceedsMinVelocity(float velocity) {
        return Math.abs(velocity) > minVelocity;
    }

    /**
     * @param e1       The first motion event.
     * @param e2       The second motion event.
     * @param velocity The velocity of the movement.
     * @return has the minimum distance and exceeds the minimum velocity.
     */
    public boolean isSwipe(MotionEvent e1, MotionEvent e2, float velocity) {
        return matchesSwipe(e1.getX(), e2.getX(), velocity);
    }
}
