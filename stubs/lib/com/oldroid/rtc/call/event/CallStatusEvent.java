// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): an EventBus event that CallService posts.
package com.oldroid.rtc.call.event;

/** The callee's cash changed during the call. */
public class CallStatusEvent {
    public final int cash;

    public CallStatusEvent(int cash) {
        this.cash = cash;
    }
}
