package com.valneza.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valneza.App;
import com.valneza.api.grpc.message.proto.MessageProto.PipeEvent;
import com.valneza.api.rpc.registration.nano.RegistrationProto.PurchaseRequest;
import com.valneza.data.SessionManager;
import com.valneza.service.call.CallHandler;
import com.valneza.service.message.MessageHandler;
import com.valneza.util.rpc.AsyncCalls;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.Iterator;

import timber.log.Timber;

/**
 * Keeps the server's pipe open while a user is signed in: one server-streaming call on which the
 * server pushes the chat messages and call events meant for this user. Each pushed message goes to
 * MessageHandler.handleEncodedMessage (which stores it and acks it), each pushed call event to
 * CallHandler.start. When the stream ends or fails it is opened again after a growing pause (1 s
 * doubling up to 60 s, back to 1 s once a stream opened); it is given up when the user is signed
 * out or the server refuses the session.
 */
public class ValnezaPipeline extends Service {

    private static final long MIN_RETRY_DELAY_MS = 1000L;
    private static final long MAX_RETRY_DELAY_MS = 60 * 1000L;

    SessionManager sessionManager;

    private Thread worker;
    private volatile boolean running;
    private volatile io.grpc.Context.CancellableContext streamContext;

    /** Opens the pipe (does nothing more if it is open already). */
    public static void start(Context context) {
        context.startService(new Intent(context, ValnezaPipeline.class));
    }

    /** Closes the pipe, e.g. on sign-out. */
    public static void stop(Context context) {
        context.stopService(new Intent(context, ValnezaPipeline.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.get(this).getComponent().inject(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (sessionManager.isLoggedOut()) {
            Timber.i("Not signed in; the pipe stays closed");
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!running) {
            running = true;
            worker = new Thread(this::runPipe, ValnezaPipeline.class.getSimpleName());
            worker.start();
        }
        // Restarted by the system after the process is killed, so the pipe comes back.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        io.grpc.Context.CancellableContext context = streamContext;
        if (context != null) {
            context.cancel(null);
        }
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void runPipe() {
        long retryDelay = MIN_RETRY_DELAY_MS;
        while (running) {
            if (sessionManager.isLoggedOut()) {
                Timber.i("Signed out; closing the pipe");
                break;
            }
            io.grpc.Context.CancellableContext context = io.grpc.Context.current().withCancellation();
            streamContext = context;
            try {
                Iterator<PipeEvent> events = context.call(() ->
                        AsyncCalls.query(client -> client.pipe(new PurchaseRequest())));
                Timber.d("Pipe open");
                retryDelay = MIN_RETRY_DELAY_MS;
                while (running && events.hasNext()) {
                    dispatch(events.next());
                }
                Timber.d("Pipe closed by the server");
            } catch (StatusRuntimeException e) {
                Status.Code code = e.getStatus().getCode();
                if (!running || code == Status.Code.CANCELLED) {
                    break;
                }
                if (code == Status.Code.UNAUTHENTICATED || code == Status.Code.PERMISSION_DENIED) {
                    Timber.w("The server refused the session (%s); closing the pipe", code);
                    break;
                }
                Timber.w(e, "Pipe failed");
            } catch (Exception e) {
                if (!running) {
                    break;
                }
                Timber.w(e, "Pipe failed");
            } finally {
                context.cancel(null);
                streamContext = null;
            }

            try {
                Thread.sleep(retryDelay);
            } catch (InterruptedException e) {
                break;
            }
            retryDelay = Math.min(retryDelay * 2, MAX_RETRY_DELAY_MS);
        }
        if (running) {
            running = false;
            stopSelf();
        }
    }

    private void dispatch(PipeEvent event) {
        try {
            if (event.message != null && event.message.length > 0) {
                MessageHandler.handleEncodedMessage(this, event.message);
            } else if (event.call != null && event.call.length > 0) {
                CallHandler.start(this, event.call);
            } else {
                Timber.w("Empty pipe event");
            }
        } catch (Exception e) {
            // One bad push must not close the pipe.
            Timber.e(e, "Failed to handle a pipe event");
        }
    }
}
