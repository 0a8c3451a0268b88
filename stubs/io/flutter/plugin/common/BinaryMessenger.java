// Stand-in for the Flutter engine (io.flutter is served by no registry). The real messenger carries
// encoded messages between Dart and the platform; this one hands the objects across as they are, and
// its callFromDart/listenFromDart/cancelFromDart side lets a test or the example play the Dart side.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BinaryMessenger {
    /** What Dart gets back from one method call: success, error or not implemented, once. */
    public static final class Reply implements MethodChannel.Result {
        public enum Kind { PENDING, SUCCESS, ERROR, NOT_IMPLEMENTED }

        private final CountDownLatch done = new CountDownLatch(1);
        private volatile Kind kind = Kind.PENDING;
        private volatile Object value;
        private volatile String errorCode;
        private volatile String errorMessage;

        @Override
        public void success(Object result) {
            finish(Kind.SUCCESS, result, null, null);
        }

        @Override
        public void error(String code, String message, Object details) {
            finish(Kind.ERROR, details, code, message);
        }

        @Override
        public void notImplemented() {
            finish(Kind.NOT_IMPLEMENTED, null, null, null);
        }

        private synchronized void finish(Kind kind, Object value, String code, String message) {
            if (this.kind != Kind.PENDING) {
                throw new IllegalStateException("Reply already submitted");
            }
            this.value = value;
            this.errorCode = code;
            this.errorMessage = message;
            this.kind = kind;
            done.countDown();
        }

        /** Waits up to the given time for the reply; true when it has come. */
        public boolean await(long millis) throws InterruptedException {
            return done.await(millis, TimeUnit.MILLISECONDS);
        }

        public Kind getKind() {
            return kind;
        }

        /** The result of a success, or the details of an error. */
        public Object getValue() {
            return value;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public String toString() {
            switch (kind) {
                case SUCCESS: return "success " + value;
                case ERROR: return "error " + errorCode + ": " + errorMessage + (value == null ? "" : " " + value);
                case NOT_IMPLEMENTED: return "notImplemented";
                default: return "pending";
            }
        }
    }

    /** A method that native code invoked on a channel, as Dart receives it. */
    public static final class DartCall {
        public final String channel;
        public final String method;
        public final Object arguments;

        DartCall(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    public interface DartListener {
        void onCall(DartCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final List<DartCall> callsToDart = new ArrayList<>();
    private volatile DartListener dartListener;

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel); else methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    void deliverToDart(String channel, String method, Object arguments) {
        DartCall call = new DartCall(channel, method, arguments);
        synchronized (callsToDart) {
            callsToDart.add(call);
        }
        DartListener listener = dartListener;
        if (listener != null) listener.onCall(call);
    }

    /** Dart calls a method on a channel; a channel with no handler answers not implemented, as Flutter does. */
    public Reply callFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** Dart listens to an event channel; false when nothing on the native side handles it. */
    public boolean listenFromDart(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, sink);
        return true;
    }

    public void cancelFromDart(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }

    /** Every method native code has invoked on a channel so far, oldest first. */
    public List<DartCall> callsToDart() {
        synchronized (callsToDart) {
            return new ArrayList<>(callsToDart);
        }
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }
}
