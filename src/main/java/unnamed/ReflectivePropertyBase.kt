/*
 * Adapts a zero-argument property reference so that reflection resolves through
 * Reflection.property0 and invoking it returns the current value from get().
 */
package unnamed

import kotlin.jvm.internal.PropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KCallable

abstract class ReflectivePropertyBase(receiver: Any?, owner: Class<*>?, name: String?, signature: String?, flags: Int) :
    PropertyReference0(receiver, owner, name, signature, flags) {

    override fun computeReflected(): KCallable<*> {
        return Reflection.property0(this)
    }

    override fun invoke(): Any? {
        return get()
    }
}
