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

/** Attaches the available report files to an e-mail intent and shows it on the main thread. */
class ShareMultipleReportsCoroutine(
    private val activity: ReportActivity,
    completion: iq<*>?
) : fz1(2, completion), pe0<Any?, Any?, Any?> {
    override fun k(p1: Any?, p2: Any?): Any? = y(p1 as fr, p2 as iq<*>)

    override fun q(value: Any?, completion: iq<*>): iq<*> =
        ShareMultipleReportsCoroutine(activity, completion)

    override fun v(result: Any?): Any? {
        val pdfReport: File? = ReportActivity.pdfReportOf(activity)
        val csvReport: File? = ReportActivity.csvReportOf(activity)
        // With neither report present, return before any intent is built, so no e-mail without
        // attachments is offered.
        if (pdfReport == null && csvReport == null) {
            return c72.a
        }
        // CSV is added before PDF, so the attachments keep that order.
        val arrayList = ArrayList<Uri>()
        if (csvReport != null) {
            // The authority must match the FileProvider declared for the app and the file must lie
            // in one of its configured paths, or getUriForFile throws IllegalArgumentException.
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
        kf.b(
            gr.b(), null, null,
            IntentStarter(
                activity,
                Intent("android.intent.action.SEND_MULTIPLE").also {
                    // message/rfc822 narrows the handlers to e-mail clients.
                    it.type = "message/rfc822"
                    it.putParcelableArrayListExtra("android.intent.extra.STREAM", arrayList)
                },
                null), 3, null
        )
        return c72.a
    }

    fun y(scope: fr, completion: iq<*>): Any? =
        (q(scope, completion) as ShareMultipleReportsCoroutine).v(c72.a)
}
