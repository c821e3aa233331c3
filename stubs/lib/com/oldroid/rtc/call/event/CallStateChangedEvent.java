// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): an EventBus event that CallService posts.
package com.oldroid.rtc.call.event;

/** The caller's points changed during the call; enoughPoints is false when they run short. */
public class CallStateChangedEvent {
    public final int pointsLeft;
    public final boolean enoughPoints;

    public CallStateChangedEvent(int pointsLeft, boolean enoughPoints) {
        this.pointsLeft = pointsLeft;
        this.enoughPoints = enoughPoints;
    }
}
