// Stand-in for the Criteo SDK's base ad listener (super-interface of CriteoBannerAdListener).
package unnamed;

public interface BaseAdListener {
}
