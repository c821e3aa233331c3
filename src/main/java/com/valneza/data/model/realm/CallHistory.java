package com.valneza.data.model.realm;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * One chat row, keyed by the server's chat id, with its peer, last line and unread count.
 * Status: 1 active, -1 dismissed and waiting for cleanup, -2 cleaned.
 */
public class CallHistory extends RealmObject {

    @PrimaryKey
    private long id;
    private User peer;
    private String name;
    private String photo;
    private int color;
    private String lastMessage;
    private Date updated;
    private int unread;
    private int flag;
    private int status;
    private boolean starred;

    public CallHistory() {
    }

    /**
     * An active chat with the peer's name, photo and color copied from the user, if any.
     */
    public CallHistory(long chatId, User user, long created, String lastMessage) {
        this.id = chatId;
        this.peer = user;
        if (user != null) {
            this.name = user.getName();
            this.photo = user.getPhotoPath();
            this.color = user.getColor();
        }
        this.updated = new Date(created);
        this.lastMessage = lastMessage;
        this.status = 1;
    }

    private static CallHistory find(Realm realm, long chatId) {
        return realm.where(CallHistory.class).equalTo("id", chatId).findFirst();
    }

    /**
     * The active chat with this id, created for the user on first contact. A user not stored yet
     * is stored with its id alone.
     */
    public static CallHistory getOrCreate(Realm realm, long chatId, long userId, long timestamp,
                                          String lastMessage) {
        CallHistory chat = find(realm, chatId);
        if (chat == null) {
            User user = realm.where(User.class).equalTo("id", userId).findFirst();
            if (user == null) {
                user = realm.copyToRealmOrUpdate(new User(userId));
            }
            chat = realm.copyToRealm(new CallHistory(chatId, user, timestamp, lastMessage));
        }
        chat.setStatus(1);
        return chat;
    }

    /**
     * The active chat for an incoming message, with its date and last line updated. The extra
     * bytes, when they hold the sender's CallInfo, refresh the stored sender first; other extra
     * bytes (a gift's cash earned) leave it as it is.
     */
    public static CallHistory create(Realm realm, long chatId, long senderId, byte[] extra,
                                     String text) {
        if (extra != null && extra.length > 0) {
            try {
                CallInfo sender = CallInfo.parseFrom(extra);
                if (sender.id == senderId) {
                    realm.copyToRealmOrUpdate(new User(sender));
                }
            } catch (InvalidProtocolBufferNanoException notAProfile) {
                // the extra is the message's own data
            }
        }
        long now = System.currentTimeMillis();
        CallHistory chat = getOrCreate(realm, chatId, senderId, now, text);
        chat.setUpdated(new Date(now));
        chat.setLastMessage(text);
        return chat;
    }

    /**
     * Makes sure the chat row exists and is active.
     */
    public static void ensureChat(Realm realm, long chatId) {
        CallHistory chat = find(realm, chatId);
        if (chat == null) {
            chat = realm.copyToRealm(new CallHistory(chatId, null, System.currentTimeMillis(), null));
        }
        chat.setStatus(1);
    }

    /**
     * A message was added to the chat: the chat is active again.
     */
    public static void updateLastMessage(Realm realm, long senderId, long chatId, long messageId) {
        activate(find(realm, chatId));
    }

    /**
     * A message was added to the chat: the chat is active again.
     */
    public static void refreshLastMessage(Realm realm, long senderId, long chatId, String content) {
        activate(find(realm, chatId));
    }

    /**
     * A message was added to the chat: the chat is active again and dated by the message.
     */
    public static void onMessageAdded(Realm realm, long chatId, String uuid, Date created) {
        CallHistory chat = find(realm, chatId);
        activate(chat);
        if (chat != null && created != null) {
            chat.setUpdated(created);
        }
    }

    private static void activate(CallHistory chat) {
        if (chat != null) {
            chat.setStatus(1);
        }
    }

    public long getId() {
        return id;
    }

    public User getUser() {
        return peer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public int getUnreadCount() {
        return unread;
    }

    public void setUnreadCount(int unread) {
        this.unread = unread;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isStarred() {
        return starred;
    }

    public String getPhoto() {
        return photo;
    }

    public int getColor() {
        return color;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public Date getUpdated() {
        return updated;
    }

    public int getStatus() {
        return status;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }
}
