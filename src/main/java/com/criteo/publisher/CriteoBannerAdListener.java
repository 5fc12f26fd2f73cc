package com.criteo.publisher;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import unnamed.BaseAdListener;

@Keep
public interface CriteoBannerAdListener extends BaseAdListener {

  /**
   * Called when an ad is received
   */
  @UiThread
  void onAdReceived(@NonNull CriteoBannerView bannerView);

  /**
   * Called when an ad fails to be received
   */
  @UiThread
  void onAdFailedToReceive(@NonNull CriteoErrorCode errorCode);

  /**
   * Called when an ad has clicked
   */
  @UiThread
  void onAdClicked();

  /**
   * Called when the user is about to leave the application.
   */
  @UiThread
  void onAdLeftApplication();

}
