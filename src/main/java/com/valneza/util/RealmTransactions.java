package com.valneza.util;

import com.valneza.data.model.realm.BlockedUser;
import com.valneza.data.model.realm.UserRelation;

import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmObject;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Short-lived Realm work: each call opens the default Realm on the calling thread and closes it
 * before returning.
 */
public final class RealmTransactions {

    private RealmTransactions() {
    }

    /**
     * Runs a read and returns its result. A Realm object comes back as an unmanaged copy, so it
     * stays usable after the Realm is closed, on any thread, and may be changed outside a
     * transaction.
     */
    @SuppressWarnings("unchecked")
    public static <T> T query(Func1<Realm, T> query) {
        Realm realm = Realm.getDefaultInstance();
        try {
            T result = query.call(realm);
            if (result instanceof RealmObject && ((RealmObject) result).isManaged()
                    && ((RealmObject) result).isValid()) {
                return (T) realm.copyFromRealm((RealmObject) result);
            }
            return result;
        } finally {
            realm.close();
        }
    }

    /**
     * Runs the work in one write transaction. If it throws, the transaction is cancelled and the
     * exception is rethrown.
     */
    public static void execute(Action1<Realm> transaction) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(transaction::call);
        } finally {
            realm.close();
        }
    }

    /**
     * Like execute, and returns what the work returned.
     */
    public static <T> T executeForResult(Func1<Realm, T> transaction) {
        final Object[] result = new Object[1];
        execute(realm -> result[0] = transaction.call(realm));
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /**
     * Deletes every local record.
     */
    public static void clearAll() {
        execute(Realm::deleteAll);
    }

    public static boolean isBlocked(Realm realm, long userId) {
        return realm.where(BlockedUser.class).equalTo("id", userId).findFirst() != null;
    }

    public static boolean isMuted(Realm realm, long userId) {
        return realm.where(UserRelation.class).equalTo("id", userId).findFirst() != null;
    }

    /**
     * Null-safe.
     */
    public static void cancelTask(RealmAsyncTask task) {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Null-safe.
     */
    public static void closeRealm(Realm realm) {
        if (realm != null) {
            realm.close();
        }
    }
}
