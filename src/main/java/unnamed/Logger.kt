package unnamed

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app log: one file a day in files/Logs (the main screen mails them). */
object Logger {
    private var logDir: File? = null

    fun initialize(context: Context) {
        logDir = File(context.filesDir, "Logs")
    }

    @JvmStatic
    @Synchronized
    fun log(msg: String) {
        val dir = logDir ?: return
        val now = Date()
        try {
            File(dir, "log_" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log")
                .appendText(SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.US).format(now) + "    " + msg + "\n")
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun debug(msg: String) = log("D $msg")

    @JvmStatic
    fun info(msg: String) = log("I $msg")

    @JvmStatic
    fun error(msg: String) = log("E $msg")

    /** Keeps the newest [keep] log files. */
    fun trimLogs(context: Context, keep: Int) = trim(File(context.filesDir, "Logs"), keep)

    /** Keeps the newest [keep] files of files/temp (zipped logs, reports). */
    fun trimArchives(context: Context, keep: Int) = trim(File(context.filesDir, "temp"), keep)

    private fun trim(dir: File, keep: Int) {
        dir.listFiles()?.sortedByDescending { it.lastModified() }?.drop(keep)?.forEach { it.delete() }
    }

    /** Null when there is no log. */
    fun getLogFiles(context: Context): List<File>? =
        File(context.filesDir, "Logs").listFiles()?.toList()?.takeIf { it.isNotEmpty() }
}
