/*
 * Stand-in for the device-control library's capability marker (its callers import it as
 * unnamed.Capability): the priority a service gives a capability and the "X.Any" wildcard.
 */
package unnamed;

import java.util.regex.Pattern;

public interface Capability {
    /** Matches the "X." part of a wildcard capability "X.Any". */
    Pattern WILDCARD_PATTERN = Pattern.compile("^.+\\.(?=Any$)");

    enum Priority { NOT_SUPPORTED, VERY_LOW, LOW, NORMAL, HIGH, VERY_HIGH }
}
