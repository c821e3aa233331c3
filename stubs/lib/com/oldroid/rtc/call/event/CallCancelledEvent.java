// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): an EventBus event that CallService posts.
package com.oldroid.rtc.call.event;

/** The current call was cancelled by the server with this status code (see CallErrorMapper). */
public class CallCancelledEvent {
    public final int status;

    public CallCancelledEvent(int status) {
        this.status = status;
    }
}
