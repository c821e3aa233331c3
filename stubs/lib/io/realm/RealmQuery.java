// In-memory stand-in for Realm's RealmQuery (Realm is native and can't run on a JVM): conditions on
// field paths such as "peer.id", grouped with beginGroup/or/endGroup, run over the in-memory store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Builds the same chains of conditions as Realm's query, but every find runs at once on the
 * calling thread. It scans copies of the table lists row by row, with no index.
 */
public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean test(Object row);
    }

    /** Alternatives joined by or(), each a list of conditions that must all hold. */
    private static final class Group implements Condition {
        private final List<List<Condition>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<Condition>());
        }

        void add(Condition condition) {
            alternatives.get(alternatives.size() - 1).add(condition);
        }

        @Override
        public boolean test(Object row) {
            for (List<Condition> conditions : alternatives) {
                boolean all = true;
                for (Condition condition : conditions) {
                    if (!condition.test(row)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final ArrayDeque<Group> groups = new ArrayDeque<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.push(new Group());
    }

    private RealmQuery<E> add(String fieldName, final ValueTest test) {
        final Field[] path = RealmStore.path(clazz, fieldName);
        groups.peek().add(row -> test.test(RealmStore.value(row, path)));
        return this;
    }

    private interface ValueTest {
        boolean test(Object value);
    }

    private static boolean matches(Object fieldValue, Object value) {
        if (value == null || fieldValue == null) {
            return value == fieldValue;
        }
        if (fieldValue instanceof Number && value instanceof Number) {
            if (fieldValue instanceof Double || fieldValue instanceof Float
                    || value instanceof Double || value instanceof Float) {
                return ((Number) fieldValue).doubleValue() == ((Number) value).doubleValue();
            }
            return ((Number) fieldValue).longValue() == ((Number) value).longValue();
        }
        return value.equals(fieldValue);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> matches(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> matches(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> matches(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(fieldName, v -> !matches(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return add(fieldName, v -> !matches(v, value));
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return add(fieldName, v -> v instanceof Number && ((Number) v).longValue() > value);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, v -> v == null);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("endGroup() without a matching beginGroup()");
        }
        Group group = groups.pop();
        groups.peek().add(group);
        return this;
    }

    /** Runs the query now; rows come in insertion order unless a sort field is given. */
    private List<E> run(String sortField, Sort sortOrder) {
        realm.checkOpen();
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("Missing endGroup()");
        }
        Group root = groups.peekLast();
        List<E> rows = new ArrayList<>();
        for (E row : RealmStore.rows(clazz)) {
            if (root.test(row)) {
                rows.add(row);
            }
        }
        if (sortField != null) {
            final Field[] path = RealmStore.path(clazz, sortField);
            Comparator<E> ascending = (a, b) -> compare(RealmStore.value(a, path), RealmStore.value(b, path));
            Collections.sort(rows, sortOrder == Sort.DESCENDING ? Collections.reverseOrder(ascending) : ascending);
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date || a instanceof String || a instanceof Boolean) {
            return ((Comparable) a).compareTo(b);
        }
        throw new IllegalArgumentException("Cannot sort on " + a.getClass().getSimpleName());
    }

    public E findFirst() {
        List<E> rows = run(null, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Returns at once: the handle is loaded, and its asObservable() emits the current first row. */
    public E findFirstAsync() {
        realm.checkOpen();
        E handle = RealmStore.newInstance(clazz);
        // The handle is a blank instance whose own fields keep their defaults and are never filled
        // in, and only its asObservable() reaches the row that was found. In Realm, the
        // asynchronous object becomes the row itself once it has loaded.
        handle.asyncQuery = this;
        return handle;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, () -> run(null, null));
    }

    public RealmResults<E> findAllAsync() {
        // Runs the query at once on this thread, unlike Realm, whose asynchronous results start
        // unloaded and are filled in on a background thread.
        return findAll();
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        RealmStore.path(clazz, fieldName);
        return new RealmResults<>(realm, () -> run(fieldName, sortOrder));
    }

    public Number sum(String fieldName) {
        Field[] path = RealmStore.path(clazz, fieldName);
        long longSum = 0;
        double doubleSum = 0;
        boolean floating = false;
        // A field value that is not a number adds nothing, so summing a non-numeric field gives 0
        // here, while Realm throws for such a field.
        for (E row : run(null, null)) {
            Object value = RealmStore.value(row, path);
            if (value instanceof Double || value instanceof Float) {
                floating = true;
                doubleSum += ((Number) value).doubleValue();
            } else if (value instanceof Number) {
                longSum += ((Number) value).longValue();
            }
        }
        if (floating) {
            return doubleSum + longSum;
        }
        return longSum;
    }

    /** Used by a findFirstAsync() handle to re-read its row. */
    E findFirstNow() {
        return realm.closed ? null : findFirst();
    }
}
