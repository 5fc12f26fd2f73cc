/*
 * An empty holder class that can never be instantiated.
 */
package com.garvelin.media.subtitlesapi;

public final class R$bool {
    private R$bool() {
    }
}
