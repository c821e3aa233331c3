// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): an EventBus event that CallService posts.
package com.oldroid.rtc.call.event;

/** The callee's answer to this outgoing call arrived; the call is connecting. */
public class CallConnectingEvent {
    public final String callId;

    public CallConnectingEvent(String callId) {
        this.callId = callId;
    }
}
