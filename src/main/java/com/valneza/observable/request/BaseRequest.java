/*
 * Common base for the request classes: an RxJava OnSubscribe whose items are nano protobuf
 * messages.
 */
package com.valneza.observable.request;

import com.google.protobuf.nano.MessageNano;

import rx.Observable;

public abstract class BaseRequest<T extends MessageNano> implements Observable.OnSubscribe<T> {
}
