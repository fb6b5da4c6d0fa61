/*
 * Builds content URIs for the activity's CSV and PDF reports that exist and puts them in a
 * send-multiple intent limited to e-mail-type receivers. That intent goes to IntentStarter, which
 * is launched on MainScope. Calls to invoke or y run through create, which makes a fresh instance
 * for the same activity, and then through invokeSuspend.
 */
package pl.draterel.store_logger.activities

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Attaches the available report files to an e-mail intent and shows it on the main thread. */
class ShareMultipleReportsCoroutine(
    private val activity: ReportActivity,
    completion: Continuation<*>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * The casts are unchecked, so arguments of the wrong type throw ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = y(p1 as CoroutineScope, p2 as Continuation<*>)

    override fun create(value: Any?, completion: Continuation<*>): Continuation<*> =
        ShareMultipleReportsCoroutine(activity, completion)

    override fun invokeSuspend(result: Any?): Any? {
        val pdfReport: File? = ReportActivity.pdfReportOf(activity)
        val csvReport: File? = ReportActivity.csvReportOf(activity)
        // With neither report present, nothing is launched and the intent is never built.
        if (pdfReport == null && csvReport == null) {
            return Unit
        }
        // Order matches the sibling share path: CSV first, then PDF.
        val arrayList = ArrayList<Uri>()
        if (csvReport != null) {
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
        // The Job from launch is discarded, and the caller gets Unit instead.
        MainScope().launch(
            EmptyCoroutineContext, CoroutineStart.DEFAULT,
            IntentStarter(
                activity,
                Intent("android.intent.action.SEND_MULTIPLE").also {
                    // message/rfc822 narrows matching to apps that handle mail, unlike the
                    // wildcard type used for the general share.
                    it.type = "message/rfc822"
                    it.putParcelableArrayListExtra("android.intent.extra.STREAM", arrayList)
                },
                null)
        )
        // Returning Unit right away marks the coroutine complete without waiting for the launched
        // work.
        return Unit
    }

    fun y(scope: CoroutineScope, completion: Continuation<*>): Any? =
        (create(scope, completion) as ShareMultipleReportsCoroutine).invokeSuspend(Unit)
}
