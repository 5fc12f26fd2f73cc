// Stand-in for the Criteo SDK's banner view, named by CriteoBannerAdListener.
package com.criteo.publisher;

public class CriteoBannerView {
}
