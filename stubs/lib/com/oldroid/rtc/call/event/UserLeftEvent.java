// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): an EventBus event that CallService posts.
package com.oldroid.rtc.call.event;

/** The other side left the current call. */
public class UserLeftEvent {
}
