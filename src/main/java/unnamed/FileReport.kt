package unnamed

import kotlinx.serialization.Serializable

/**
 * A track (one run): its names, start and end time (equal while the track is open), the time of
 * its last update (interval) and its GPS distance in metres. Passed between screens as JSON.
 */
@Serializable
class FileReport {
    @JvmField var id = 0
    @JvmField var name: String? = null
    @JvmField var description: String? = null
    @JvmField var comment: String? = null
    @JvmField var startTimestamp = 0
    @JvmField var interval = 0
    @JvmField var endTimestamp = 0
    @JvmField var gpsDistance = 0
    @JvmField var inProgress = 0
}
