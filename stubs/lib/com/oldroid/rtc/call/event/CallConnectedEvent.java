// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): an EventBus event that CallService posts.
package com.oldroid.rtc.call.event;

/** The media of the current call are connected. */
public class CallConnectedEvent {
}
