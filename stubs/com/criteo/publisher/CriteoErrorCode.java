// Stand-in for the Criteo SDK's ad error codes, named by CriteoBannerAdListener.
package com.criteo.publisher;

public enum CriteoErrorCode {
}
