/*
 * Declares no values, and instantiation is blocked by the private constructor.
 */
package com.garvelin.media.subtitlesapi;

public final class R$integer {
    private R$integer() {
    }
}
