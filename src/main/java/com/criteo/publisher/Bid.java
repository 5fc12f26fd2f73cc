package com.criteo.publisher;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.criteo.publisher.annotation.Internal;
import com.criteo.publisher.model.CdbResponseSlot;
import com.criteo.publisher.model.nativeads.NativeAssets;

import kotlin.jvm.functions.Function1;

import unnamed.AdUnitInfo;
import unnamed.TimeProvider;

/**
 * The price is copied at construction, so `getPrice` keeps working after the slot has been
 * consumed.
 */
public class Bid {

  private final double price;

  @NonNull
  private final AdUnitInfo adUnit;

  @NonNull
  private final TimeProvider clock;

  @Nullable
  private CdbResponseSlot slot;

  Bid(@NonNull AdUnitInfo adUnit, @NonNull TimeProvider clock, @NonNull CdbResponseSlot slot) {
    this.price = slot.f();
    this.adUnit = adUnit;
    this.slot = slot;
    this.clock = clock;
  }

  // Identity mapping used to hand out the slot itself
  private static CdbResponseSlot identity(CdbResponseSlot slot) {
    return slot;
  }

  /**
   * provide a safe access to the {@link CdbResponseSlot} inside this bid, only once.
   *
   * This will also destroy the reference to the CDB response slot.
   *
   * @param extractor
   *    A transformation done with the provided slot, only if it has be found and never
   *    consummed. Don't retain the {@link CdbResponseSlot}!
   * @param <T>
   *    The type of the output of the extractor
   * @return the output of the extractor, or {@code null} if the slot is not present or has expired.
   */
  @Nullable
  private synchronized <T> T consumeSlot(Function1<CdbResponseSlot, T> extractor) {
    if (slot == null || slot.e(clock)) {
      // Either we already consumed the slot but someone tries to call the method again, or the bid
      // has expired.
      return null;
    }

    T result = extractor.invoke(slot);

    // The slot is cleared only after the extractor returns. If the extractor throws, the slot
    // stays available for another call.
    slot = null;
    return result;
  }

  @Internal("InHouse")
  @Nullable
  public NativeAssets c() {
    return consumeSlot(CdbResponseSlot::k);
  }

  @Internal("InHouse")
  @Nullable
  public String e(@NonNull AdUnitInfo adUnit) {
    // Ensure there is no confusion in what ad unit has to be picked.
    if (!adUnit.equals(this.adUnit)) {
      return null;
    }

    // A mismatched ad unit returns null without consuming the slot.
    return consumeSlot(CdbResponseSlot::h);
  }

  @Nullable
  public CdbResponseSlot f() {
    // Hands out the slot itself and consumes it, so `c` and `e` return null afterwards.
    return consumeSlot(slot -> identity(slot));
  }

  @Keep
  public double getPrice() {
    return price;
  }

  @NonNull
  public AdUnitInfo g() {
    return adUnit;
  }
}
