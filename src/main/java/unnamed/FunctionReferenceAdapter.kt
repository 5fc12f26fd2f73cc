package unnamed

open class FunctionReferenceAdapter : kotlin.jvm.internal.b {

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
        kotlin.jvm.internal.a.NO_RECEIVER,
        (container as dn).a(),
        name,
        signature,
        if (container is ey0) 0 else 1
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
    ) : super(arity, kotlin.jvm.internal.a.NO_RECEIVER, owner, name, signature, flags)

    constructor(
        arity: Int,
        receiver: Any?,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int
    ) : super(arity, receiver, owner, name, signature, flags)
}
