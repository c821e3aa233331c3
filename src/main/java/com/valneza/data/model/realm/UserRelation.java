package com.valneza.data.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A user whose messages raise no notification on this device (the profile's switch row).
 */
public class UserRelation extends RealmObject {

    @PrimaryKey
    private long id;

    public UserRelation() {
    }

    public UserRelation(long id) {
        this.id = id;
    }
}
