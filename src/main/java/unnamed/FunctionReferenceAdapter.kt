package unnamed

import kotlin.jvm.internal.ClassBasedDeclarationContainer as dn
import kotlin.reflect.KClass as ey0
import kotlin.reflect.KDeclarationContainer as fy0

open class FunctionReferenceAdapter : kotlin.jvm.internal.FunctionReference {

    /**
     * The owner class comes from container, which must be a dn. Flags are 0 when container is an
     * ey0, otherwise 1.
     */
    constructor(
        arity: Int,
        container: fy0,
        name: String,
        signature: String
    ) : super(
        arity,
        kotlin.jvm.internal.CallableReference.NO_RECEIVER,
        (container as dn).jClass,
        name,
        signature,
        if (container is ey0<*>) 0 else 1
    )

    /**
     * Unbound reference, with the receiver fixed to NO_RECEIVER.
     */
    constructor(
        arity: Int,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int
    ) : super(arity, kotlin.jvm.internal.CallableReference.NO_RECEIVER, owner, name, signature, flags)

    constructor(
        arity: Int,
        receiver: Any?,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int
    ) : super(arity, receiver, owner, name, signature, flags)
}
