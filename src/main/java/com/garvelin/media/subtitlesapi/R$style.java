/*
 * Declares no members, and no instance of it can be created.
 */
package com.garvelin.media.subtitlesapi;

public final class R$style {
    private R$style() {
    }
}
