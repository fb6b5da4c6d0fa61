package unnamed

/**
 * Checks a raw scan record: a run of AD structures (length byte, then that many bytes), with zero
 * padding allowed after the last one.
 */
object AdvertisementDecoder {
    fun isValid(record: ByteArray?): Boolean {
        if (record == null || record.isEmpty()) return false
        var i = 0
        while (i < record.size) {
            val length = record[i].toInt() and 0xFF
            if (length == 0) return record.drop(i).all { it.toInt() == 0 }
            i += length + 1
        }
        return i == record.size
    }
}
