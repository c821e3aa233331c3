package com.valneza.observable.request;

import com.google.protobuf.nano.MessageNano;

import rx.Observable;

/**
 * Same bound as BaseRequest; TextRequest uses it for calls made through AsyncCalls.queryContext.
 */
public abstract class ProtoRequest<T extends MessageNano> implements Observable.OnSubscribe<T> {
}
