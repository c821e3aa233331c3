// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): an EventBus event that CallService posts.
package com.oldroid.rtc.call.event;

/** The current call ended because the caller ran out of points. */
public class NotEnoughPointsEvent {
}
