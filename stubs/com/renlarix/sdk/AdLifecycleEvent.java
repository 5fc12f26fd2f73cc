package com.renlarix.sdk;

/** Stand-in for the ad SDK's AdLifecycleEvent: marker of the events an extended controller reports. */
public interface AdLifecycleEvent {
}
