/*
 * A user blocked on this device, stored as a Realm row keyed by user id. The constructor sets the
 * name, picture URL and color once. There are only getters, so changing a stored entry means
 * writing a new row.
 */
package com.valneza.data.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A user blocked on this device: their messages and calls are dropped.
 */
public class BlockedUser extends RealmObject {

    @PrimaryKey
    private long id;
    private String displayName;
    private String profileImageUrl;
    private int color;

    /**
     * Realm builds managed rows through this no-argument constructor.
     */
    public BlockedUser() {
    }

    public BlockedUser(long id, String displayName, String profileImageUrl, int color) {
        this.id = id;
        this.displayName = displayName;
        this.profileImageUrl = profileImageUrl;
        this.color = color;
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public int getColor() {
        return color;
    }
}
