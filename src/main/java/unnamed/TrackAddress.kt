package unnamed

/** Pickup or delivery address of one sensor on a track, with the time it was entered. */
class TrackAddress(private val address: String?, private val timestamp: Int) {
    fun address(): String? = address

    fun timestamp(): Int = timestamp
}

fun TrackAddress?.hasAddress(): Boolean = !this?.address().isNullOrEmpty()
