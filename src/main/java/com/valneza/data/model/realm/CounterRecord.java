package com.valneza.data.model.realm;

import com.valneza.backend.proto.ranking.messages.RankingData.PhotoEntry;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A per-item counter from the server, keyed by item (item 1 is the message credits).
 */
public class CounterRecord extends RealmObject {

    @PrimaryKey
    private int item;
    private int count;
    private Date timestamp;

    public CounterRecord() {
    }

    public CounterRecord(int item, int count, Date timestamp) {
        this.item = item;
        this.count = count;
        this.timestamp = timestamp;
    }

    /**
     * A timestamp of 0 or below means none.
     */
    public CounterRecord(PhotoEntry entry) {
        this(entry.item, entry.count, entry.timestamp > 0 ? new Date(entry.timestamp) : null);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
