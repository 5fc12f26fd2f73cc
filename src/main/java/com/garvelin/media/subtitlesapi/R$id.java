/*
 * Holds nothing, and its private constructor prevents creating instances.
 */
package com.garvelin.media.subtitlesapi;

public final class R$id {
    private R$id() {
    }
}
