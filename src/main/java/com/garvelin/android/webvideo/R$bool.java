/*
 * Declares a final class with no members, closed to instantiation.
 */
package com.garvelin.android.webvideo;

public final class R$bool {
  private R$bool() {}
}
