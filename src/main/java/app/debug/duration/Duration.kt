package app.debug.duration

/**
 * A duration packed into one Long, as DurationConversions builds it: the value shifted left by one, with the unit
 * discriminator in the lowest bit (1: milliseconds, 0: nanoseconds).
 */
@JvmInline
value class Duration(val rawValue: Long)
