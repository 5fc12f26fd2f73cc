// Stand-in for Kotlin's Intrinsics under its shortened name: g checkNotNullParameter,
// f checkNotNullExpressionValue.
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class yv0 {
    private yv0() {
    }

    public static void g(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    public static void f(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }
}
