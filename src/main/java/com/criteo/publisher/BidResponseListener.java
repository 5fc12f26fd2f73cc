/*
 * Callback that receives a bid result on the UI thread, possibly null.
 */
package com.criteo.publisher;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

@Keep
public interface BidResponseListener {

  @UiThread
  void onResponse(@Nullable Bid bid);
}
