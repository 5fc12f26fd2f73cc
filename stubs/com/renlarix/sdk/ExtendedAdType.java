package com.renlarix.sdk;

/** Stand-in for the ad SDK's ExtendedAdType: marker of the extended ad formats (pull tab, thumbnail). */
public interface ExtendedAdType {
}
