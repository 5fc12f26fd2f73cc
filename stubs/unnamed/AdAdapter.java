// Stand-in for the Yahoo Mobile SDK ad adapter type (not served). Implementations need a no-arg constructor.
package unnamed;

public interface AdAdapter {
    /** Prepares the adapter with the fetched content; null when it is ready. */
    AdError prepare(Ad ad, AdRequestParams content);
}
