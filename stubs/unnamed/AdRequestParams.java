// Stand-in for the Yahoo Mobile SDK ad content (not served): the content a waterfall item fetched.
package unnamed;

public class AdRequestParams {
    public final String content;

    public AdRequestParams(final String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return content;
    }
}
