// In-memory stand-in for Realm's RealmObject (Realm is native and can't run on a JVM): the base of
// the models. A managed object is the row itself in the in-memory store.
package io.realm;

import rx.Observable;

public abstract class RealmObject {

    transient boolean managed;
    transient boolean deleted;
    /** Set on the handle that findFirstAsync() returns. */
    transient RealmQuery<?> asyncQuery;

    public final void deleteFromRealm() {
        if (!managed) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (deleted) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted?");
        }
        RealmStore.checkInTransaction();
        RealmStore.remove(this);
    }

    public final boolean isManaged() {
        return managed || asyncQuery != null;
    }

    public final boolean isValid() {
        return asyncQuery == null && !deleted;
    }

    public final boolean isLoaded() {
        return true;
    }

    /**
     * Emits this object, and again after each commit that changes the store. A findFirstAsync()
     * handle emits the row its query finds, or itself (not valid) while there is none.
     */
    @SuppressWarnings("unchecked")
    public final <E extends RealmObject> Observable<E> asObservable() {
        final RealmQuery<?> query = asyncQuery;
        return RealmStore.observe(null, () -> {
            RealmObject row = query == null ? null : query.findFirstNow();
            return (E) (row != null ? row : this);
        });
    }
}
