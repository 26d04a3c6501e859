package com.elvator.common.gesture;

/**
 * Tells swipes from taps by the distance and time of a touch.
 */
public class GestureUtil {
    /** A swipe covers at least this many dp. */
    static final int SWIPE_MIN_DP = 50;
    /** A touch that lasts longer than this is the finger exploring, not a swipe. */
    static final int SWIPE_MAX_MS = 500;

    /**
     * What the listener is told about the gesture: which action it made.
     */
    public static class GestureInfo {
        public final int action;

        GestureInfo(int action) {
            this.action = action;
        }
    }

    /**
     * Returns 1 for a swipe up, 2 down, 3 left, 4 right, or 0 when the move is no swipe.
     */
    static int swipeAction(float dx, float dy, long duration, float density) {
        if (duration > SWIPE_MAX_MS || Math.max(Math.abs(dx), Math.abs(dy)) < SWIPE_MIN_DP * density) {
            return 0;
        }
        if (Math.abs(dy) >= Math.abs(dx)) {
            return dy < 0 ? 1 : 2;
        }
        return dx < 0 ? 3 : 4;
    }
}
