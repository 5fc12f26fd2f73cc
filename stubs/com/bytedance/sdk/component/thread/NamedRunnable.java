// Stand-in for Pangle SDK's named task (not served).
package com.bytedance.sdk.component.thread;

public abstract class NamedRunnable implements Runnable {
    public final String name;

    public NamedRunnable(String name) {
        this.name = name;
    }
}
