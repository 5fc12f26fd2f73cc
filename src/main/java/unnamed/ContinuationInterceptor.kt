package unnamed

import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.getPolymorphicElement
import kotlin.coroutines.minusPolymorphicKey

/**
 * This `Element` is used to intercept coroutines.
 */
public interface ContinuationInterceptor : CoroutineContext.Element {
    /**
     * The key for this element.
     */
    public companion object Key : CoroutineContext.Key<ContinuationInterceptor>

    /**
     * Returns a wrapper [Continuation] for the given continuation.
     */
    public fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    public fun releaseInterceptedContinuation(continuation: Continuation<*>)

    // Matches either a polymorphic sub-key of this element's key or the interceptor key itself
    @OptIn(ExperimentalStdlibApi::class)
    override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        /**
         * A polymorphic key matches only when this element's key is its base key and the cast to
         * the key's element type succeeds.
         */
        if (key is AbstractCoroutineContextKey<*, *>) {
            @Suppress("UNCHECKED_CAST")
            return getPolymorphicElement(key)
        }

        /**
         * Any other key matches only the companion Key itself, compared by identity.
         */
        @Suppress("UNCHECKED_CAST")
        return if (ContinuationInterceptor === key) this as E else null
    }

    @OptIn(ExperimentalStdlibApi::class)
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        if (key is AbstractCoroutineContextKey<*, *>) {
            // Removal mirrors get: the context becomes empty only for a key that get would resolve
            // to this element.
            minusPolymorphicKey(key)
        } else {
            if (ContinuationInterceptor === key) EmptyCoroutineContext else this
        }
}
