/*
 * Stores a server notice as a Realm row keyed by its notification id. fromMessage copies the
 * fields of a notification push, and after that setState is the only way the code changes a row.
 */
package com.valneza.data.model.realm;

import com.valneza.api.rpc.registration.nano.RegistrationProto.NotificationMessage;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A notice received from the server and listed in the app. State 2 means read.
 */
public class Notification extends RealmObject {

    /**
     * Holds the push's notificationId, so two pushes carrying the same id map onto the same
     * primary key.
     */
    @PrimaryKey
    private String id;
    private int type;
    private int state;
    private long senderId;
    private String senderName;
    private String message;
    private byte[] payload;

    public Notification() {
    }

    /**
     * An unread notice from a notification push.
     */
    public static Notification fromMessage(NotificationMessage message) {
        // state is not set here, so it stays 0 and a new notice counts as unread until it is set
        // to 2.
        Notification notification = new Notification();
        notification.id = message.notificationId;
        notification.type = message.notificationType;
        notification.senderId = message.userId;
        notification.senderName = message.displayName;
        notification.message = message.content;
        // The push's meta bytes are kept undecoded in the same array; getType tells a reader how
        // to treat them.
        notification.payload = message.meta;
        return notification;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getMessage() {
        return message;
    }

    public byte[] getPayload() {
        return payload;
    }
}
