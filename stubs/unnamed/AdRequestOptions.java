// Stand-in for the Yahoo Mobile SDK request metadata (not served): the request's parameters.
package unnamed;

import java.util.Map;

public class AdRequestOptions {
    private final Map<String, Object> parameters;

    public AdRequestOptions(final Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
