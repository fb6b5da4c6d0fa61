package pl.draterel.store_logger.activities

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import unnamed.c72
import unnamed.fr
import unnamed.fz1
import unnamed.gr
import unnamed.iq
import unnamed.kf
import unnamed.pe0

/** Shares the available report files with any app and shows the chooser on the main thread. */
class ShareAllReportsCoroutine(
    private val activity: ReportActivity,
    completion: iq<*>?
) : fz1(2, completion), pe0<Any?, Any?, Any?> {
    override fun k(p1: Any?, p2: Any?): Any? = y(p1 as fr, p2 as iq<*>)

    override fun q(value: Any?, completion: iq<*>): iq<*> =
        ShareAllReportsCoroutine(activity, completion)

    override fun v(result: Any?): Any? {
        val pdfReport: File? = ReportActivity.pdfReportOf(activity)
        val csvReport: File? = ReportActivity.csvReportOf(activity)
        // There is no early return here, so with no reports the chooser still opens with an empty
        // stream list.
        val arrayList = ArrayList<Uri>()
        if (csvReport != null) {
            // Same authority and path rules as the e-mail share, and CSV again precedes PDF.
            arrayList.add(
                FileProvider.getUriForFile(
                    activity.applicationContext,
                    "pl.draterel.store_logger.provider",
                    csvReport)
            )
        }
        if (pdfReport != null) {
            arrayList.add(
                FileProvider.getUriForFile(
                    activity.applicationContext,
                    "pl.draterel.store_logger.provider",
                    pdfReport)
            )
        }
        return kf.b(
            gr.b(), null, null,
            StartShareChooserCoroutine(
                activity,
                Intent().also {
                    it.action = "android.intent.action.SEND_MULTIPLE"
                    // The wildcard type lets any app that accepts files appear, since CSV and PDF
                    // are sent together.
                    it.type = "*/*"
                    // SEND_MULTIPLE reads its content URIs from an ArrayList under EXTRA_STREAM.
                    it.putParcelableArrayListExtra("android.intent.extra.STREAM", arrayList)
                },
                null), 3, null
        )
    }

    fun y(scope: fr, completion: iq<*>): Any? =
        (q(scope, completion) as ShareAllReportsCoroutine).v(c72.a)
}
