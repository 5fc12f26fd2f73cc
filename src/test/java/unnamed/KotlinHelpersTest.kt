/*
 * Checks in one test the range, coroutine-context, callable-reference and extractor helpers of the
 * package: inclusive IntRange iteration and membership, an interceptor found and removed by its
 * key, a property reference that reads its variable when invoked, a function reference's name, and
 * a factory producing exactly one ADTS extractor.
 */
package unnamed

import com.google.android.exoplayer2.extractor.ts.AdtsExtractor
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The stdlib copies kept in `unnamed` and the ADTS-only extractor factory. */
class KotlinHelpersTest {
    @Test
    fun rangesInterceptorsReferencesAndExtractors() {
        val range = IntRange(2, 4)
        assertEquals(listOf(2, 3, 4), range.toList())
        assertTrue(3 in range)
        assertFalse(5 in range)
        // A range whose start exceeds its end is empty and equals IntRange.EMPTY.
        assertEquals(IntRange.EMPTY, IntRange(9, 1))

        val interceptor = object : ContinuationInterceptor {
            override val key: CoroutineContext.Key<*> get() = ContinuationInterceptor
            override fun <T> interceptContinuation(continuation: Continuation<T>) = continuation
            override fun releaseInterceptedContinuation(continuation: Continuation<*>) {}
        }
        assertSame(interceptor, interceptor[ContinuationInterceptor])
        // The interceptor is its own only element, so removing its key leaves the empty context.
        assertSame(EmptyCoroutineContext, interceptor.minusKey(ContinuationInterceptor))

        var value = "first"
        val property = object : ReflectivePropertyBase(null, KotlinHelpersTest::class.java, "value", "getValue()", 0) {
            override fun get(): Any? = value
        }
        // The variable changes after the reference is built and invoke returns the new value, so
        // the value is read at call time.
        value = "second"
        assertEquals("second", property.invoke())
        val function = object : FunctionReferenceAdapter(1, String::class.java, "length", "length()I", 0) {}
        assertEquals("length", function.name)

        assertTrue(AdtsExtractorsFactory().createExtractors().single() is AdtsExtractor)
    }
}
