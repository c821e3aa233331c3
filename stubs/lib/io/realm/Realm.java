// In-memory stand-in for Realm (Realm is native and can't run on a JVM). Every instance of the
// default configuration reads and writes one process-wide store (RealmStore); a write transaction
// holds the store's single write lock and is rolled back on cancel.
package io.realm;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.util.IdentityHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Applies Realm's transaction rules to the shared in-memory store, but nothing is written to a
 * file, so all data is lost when the process ends, while Realm keeps it on disk.
 */
public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static volatile boolean initialized;

    private static final ExecutorService ASYNC_TRANSACTIONS = Executors.newSingleThreadExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "realm-async-transaction");
                thread.setDaemon(true);
                return thread;
            });

    volatile boolean closed;
    private RealmStore.Snapshot transaction;

    private Realm() {
    }

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        initialized = true;
    }

    public static Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // Each call makes a new instance, unlike Realm, which returns one reference-counted
        // instance per thread. Because the write lock is reentrant, two instances on one thread
        // can each begin a transaction here, where Realm would report that the thread is already
        // in a write transaction.
        return new Realm();
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException(
                    "This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (transaction == null) {
            throw new IllegalStateException(
                    "Changing Realm data can only be done from inside a transaction.");
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (transaction != null) {
            cancelTransaction();
        }
        closed = true;
    }

    /** Query results here always follow the store, so there is nothing to switch. */
    public void setAutoRefresh(boolean autoRefresh) {
        checkOpen();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (transaction != null) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        RealmStore.WRITE_LOCK.lock();
        transaction = new RealmStore.Snapshot();
    }

    public void commitTransaction() {
        checkInTransaction();
        boolean changed = transaction.changed();
        transaction = null;
        RealmStore.WRITE_LOCK.unlock();
        if (changed) {
            RealmStore.notifyListeners();
        }
    }

    public void cancelTransaction() {
        checkInTransaction();
        transaction.restore();
        transaction = null;
        RealmStore.WRITE_LOCK.unlock();
    }

    public boolean isInTransaction() {
        return !closed && transaction != null;
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    /** Runs the transaction on a background thread with its own Realm instance. */
    public RealmAsyncTask executeTransactionAsync(final Transaction transaction) {
        checkOpen();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        return new RealmAsyncTask(ASYNC_TRANSACTIONS.submit(() -> {
            Realm realm = getDefaultInstance();
            try {
                realm.executeTransaction(transaction);
            } catch (RuntimeException e) {
                Log.e("Realm", "Async transaction failed", e);
            } finally {
                realm.close();
            }
        }));
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        return copy(object, false);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (object != null && RealmStore.primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + object.getClass().getSimpleName());
        }
        return copy(object, true);
    }

    public void insert(RealmObject object) {
        copy(object, false);
    }

    public void insertOrUpdate(RealmObject object) {
        copy(object, RealmStore.primaryKey(object.getClass()) != null);
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copy(E object, boolean update) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        return (E) RealmStore.copyIn(object, update, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        if (object == null || !object.managed || object.deleted) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return (E) RealmStore.copyOut(object, new IdentityHashMap<>());
    }

    public void deleteAll() {
        checkInTransaction();
        RealmStore.removeAll();
    }
}
