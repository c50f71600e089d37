package co.dravavik.causacion

/**
 * Whether the unlock gate has already been passed in this process.
 */
object Unlock {
    @Volatile var done = false
}
