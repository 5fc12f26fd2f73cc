package unnamed

import kotlin.jvm.internal.PropertyReference

abstract class ReflectivePropertyBase(receiver: Any?, owner: Class<*>?, name: String?, signature: String?, flags: Int) :
    PropertyReference(receiver, owner, name, signature, flags), GettableProperty {

    override fun computeReflected(): ReflectedCallable {
        return ReflectionSupport.propertyOf(this)
    }

    /**
     * Calling the reference as a function returns the property's current value.
     */
    override fun invoke(): Any? {
        return get()
    }
}
