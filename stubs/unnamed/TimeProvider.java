// Stand-in for the Criteo SDK's clock, handed to CdbResponseSlot to tell an expired bid.
package unnamed;

public interface TimeProvider {
    long getCurrentTimeInMillis();
}
