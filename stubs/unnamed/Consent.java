// Stand-in for the Yahoo Mobile SDK consent (not served): a jurisdiction and its consent data.
package unnamed;

public class Consent {
    private final String jurisdiction;
    public final Object data;

    public Consent(final String jurisdiction, final Object data) {
        this.jurisdiction = jurisdiction;
        this.data = data;
    }

    public String getJurisdiction() {
        return jurisdiction;
    }
}
