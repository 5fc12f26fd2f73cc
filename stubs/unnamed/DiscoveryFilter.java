/* Stand-in for the device-control library's discovery filter: a service name and what it is searched by (an SSDP ST). */
package unnamed;

public class DiscoveryFilter {
    private final String serviceId;
    private final String serviceFilter;

    public DiscoveryFilter(String serviceId, String serviceFilter) {
        this.serviceId = serviceId;
        this.serviceFilter = serviceFilter;
    }

    public String getServiceId() { return serviceId; }
    public String getServiceFilter() { return serviceFilter; }
}
