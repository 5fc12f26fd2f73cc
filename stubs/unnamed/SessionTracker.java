// Stand-in for the measurement session type InlineAdapter returns (not served); no members are called.
package unnamed;

public interface SessionTracker {
}
