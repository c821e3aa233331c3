// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): an EventBus event that CallService posts.
package com.oldroid.rtc.call.event;

/** The call with this id ended before it was answered (or arrived while busy). */
public class CallEndedEvent {
    public final String callId;

    public CallEndedEvent(String callId) {
        this.callId = callId;
    }
}
