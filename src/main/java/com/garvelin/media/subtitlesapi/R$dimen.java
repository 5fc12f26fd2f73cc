/*
 * Contains no fields, and the private constructor stops any instances.
 */
package com.garvelin.media.subtitlesapi;

public final class R$dimen {
    private R$dimen() {
    }
}
