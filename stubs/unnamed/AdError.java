// Stand-in for the Yahoo Mobile SDK error info (not served): who, what and a code.
package unnamed;

public class AdError {
    private final String who;
    private final String description;
    private final int code;

    public AdError(final String who, final String description, final int code) {
        this.who = who;
        this.description = description;
        this.code = code;
    }

    @Override
    public String toString() {
        return "AdError{who=" + who + ", description=" + description + ", code=" + code + "}";
    }
}
