/*
 * Defines no fields, and its private constructor blocks any instantiation.
 */
package com.garvelin.media.subtitlesapi;

public final class R$anim {
    private R$anim() {
    }
}
