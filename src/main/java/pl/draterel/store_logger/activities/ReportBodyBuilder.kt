/*
 * Builds a plain-text sensor report from data held by a ReportActivity and sends it to the
 * activity's printer streams. One StringBuffer is filled top to bottom: title, sensor identity,
 * start and end, one statistics block for each non-empty temperature sample list, a humidity block
 * when its alarm is enabled, then a legend and a signature footer. Missing statistics come back as
 * MAX_VALUE sentinels and are printed as the no-data string. Printing starts only after the text
 * is complete, and the loader is dismissed in a finally block whether the run succeeds or fails.
 */
package pl.draterel.store_logger.activities

import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import unnamed.AppUtils
import unnamed.BeaconUtils
import unnamed.StringIds

/**
 * Reads sensor info, time range, sample lists and printer streams from the activity and turns them
 * into one report string. Errors never reach the caller: an IOException or any other exception is
 * shown through showFailureMessage. Because the whole text is built before any printer call, a
 * failure while formatting means nothing is printed.
 */
fun printReport(activity: ReportActivity) {
    try {
        // Holds the entire report; the text reaches the printer only in the single printText call
        // near the end.
        val report = StringBuffer()
        // Dates and times use separate formats because the start and end rows show the date, and
        // the row below shows the time under an empty label.
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val timeFormat: DateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        // The title is upper-cased with the default locale and passed through stripDiacritics.
        // Brace tokens such as {center}, {h}, {br} and {reset} are written into the text as they
        // are; nothing in this function converts them.
        report.append(
            String.format(
                "{center}{h}%s{br}{br}{reset}",
                AppUtils.stripDiacritics(
                    activity.getString(StringIds.report_title).uppercase(Locale.getDefault()),
                    false,
                    false
                )
            )
        )
        report.append("--------------------------------{br}{br}")
        // Every label row follows the same pattern: resource string, stripDiacritics, a trailing
        // colon, then padRight with width 20 before the value. Using the same width on every row
        // is what keeps the values in one column.
        report.append(
            AppUtils.padRight(
                AppUtils.stripDiacritics(
                    activity.getString(StringIds.sensor_number), false, false
                ) + ":", 20
            ) + activity.getSensorInfo().number
        )
        report.append("{br}")
        report.append(
            AppUtils.padRight(
                AppUtils.stripDiacritics(
                    activity.getString(StringIds.sensor_name), false, false
                ) + ":", 20
            ) + activity.getSensorInfo().name
        )
        report.append("{br}")
        // The start time is multiplied by 1000 because Date expects milliseconds, so the getter is
        // read as seconds; for example 90 becomes 90,000 ms. Date takes a Long here, so the
        // multiplication is done in Long arithmetic.
        report.append(
            AppUtils.padRight(
                AppUtils.stripDiacritics(
                    activity.getString(StringIds.beginning), false, false
                ) + ":", 20
            )
                    + dateFormat.format(Date(activity.getStartTime() * 1000))
        )
        report.append("{br}")
        // An empty label padded to the same width puts the start time directly under the start
        // date.
        report.append(
            AppUtils.padRight(AppUtils.stripDiacritics("", false, false), 20) + timeFormat.format(Date(activity.getStartTime() * 1000))
        )
        report.append("{br}")
        // The end rows repeat the start pattern: date on the labelled row, time on the row below.
        report.append(
            AppUtils.padRight(
                AppUtils.stripDiacritics(
                    activity.getString(StringIds.end), false, false
                ) + ":", 20
            )
                    + dateFormat.format(Date(activity.getEndTime() * 1000))
        )
        report.append("{br}")
        report.append(
            AppUtils.padRight(AppUtils.stripDiacritics("", false, false), 20) + timeFormat.format(Date(activity.getEndTime() * 1000))
        )
        report.append("{br}")
        // The first temperature block is written only when its sample list is non-empty; with an
        // empty list the limits and the statistics are both left out.
        if (activity.getTemperatureSamples().size > 0) {
            // Limits are printed with one decimal and a degree sign in the default locale, so 2.5
            // becomes "2,5°C" in locales that use a decimal comma.
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.limit_bottom_alarm_short), false, false
                    ) + ":", 20
                ) + String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    activity.getSensorInfo().lowTemp1
                )
            )
            report.append("{br}")
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.limit_top_alarm_short), false, false
                    ) + ":", 20
                ) + String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    activity.getSensorInfo().highTemp1
                )
            )
            report.append("{br}")
            // BeaconUtils.timeOutOfRange checks the samples against the channel's low and high
            // limits, and AppUtils.formatDuration turns its result into the printed text.
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.total_time_temp_alarm_short), false, false
                    ) + ":", 20
                ) + AppUtils.formatDuration(
                    BeaconUtils.timeOutOfRange(
                        activity.getTemperatureSamples(),
                        activity.getSensorInfo().lowTemp1,
                        activity.getSensorInfo().highTemp1
                    )
                )
            )
            report.append("{br}")
            // The minimum is formatted directly from whatever minOfSamples returns.
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.min_temp_short), false, false
                    ) + ":", 20
                ) + String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    activity.minOfSamples(activity.getTemperatureSamples())
                )
            )
            report.append("{br}")
            // min holds the result of maxOfSamples; when that equals Float.MAX_VALUE the no-data
            // string is printed instead of a number.
            val min = activity.maxOfSamples(activity.getTemperatureSamples())
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.max_temp_short), false, false
                    ) + ":", 20
                ) + if (min == Float.MAX_VALUE) activity.getString(StringIds.no_data) else String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    min
                )
            )
            report.append("{br}")
            // The average uses the same Float.MAX_VALUE sentinel test as the maximum.
            val temp = activity.averageOfSamples(activity.getTemperatureSamples())
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.avg_temp_short), false, false
                    ) + ":", 20
                ) + if (temp == Float.MAX_VALUE) activity.getString(StringIds.no_data) else String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    temp
                )
            )
            report.append("{br}")
            // calculateTemperatureEstimate returns a Double, so its no-data test compares against
            // Double.MAX_VALUE rather than Float.MAX_VALUE.
            val temp2 = BeaconUtils.calculateTemperatureEstimate(activity.getTemperatureSamples())
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.mkt_temp), false, false
                    ) + ":", 20
                ) + if (temp2 == Double.MAX_VALUE) activity.getString(StringIds.no_data) else String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    temp2
                )
            )
            report.append("{br}")
        }
        // The second sample list gets the same rows as the first, with lowTemp2 and highTemp2 as
        // limits. The labels are the same resource strings as in the first block.
        if (activity.getSecondTemperatureSamples().size > 0) {
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.limit_bottom_alarm_short), false, false
                    ) + ":", 20
                ) + String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    activity.getSensorInfo().lowTemp2
                )
            )
            report.append("{br}")
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.limit_top_alarm_short), false, false
                    ) + ":", 20
                ) + String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    activity.getSensorInfo().highTemp2
                )
            )
            report.append("{br}")
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.total_time_temp_alarm_short), false, false
                    ) + ":", 20
                ) + AppUtils.formatDuration(
                    BeaconUtils.timeOutOfRange(
                        activity.getSecondTemperatureSamples(),
                        activity.getSensorInfo().lowTemp2,
                        activity.getSensorInfo().highTemp2
                    )
                )
            )
            report.append("{br}")
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.min_temp_short), false, false
                    ) + ":", 20
                ) + String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    activity.minOfSamples(activity.getSecondTemperatureSamples())
                )
            )
            report.append("{br}")
            val min = activity.maxOfSamples(activity.getSecondTemperatureSamples())
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.max_temp_short), false, false
                    ) + ":", 20
                ) + if (min == Float.MAX_VALUE) activity.getString(StringIds.no_data) else String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    min
                )
            )
            report.append("{br}")
            val temp = activity.averageOfSamples(activity.getSecondTemperatureSamples())
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.avg_temp_short), false, false
                    ) + ":", 20
                ) + if (temp == Float.MAX_VALUE) activity.getString(StringIds.no_data) else String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    temp
                )
            )
            report.append("{br}")
            val temp2 = BeaconUtils.calculateTemperatureEstimate(activity.getSecondTemperatureSamples())
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.mkt_temp), false, false
                    ) + ":", 20
                ) + if (temp2 == Double.MAX_VALUE) activity.getString(StringIds.no_data) else String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    temp2
                )
            )
            report.append("{br}")
        }
        // The third sample list repeats the pattern with lowTemp3 and highTemp3.
        if (activity.getThirdTemperatureSamples().size > 0) {
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.limit_bottom_alarm_short), false, false
                    ) + ":", 20
                ) + String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    activity.getSensorInfo().lowTemp3
                )
            )
            report.append("{br}")
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.limit_top_alarm_short), false, false
                    ) + ":", 20
                ) + String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    activity.getSensorInfo().highTemp3
                )
            )
            report.append("{br}")
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.total_time_temp_alarm_short), false, false
                    ) + ":", 20
                ) + AppUtils.formatDuration(
                    BeaconUtils.timeOutOfRange(
                        activity.getThirdTemperatureSamples(),
                        activity.getSensorInfo().lowTemp3,
                        activity.getSensorInfo().highTemp3
                    )
                )
            )
            report.append("{br}")
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.min_temp_short), false, false
                    ) + ":", 20
                ) + String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    activity.minOfSamples(activity.getThirdTemperatureSamples())
                )
            )
            report.append("{br}")
            val min = activity.maxOfSamples(activity.getThirdTemperatureSamples())
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.max_temp_short), false, false
                    ) + ":", 20
                ) + if (min == Float.MAX_VALUE) activity.getString(StringIds.no_data) else String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    min
                )
            )
            report.append("{br}")
            val temp = activity.averageOfSamples(activity.getThirdTemperatureSamples())
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.avg_temp_short), false, false
                    ) + ":", 20
                ) + if (temp == Float.MAX_VALUE) activity.getString(StringIds.no_data) else String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    temp
                )
            )
            report.append("{br}")
            val temp2 = BeaconUtils.calculateTemperatureEstimate(activity.getThirdTemperatureSamples())
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.mkt_temp), false, false
                    ) + ":", 20
                ) + if (temp2 == Double.MAX_VALUE) activity.getString(StringIds.no_data) else String.format(
                    Locale.getDefault(),
                    "%.1f\u00B0C",
                    temp2
                )
            )
            report.append("{br}")
        }
        // The humidity block depends on isHumAlarmEnabled, not on the humidity sample count, so it
        // is printed even when no humidity data exists; the database values then show as no data.
        if (activity.isHumAlarmEnabled()) {
            // In "%.1f%%" the doubled percent sign prints a literal percent, so 55.0 becomes
            // "55.0%".
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.limit_bottom_alarm_hum_short), false, false
                    ) + ":", 20
                ) + String.format(
                    Locale.getDefault(),
                    "%.1f%%",
                    activity.getSensorInfo().lowHum
                )
            )
            report.append("{br}")
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.limit_top_alarm_hum_short), false, false
                    ) + ":", 20
                ) + String.format(
                    Locale.getDefault(),
                    "%.1f%%",
                    activity.getSensorInfo().highHum
                )
            )
            report.append("{br}")
            // Time out of range is calculated from the in-memory humidity samples, while the
            // minimum, maximum and average below are read from the database helper.
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.total_time_temp_alarm_hum_short), false, false
                    ) + ":", 20
                ) + AppUtils.formatDuration(
                    BeaconUtils.timeOutOfRange(
                        activity.getHumiditySamples(),
                        activity.getSensorInfo().lowHum,
                        activity.getSensorInfo().highHum
                    )
                )
            )
            report.append("{br}")
            // The minimum, maximum and average queries all receive the same report name, sensor
            // id, the value 3 and the same start and end times, so all three cover the same stored
            // rows.
            val min =
                activity.getDataDBHelper().getMinValue(activity.getReportName(), activity.getSensorInfo().id, 3, activity.getStartTime(), activity.getEndTime())
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.min_hum_short), false, false
                    ) + ":", 20
                ) + if (min == Float.MAX_VALUE) activity.getString(StringIds.no_data) else String.format(
                    Locale.getDefault(),
                    "%.1f%%",
                    min
                )
            )
            report.append("{br}")
            // min2 holds the maximum from getMaxValue and uses the same Float.MAX_VALUE test.
            val min2 =
                activity.getDataDBHelper().getMaxValue(activity.getReportName(), activity.getSensorInfo().id, 3, activity.getStartTime(), activity.getEndTime())
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.max_hum_short), false, false
                    ) + ":", 20
                ) + if (min2 == Float.MAX_VALUE) activity.getString(StringIds.no_data) else String.format(
                    Locale.getDefault(),
                    "%.1f%%",
                    min2
                )
            )
            report.append("{br}")
            // Declared with var because the sentinel from the minimum query can override it on the
            // next line.
            var temp = activity.getDataDBHelper().getAverage(activity.getReportName(), activity.getSensorInfo().id, 3, activity.getStartTime(), activity.getEndTime())
            // Without a minimum there is no humidity data, so the average is not shown either
            if (min == Float.MAX_VALUE) temp = Float.MAX_VALUE
            report.append(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        activity.getString(StringIds.avg_hum_short), false, false
                    ) + ":", 20
                ) + if (temp == Float.MAX_VALUE) activity.getString(StringIds.no_data) else String.format(
                    Locale.getDefault(),
                    "%.1f%%",
                    temp
                )
            )
            report.append("{br}")
        }
        // The legend is fixed text rather than resource strings, so it does not change with the
        // app's locale; only the words with diacritics pass through stripDiacritics.
        report.append("--------------------------------{br}").append("DL - dolny{br}")
            .append("GN - " + AppUtils.stripDiacritics("g\u00f3rny", false, false) + "{br}").append("T  - temperatura{br}")
            .append("RH - " + AppUtils.stripDiacritics("wilgotno\u015b\u0107", false, false) + "{br}")
            .append("--------------------------------{br}{br}")
        // The print timestamp uses the current clock with seconds, unlike the report period, which
        // shows only hours and minutes.
        val dFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // The footer rows are centred: print date, a dotted line with the signature label, then
        // the label_web and app_name strings in angle brackets, followed by blank lines.
        report.append(
            "{center}" + activity.getString(StringIds.report_date_printing) + ":{br}{center}" + dFormat.format(
                Date()
            ) + "{br}{br}{br}"
        )
            .append("{center}.............................{br}{center}" + activity.getString(StringIds.signature) + "{br}{br}{br}")
            .append(
                String.format(
                    "{center}<<< %s >>>{br}",
                    activity.getString(StringIds.label_web)
                )
            )
            .append(
                String.format(
                    "{center}<<< %s >>>{br}{br}{br}",
                    activity.getString(StringIds.app_name)
                )
            )
        // The printer calls run in a fixed order: initialize, setAlignment, printText, feed, cut.
        // Each one fetches getPrinterStreams again and uses a safe call, so if the getter returns
        // null the step is skipped with no failure message, and the loader is still dismissed.
        activity.getPrinterStreams()?.initialize()
        activity.getPrinterStreams()?.setAlignment(4)
        // The whole report is sent in one call, together with the charset name CP852 used to
        // encode the text.
        activity.getPrinterStreams()?.printText(report.toString(), "CP852")
        activity.getPrinterStreams()?.feed(110)
        activity.getPrinterStreams()?.cut()
    } catch (e: IOException) {
        // The IOException handler comes before the general one so that printer I/O errors get
        // their own message prefix.
        e.printStackTrace()
        activity.showFailureMessage("I/O error occurs: " + e.message)
    } catch (e: Exception) {
        // Catches everything else, including runtime errors from formatting, resource lookups or
        // the database queries, so the function never throws to its caller.
        e.printStackTrace()
        activity.showFailureMessage("Critical error occurs: " + e.message)
    } finally {
        // Runs after success and after either catch, so the loader is always closed once printing
        // ends or fails.
        activity.dismissLoader()
    }
}
