/*
 * Holds no entries, and its private constructor prevents creating instances.
 */
package com.garvelin.media.subtitlesapi;

public final class R$attr {
    private R$attr() {
    }
}
