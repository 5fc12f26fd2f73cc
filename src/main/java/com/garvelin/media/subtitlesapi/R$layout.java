/*
 * An empty holder class that has no public constructor.
 */
package com.garvelin.media.subtitlesapi;

public final class R$layout {
    private R$layout() {
    }
}
