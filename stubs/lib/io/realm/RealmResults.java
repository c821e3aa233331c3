// In-memory stand-in for Realm's RealmResults (Realm is native and can't run on a JVM): the rows a
// query found, re-read from the store when asObservable() reports a change.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.functions.Func0;

public class RealmResults<E extends RealmObject> extends AbstractList<E>
        implements OrderedRealmCollection<E> {

    private final Realm realm;
    private final Func0<List<E>> query;
    private List<E> rows;

    RealmResults(Realm realm, Func0<List<E>> query) {
        this.realm = realm;
        this.query = query;
        // The rows are read once here and again only when asObservable() emits. Realm's results
        // instead follow later commits by themselves.
        this.rows = query.call();
    }

    @Override
    public E get(int location) {
        realm.checkOpen();
        return rows.get(location);
    }

    @Override
    public int size() {
        realm.checkOpen();
        return rows.size();
    }

    public boolean isLoaded() {
        return true;
    }

    public boolean deleteAllFromRealm() {
        realm.checkOpen();
        RealmStore.checkInTransaction();
        if (rows.isEmpty()) {
            return false;
        }
        for (E row : rows) {
            if (!row.deleted) {
                RealmStore.remove(row);
            }
        }
        rows = new ArrayList<>();
        return true;
    }

    /** The first row for each distinct value of the field, in this order. */
    public RealmResults<E> distinct(String fieldName) {
        realm.checkOpen();
        if (rows.isEmpty()) {
            return new RealmResults<>(realm, ArrayList::new);
        }
        final Field[] path = RealmStore.path(rows.get(0).getClass(), fieldName);
        return new RealmResults<>(realm, () -> {
            Set<Object> seen = new HashSet<>();
            List<E> distinct = new ArrayList<>();
            for (E row : query.call()) {
                if (seen.add(RealmStore.value(row, path))) {
                    distinct.add(row);
                }
            }
            return distinct;
        });
    }

    public Observable<RealmResults<E>> asObservable() {
        return RealmStore.observe(realm, () -> {
            rows = query.call();
            return this;
        });
    }
}
