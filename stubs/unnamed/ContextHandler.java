// Stand-in for a Yahoo Mobile SDK type that Plugin.canHandle passes on (not served); no members are called.
package unnamed;

public interface ContextHandler {
}
