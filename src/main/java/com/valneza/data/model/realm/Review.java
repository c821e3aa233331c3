package com.valneza.data.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A call review waiting to be written, keyed "cr-" + call id. It is retired by setting the time
 * it was deleted.
 */
public class Review extends RealmObject {

    @PrimaryKey
    private String id;
    private Date deleted;

    public Review() {
    }

    public void setDeletedAt(Date deleted) {
        this.deleted = deleted;
    }
}
