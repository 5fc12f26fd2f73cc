// Stand-in for Moshi's internal Util under its shortened name: u unexpectedNull, l missingProperty,
// c DEFAULT_CONSTRUCTOR_MARKER. u and l throw Moshi's JsonDataException themselves (see rx0).
package unnamed;

import com.squareup.moshi.internal.Util;

public final class g83 {
    public static final Class<?> c = Util.DEFAULT_CONSTRUCTOR_MARKER;

    private g83() {
    }

    public static rx0 u(String propertyName, String jsonName, ux0 reader) {
        throw Util.unexpectedNull(propertyName, jsonName, reader.reader);
    }

    public static rx0 l(String propertyName, String jsonName, ux0 reader) {
        throw Util.missingProperty(propertyName, jsonName, reader.reader);
    }
}
