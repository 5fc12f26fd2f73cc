// Stand-in for Moshi's Types under its shortened name: j = newParameterizedType.
package unnamed;

import com.squareup.moshi.Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class s43 {
    private s43() {
    }

    public static ParameterizedType j(Type rawType, Type... typeArguments) {
        return Types.newParameterizedType(rawType, typeArguments);
    }
}
