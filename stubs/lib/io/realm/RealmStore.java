// In-memory stand-in for Realm's storage (Realm is native and can't run on a JVM): one process-wide
// set of tables shared by every Realm instance, read and written through the models' fields by
// reflection, with the write lock, the rollback snapshot and the change listeners.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func0;
import rx.subscriptions.Subscriptions;

/**
 * Models are kept as the stored rows themselves, so writing a field of a managed object changes
 * the store at once, from any thread and outside any transaction, with no thread check. Realm
 * confines managed objects to their thread and throws on a write outside a transaction.
 */
final class RealmStore {

    /** Held by the thread whose Realm is in a write transaction; one writer at a time. */
    static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    private static final Map<Class<?>, List<RealmObject>> TABLES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private RealmStore() {
    }

    static void checkInTransaction() {
        if (!WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException(
                    "Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- fields ----

    /** The persisted fields of a model: its own and its superclasses' up to RealmObject. */
    static List<Field> fields(Class<?> type) {
        List<Field> fields = FIELDS.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class;
                    c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Only static, transient and synthetic fields are skipped, so a field marked
                    // @Ignore is still stored, copied and rolled back here, while Realm leaves it
                    // out.
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) {
                        continue;
                    }
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            FIELDS.put(type, fields);
        }
        return fields;
    }

    static Field field(Class<?> type, String name) {
        for (Field f : fields(type)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getSimpleName());
    }

    static Field primaryKey(Class<?> type) {
        for (Field f : fields(type)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    /** Resolves a field path such as "peer.id" through linked models. */
    static Field[] path(Class<?> type, String path) {
        String[] names = path.split("\\.");
        Field[] fields = new Field[names.length];
        Class<?> current = type;
        for (int i = 0; i < names.length; i++) {
            if (current == null || !RealmObject.class.isAssignableFrom(current)) {
                throw new IllegalArgumentException("Invalid field path: '" + path + "'");
            }
            fields[i] = field(current, names[i]);
            current = fields[i].getType();
        }
        return fields;
    }

    static Object value(Object row, Field[] path) {
        Object value = row;
        for (Field f : path) {
            if (value == null) {
                return null;
            }
            value = get(value, f);
        }
        return value;
    }

    static Object get(Object object, Field f) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object object, Field f, Object value) {
        try {
            f.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E newInstance(Class<E> type) {
        try {
            Constructor<E> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " needs a no-argument constructor", e);
        }
    }

    // ---- tables ----

    @SuppressWarnings("unchecked")
    static <E extends RealmObject> List<E> rows(Class<E> type) {
        synchronized (TABLES) {
            List<RealmObject> table = TABLES.get(type);
            return table == null ? new ArrayList<E>() : new ArrayList<>((List<E>) table);
        }
    }

    private static RealmObject findByKey(Class<?> type, Field key, Object value) {
        synchronized (TABLES) {
            List<RealmObject> table = TABLES.get(type);
            if (table != null) {
                for (RealmObject row : table) {
                    if (Objects.equals(get(row, key), value)) {
                        return row;
                    }
                }
            }
            return null;
        }
    }

    private static void add(RealmObject object) {
        synchronized (TABLES) {
            List<RealmObject> table = TABLES.get(object.getClass());
            if (table == null) {
                table = new ArrayList<>();
                TABLES.put(object.getClass(), table);
            }
            table.add(object);
            object.managed = true;
            object.deleted = false;
        }
    }

    /** Removes a row and clears the links other rows hold to it. */
    static void remove(RealmObject object) {
        synchronized (TABLES) {
            List<RealmObject> table = TABLES.get(object.getClass());
            if (table != null) {
                for (int i = 0; i < table.size(); i++) {
                    if (table.get(i) == object) {
                        table.remove(i);
                        break;
                    }
                }
            }
            object.deleted = true;
            for (List<RealmObject> rows : TABLES.values()) {
                for (RealmObject row : rows) {
                    for (Field f : fields(row.getClass())) {
                        if (get(row, f) == object) {
                            set(row, f, null);
                        }
                    }
                }
            }
        }
    }

    static void removeAll() {
        synchronized (TABLES) {
            for (List<RealmObject> rows : TABLES.values()) {
                for (RealmObject row : rows) {
                    row.deleted = true;
                }
            }
            TABLES.clear();
        }
    }

    // ---- copies ----

    /** Copies an unmanaged object graph into the tables; managed objects are kept as they are. */
    static RealmObject copyIn(RealmObject source, boolean update,
            IdentityHashMap<RealmObject, RealmObject> done) {
        if (source.managed) {
            if (source.deleted) {
                throw new IllegalArgumentException("Object is no longer valid: it was deleted.");
            }
            return source;
        }
        RealmObject copied = done.get(source);
        if (copied != null) {
            return copied;
        }
        Class<? extends RealmObject> type = source.getClass();
        Field key = primaryKey(type);
        RealmObject target = null;
        if (key != null) {
            Object value = get(source, key);
            target = findByKey(type, key, value);
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + value
                        + " in " + type.getSimpleName());
            }
        }
        boolean fresh = target == null;
        if (fresh) {
            target = newInstance(type);
        }
        done.put(source, target);
        for (Field f : fields(type)) {
            Object value = get(source, f);
            if (value instanceof RealmObject) {
                value = copyIn((RealmObject) value, update, done);
            } else if (value instanceof byte[]) {
                value = ((byte[]) value).clone();
            }
            set(target, f, value);
        }
        if (fresh) {
            add(target);
        }
        return target;
    }

    /** A detached deep copy of a managed object graph. */
    static RealmObject copyOut(RealmObject source, IdentityHashMap<RealmObject, RealmObject> done) {
        RealmObject copied = done.get(source);
        if (copied != null) {
            return copied;
        }
        RealmObject target = newInstance(source.getClass());
        done.put(source, target);
        for (Field f : fields(source.getClass())) {
            Object value = get(source, f);
            if (value instanceof RealmObject) {
                value = copyOut((RealmObject) value, done);
            } else if (value instanceof byte[]) {
                value = ((byte[]) value).clone();
            }
            set(target, f, value);
        }
        return target;
    }

    // ---- transactions ----

    /** The tables and every row's field values when a write transaction began. */
    static final class Snapshot {
        private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        private final IdentityHashMap<RealmObject, Object[]> values = new IdentityHashMap<>();

        Snapshot() {
            synchronized (TABLES) {
                for (Map.Entry<Class<?>, List<RealmObject>> e : TABLES.entrySet()) {
                    tables.put(e.getKey(), new ArrayList<>(e.getValue()));
                    for (RealmObject row : e.getValue()) {
                        values.put(row, read(row));
                    }
                }
            }
        }

        boolean changed() {
            synchronized (TABLES) {
                Set<Class<?>> types = new HashSet<>(tables.keySet());
                types.addAll(TABLES.keySet());
                for (Class<?> type : types) {
                    List<RealmObject> before = tables.get(type);
                    List<RealmObject> now = TABLES.get(type);
                    int n = before == null ? 0 : before.size();
                    if (n != (now == null ? 0 : now.size())) {
                        return true;
                    }
                    for (int i = 0; i < n; i++) {
                        if (before.get(i) != now.get(i)
                                || !same(values.get(before.get(i)), read(before.get(i)))) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }

        void restore() {
            synchronized (TABLES) {
                for (List<RealmObject> rows : TABLES.values()) {
                    for (RealmObject row : rows) {
                        if (!values.containsKey(row)) {
                            row.deleted = true;
                        }
                    }
                }
                TABLES.clear();
                for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
                    TABLES.put(e.getKey(), new ArrayList<>(e.getValue()));
                }
                for (Map.Entry<RealmObject, Object[]> e : values.entrySet()) {
                    List<Field> fields = fields(e.getKey().getClass());
                    for (int i = 0; i < fields.size(); i++) {
                        set(e.getKey(), fields.get(i), e.getValue()[i]);
                    }
                    e.getKey().deleted = false;
                }
            }
        }

        private static Object[] read(RealmObject row) {
            List<Field> fields = fields(row.getClass());
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                Object value = get(row, fields.get(i));
                values[i] = value instanceof byte[] ? ((byte[]) value).clone() : value;
            }
            return values;
        }

        private static boolean same(Object[] a, Object[] b) {
            for (int i = 0; i < a.length; i++) {
                if (a[i] instanceof RealmObject || b[i] instanceof RealmObject
                        ? a[i] != b[i] : !Objects.deepEquals(a[i], b[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    // ---- change listeners ----

    /** Runs every listener after a commit that changed the store. */
    static void notifyListeners() {
        for (Runnable listener : LISTENERS) {
            listener.run();
        }
    }

    /**
     * Emits the current value on subscribe and again after each commit that changes the store,
     * on the subscribing thread's looper when it has one, until unsubscribed or the Realm closes.
     */
    static <T> Observable<T> observe(final Realm realm, final Func0<T> current) {
        return Observable.unsafeCreate(new Observable.OnSubscribe<T>() {
            @Override
            public void call(final Subscriber<? super T> subscriber) {
                Looper looper = Looper.myLooper();
                // On a thread without a looper, each later emission runs on the committing thread,
                // inside commitTransaction(). Realm instead refuses change notifications on a
                // thread that has no Looper.
                final Handler handler = looper == null ? null : new Handler(looper);
                final Runnable emit = new Runnable() {
                    @Override
                    public void run() {
                        if (!subscriber.isUnsubscribed() && (realm == null || !realm.closed)) {
                            subscriber.onNext(current.call());
                        }
                    }
                };
                final Runnable listener = new Runnable() {
                    @Override
                    public void run() {
                        if (handler == null) {
                            emit.run();
                        } else {
                            handler.post(emit);
                        }
                    }
                };
                LISTENERS.add(listener);
                subscriber.add(Subscriptions.create(() -> LISTENERS.remove(listener)));
                emit.run();
            }
        });
    }
}
