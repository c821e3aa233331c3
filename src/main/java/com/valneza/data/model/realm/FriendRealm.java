package com.valneza.data.model.realm;

import com.valneza.remote.api.user.model.UserProto.Friend;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A friend of the current user, as sent at sign-in.
 */
public class FriendRealm extends RealmObject {

    @PrimaryKey
    private long id;

    public FriendRealm() {
    }

    public FriendRealm(Friend friend) {
        this.id = friend.id;
    }
}
