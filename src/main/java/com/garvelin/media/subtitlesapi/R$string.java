/*
 * Contains no fields, and its private constructor blocks instances.
 */
package com.garvelin.media.subtitlesapi;

public final class R$string {
    private R$string() {
    }
}
