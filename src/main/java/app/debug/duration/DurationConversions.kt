package app.debug.duration

/**
 * For example, value 5 with discriminator 1 packs to raw 11.
 */
fun fromNormalValue(normalValue: Long, unitDiscriminator: Int): Duration =
    packNormalValue(normalValue, unitDiscriminator)

fun fromNormalMillis(normalMillis: Long): Duration =
    packNormalMillis(normalMillis)

fun nanosFromMillis(millis: Long): Long =
    millisToNanos(millis)

// The lowest bit of the raw value holds the unit discriminator
private fun packNormalValue(normalValue: Long, unitDiscriminator: Int): Duration =
    Duration((normalValue shl 1) + unitDiscriminator)

// A lowest bit of 1 marks the raw value as milliseconds
private fun packNormalMillis(normalMillis: Long): Duration = Duration((normalMillis shl 1) + 1L)

/**
 * For example, 3 ms gives 3,000,000 ns; above about 9.2e12 ms the Long overflows.
 */
private fun millisToNanos(millis: Long): Long = millis * 1000000
