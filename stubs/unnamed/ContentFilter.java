// Stand-in for the Yahoo Mobile SDK adapter content filter (not served).
package unnamed;

public interface ContentFilter {
    boolean accepts(AdRequestParams content);
}
