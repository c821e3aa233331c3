// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): an EventBus event that CallService posts.
package com.oldroid.rtc.call.event;

/** The incoming call with this id was answered here. */
public class CallAnsweredEvent {
    public final String callId;

    public CallAnsweredEvent(String callId) {
        this.callId = callId;
    }
}
