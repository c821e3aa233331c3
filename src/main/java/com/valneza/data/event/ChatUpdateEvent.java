package com.valneza.data.event;

/**
 * Posted on the EventBus after a message was stored for a chat, so an open chat screen and the
 * chat list can refresh. type is the message type (1 text, 4 photo, 5/6 call, 7 gift, 9 unlock).
 */
public class ChatUpdateEvent {
    public final long chatId;
    public final int type;

    public ChatUpdateEvent(long chatId, int type) {
        this.chatId = chatId;
        this.type = type;
    }
}
