/*
 * Declares no members beyond a private constructor that blocks instantiation.
 */
package com.garvelin.media.subtitlesapi;

public final class R$color {
    private R$color() {
    }
}
