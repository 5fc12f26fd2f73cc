// Stand-in for Moshi's JsonDataException under its shortened name. JsonDataException is final, so g83
// throws Moshi's own exception and this type is only the declared one.
package unnamed;

public final class rx0 extends RuntimeException {
    private rx0() {
    }
}
