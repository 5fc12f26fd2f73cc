// Stand-in for the Yahoo Mobile SDK component type (not served): what a ProviderRegistry factory makes.
package unnamed;

public interface Provider {
}
