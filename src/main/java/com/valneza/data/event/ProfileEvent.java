package com.valneza.data.event;

/**
 * Posted on the EventBus after a profile field of the signed-in user was changed on the server.
 * type is the field code sent with the update: 0 display name, 1 status message, 2 rate, 3 color,
 * 4 birth date, 8 profile picture.
 */
public class ProfileEvent {
    public final int type;

    public ProfileEvent(int type) {
        this.type = type;
    }
}
