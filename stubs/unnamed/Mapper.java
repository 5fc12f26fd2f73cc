// Stand-in for Kotlin's Function1 under the name the Criteo Bid uses.
package unnamed;

import kotlin.jvm.functions.Function1;

public interface Mapper<A, B> extends Function1<A, B> {
}
