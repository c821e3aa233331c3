// In-memory stand-in for Realm's OrderedRealmCollection (Realm is native and can't run on a JVM).
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
