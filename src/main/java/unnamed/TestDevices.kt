package unnamed

/** The advertising ids registered as ad test devices in debug builds. */
object TestDevices {
    private val ids = mutableSetOf<String>()

    @JvmStatic
    fun add(id: String) {
        ids.add(id)
    }
}
