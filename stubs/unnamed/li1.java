// Stand-in for Moshi under its shortened name: f = adapter(Type, Set, String).
package unnamed;

import com.squareup.moshi.Moshi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

public final class li1 {
    private final Moshi moshi;

    public li1(Moshi moshi) {
        this.moshi = moshi;
    }

    public <T> mx0<T> f(Type type, Set<? extends Annotation> annotations, String fieldName) {
        return mx0.of(moshi.<T>adapter(type, annotations, fieldName));
    }
}
