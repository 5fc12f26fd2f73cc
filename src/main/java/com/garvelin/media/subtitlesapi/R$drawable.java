/*
 * An uninstantiable holder class with no fields declared.
 */
package com.garvelin.media.subtitlesapi;

public final class R$drawable {
    private R$drawable() {
    }
}
