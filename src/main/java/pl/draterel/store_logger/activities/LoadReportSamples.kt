/*
 * Fills the report activity's sample series from the database for the window from getStartTime to
 * getEndTime. The sensor's reportType decides which channel numbers are queried. Each query passes
 * the report name, device id, channel and time bounds to dataDBHelper.getData, and the result is
 * stored through a setter.
 */
package pl.draterel.store_logger.activities

// Loads the sample series that match the report type of the selected sensor.
fun ReportActivity.loadReportSamples() {
    // Without a report name the function returns and the current series stay as they were.
    val reportName = getReportName() ?: return

    // A null sensor info yields a null type, which matches no branch.
    val type = getSensorInfo()?.reportType

    if (type == 2) {
        setSecondTemperatureSamples(dataDBHelper.getData(reportName, getSensorInfo()!!.deviceId, 5, getStartTime(), getEndTime()))
        setThirdTemperatureSamples(dataDBHelper.getData(reportName, getSensorInfo()!!.deviceId, 6, getStartTime(), getEndTime()))
    } else if (type == 1) {
        setTemperatureSamples(dataDBHelper.getData(reportName, getSensorInfo()!!.deviceId, 1, getStartTime(), getEndTime()))
        setHumiditySamples(dataDBHelper.getData(reportName, getSensorInfo()!!.deviceId, 3, getStartTime(), getEndTime()))
        // The humidity alarm is enabled only when channel 3 returned at least one sample.
        setHumAlarmEnabled(!getHumiditySamples().isNullOrEmpty())
    } else if (type == 3) {
        // Type 3 queries all five channels: 1, 4, 5, 6 and 3.
        setTemperatureSamples(dataDBHelper.getData(reportName, getSensorInfo()!!.deviceId, 1, getStartTime(), getEndTime()))
        setPressureSamples(dataDBHelper.getData(reportName, getSensorInfo()!!.deviceId, 4, getStartTime(), getEndTime()))
        setSecondTemperatureSamples(dataDBHelper.getData(reportName, getSensorInfo()!!.deviceId, 5, getStartTime(), getEndTime()))
        setThirdTemperatureSamples(dataDBHelper.getData(reportName, getSensorInfo()!!.deviceId, 6, getStartTime(), getEndTime()))
        setHumiditySamples(dataDBHelper.getData(reportName, getSensorInfo()!!.deviceId, 3, getStartTime(), getEndTime()))
        setHumAlarmEnabled(!getHumiditySamples().isNullOrEmpty())
    } else if (type == 0) {
        // Type 0 loads channel 1 only, and any other type loads nothing.
        setTemperatureSamples(dataDBHelper.getData(reportName, getSensorInfo()!!.deviceId, 1, getStartTime(), getEndTime()))
    }
}
