// Stand-in for the Criteo SDK's ad unit type, which a Bid is bound to (compared with equals).
package unnamed;

public enum AdUnitInfo {
    BANNER, INTERSTITIAL, NATIVE
}
