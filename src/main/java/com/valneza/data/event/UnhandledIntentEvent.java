package com.valneza.data.event;

/**
 * Posted on the EventBus when CallService gets an intent it can't act on in its current state,
 * e.g. an outgoing call while another call is going on. action is the intent's action.
 */
public class UnhandledIntentEvent {
    public final String action;

    public UnhandledIntentEvent(String action) {
        this.action = action;
    }
}
