package com.connectsdk.service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;

import unnamed.ResponseListener;

/** A response listener (of any listener type) whose answer a test waits for, running the main looper. */
public class Await {
    private volatile boolean done;
    private volatile Object value;

    /** This as a listener of the type: onSuccess and onError record their argument. */
    @SuppressWarnings("unchecked")
    public <L> L as(Class<L> type) {
        return (L) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            value = args[0];
            done = true;
            return null;
        });
    }

    public ResponseListener<Object> any() { return as(ResponseListener.class); }

    /** The answer (a ServiceError on error), within 5 s. */
    @SuppressWarnings("unchecked")
    public <R> R get() throws InterruptedException {
        until(() -> done);
        return (R) value;
    }

    public static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
