/*
 * Sends a text string to the backend and emits the TextResponse. Unlike the CallClient-based
 * requests, it goes through AsyncCalls.queryContext and sends the request on a RequestContext.
 */
package com.valneza.observable.request;

import com.valneza.api.rpc.registration.nano.RegistrationProto.AckRequest;
import com.valneza.backend.proto.client.Requests.RequestContext;
import com.valneza.api.rpc.user.nano.UserProto.TextResponse;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class TextRequest extends ProtoRequest {

    private final AckRequest request;

    @Override
    public void call(Object o) {
        run((Subscriber<? super TextResponse>) o);
    }

    public TextRequest(AckRequest request) {
        this.request = request;
    }

    /**
     * Wraps the text in a new AckRequest; the work runs on the IO scheduler.
     */
    public static Observable<TextResponse> create(String text) {
        AckRequest request = new AckRequest();
        request.text = text;
        return Observable.create(new TextRequest(request))
                .subscribeOn(Schedulers.io());
    }

    private TextResponse fetch(RequestContext context) {
        return context.send(request);
    }

    public void run(Subscriber<? super TextResponse> subscriber) {
        try {
            // Exceptions from queryContext or send are routed to onError.
            subscriber.onNext(AsyncCalls.queryContext(context -> fetch(context)));
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

}
