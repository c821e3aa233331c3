package com.valneza.data.model.realm;

import android.content.res.Resources;

import com.valneza.R;
import com.valneza.api.grpc.message.proto.MessageProto.IncomingMessage;
import com.valneza.proto.api.call.model.CallProto.CallCallbacks;
import com.valneza.util.MessageTextFormatter;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

/**
 * One chat line: text (type 1), photo (4), paid call (5), collect call (6), gift (7) or a system
 * line. For calls the content is the outcome: "" unresolved, "0" connected, a positive duration
 * in seconds, or a negative code (-1 missed, -2 cancelled). Status: 0 pending, 1 done, 2 received,
 * -1 failed.
 */
public class Message extends RealmObject {

    @PrimaryKey
    private String uuid;
    private long id;
    private long chatId;
    /** The sender's user id. */
    private long userId;
    private int type;
    private int status;
    private String content;
    private byte[] payload;
    /** The downloaded photo's file path, as bytes. */
    private byte[] localPath;
    private boolean sent;
    private Date createdAt;
    private Date updated;
    private Date read;

    public Message() {
    }

    public static Message createMessage(long chatId, long created, long senderId, int status,
                                        int type, String content, byte[] payload) {
        return createMessage(0, chatId, created, senderId, status, type, content, payload);
    }

    public static Message createMessage(long id, long chatId, long created, long senderId,
                                        int status, int type, String content, byte[] payload) {
        Message message = new Message();
        message.uuid = UUID.randomUUID().toString();
        message.id = id;
        message.chatId = chatId;
        message.userId = senderId;
        message.status = status;
        message.type = type;
        message.content = content;
        message.payload = payload;
        message.createdAt = new Date(created);
        message.updated = message.createdAt;
        return message;
    }

    /**
     * The record of an incoming call: its uuid is the call id, a positive status update makes it
     * a collect call, and the outcome is still unresolved.
     */
    public static Message fromCall(CallCallbacks call) {
        Message message = createMessage(call.chatId, call.timestamp, call.userId, 2,
                call.statusUpdate > 0 ? 6 : 5, "", null);
        message.uuid = call.id;
        return message;
    }

    public static Message fromIncoming(IncomingMessage incoming) {
        Message message = createMessage(incoming.messageId, incoming.chatId, incoming.created,
                incoming.senderId, 2, incoming.type, incoming.content, incoming.extra);
        if (incoming.uid != null && !incoming.uid.isEmpty()) {
            message.uuid = incoming.uid;
        }
        return message;
    }

    /**
     * The label put in front of a call line; empty for a paid call.
     */
    public static String getCallPrefix(Resources resources, boolean collect) {
        return collect ? "(" + resources.getString(R.string.collect_call) + ") " : "";
    }

    /**
     * Minutes and seconds, e.g. 125 gives "02:05".
     */
    public static String formatDuration(long seconds) {
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getId() {
        return id;
    }

    public long getChatId() {
        return chatId;
    }

    public long getSenderId() {
        return userId;
    }

    public boolean isSentBy(long userId) {
        return this.userId == userId;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFormattedText(Resources resources, boolean brief) {
        return MessageTextFormatter.format(resources, type, content, brief);
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getLocalPath() {
        return localPath;
    }

    public void setLocalPath(byte[] localPath) {
        this.localPath = localPath;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean hasTimestamp() {
        return createdAt != null;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setRead(Date read) {
        this.read = read;
    }
}
