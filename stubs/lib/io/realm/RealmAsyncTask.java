// In-memory stand-in for Realm's RealmAsyncTask (Realm is native and can't run on a JVM): a pending
// executeTransactionAsync() that can be cancelled before it runs.
package io.realm;

import java.util.concurrent.Future;

public class RealmAsyncTask {

    private final Future<?> pending;

    RealmAsyncTask(Future<?> pending) {
        this.pending = pending;
    }

    public void cancel() {
        pending.cancel(true);
    }
}
