/*
 * Builds kotlin.jvm.internal.FunctionReference instances through three constructors, each
 * forwarding arity, receiver, owner class, name, signature and flags to the superclass. The first
 * two pass CallableReference.NO_RECEIVER, so the reference is unbound; only the third lets the
 * caller supply a receiver.
 */
package unnamed

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import kotlin.reflect.KDeclarationContainer

open class FunctionReferenceAdapter : kotlin.jvm.internal.FunctionReference {

    /**
     * The owner class comes from container, which must be a ClassBasedDeclarationContainer. Flags
     * are 0 when container is a KClass, otherwise 1.
     */
    constructor(
        arity: Int,
        container: KDeclarationContainer,
        name: String,
        signature: String
    ) : super(
        arity,
        kotlin.jvm.internal.CallableReference.NO_RECEIVER,
        (container as ClassBasedDeclarationContainer).jClass,
        name,
        signature,
        if (container is KClass<*>) 0 else 1
    )

    /**
     * Use when the owner Class and flags are already known; no container conversion or flag
     * derivation happens here.
     */
    constructor(
        arity: Int,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int
    ) : super(arity, kotlin.jvm.internal.CallableReference.NO_RECEIVER, owner, name, signature, flags)

    /**
     * Only constructor that binds a receiver, which is handed to the superclass unchanged, null
     * included.
     */
    constructor(
        arity: Int,
        receiver: Any?,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int
    ) : super(arity, receiver, owner, name, signature, flags)
}
