/*
 * Collects content URIs for whichever of the activity's CSV and PDF reports exist and puts them in
 * a send-multiple intent, which StartShareChooserCoroutine wraps in a chooser on the main scope. A
 * call to invoke or y goes through create, which makes a fresh instance bound to the same
 * activity, and then runs invokeSuspend with Unit. The body never suspends, so it finishes in one
 * pass.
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

/** Shares the available report files with any app and shows the chooser on the main thread. */
class ShareAllReportsCoroutine(
    private val activity: ReportActivity,
    completion: Continuation<*>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Both arguments are cast without checks, so a caller passing anything other than a
     * CoroutineScope and a Continuation gets a ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = y(p1 as CoroutineScope, p2 as Continuation<*>)

    override fun create(value: Any?, completion: Continuation<*>): Continuation<*> =
        ShareAllReportsCoroutine(activity, completion)

    override fun invokeSuspend(result: Any?): Any? {
        val pdfReport: File? = ReportActivity.pdfReportOf(activity)
        val csvReport: File? = ReportActivity.csvReportOf(activity)
        // Return early when there are no reports, so the chooser never opens with an empty
        // stream list.
        if (pdfReport == null && csvReport == null) return Unit
        // The CSV URI is added before the PDF one, so the list is [csv, pdf] when both exist and
        // holds one URI when only one exists.
        val arrayList = ArrayList<Uri>()
        if (csvReport != null) {
            // getUriForFile throws IllegalArgumentException unless the file lies under a path
            // configured for the provider with this authority.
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
        // invokeSuspend returns the Job from launch here, and the chooser starts later on the main
        // dispatcher of MainScope.
        return MainScope().launch(
            EmptyCoroutineContext, CoroutineStart.DEFAULT,
            StartShareChooserCoroutine(
                activity,
                Intent().also {
                    it.action = "android.intent.action.SEND_MULTIPLE"
                    // The list can mix CSV and PDF, and the wildcard type lets apps accepting any
                    // MIME type match.
                    it.type = "*/*"
                    it.putParcelableArrayListExtra("android.intent.extra.STREAM", arrayList)
                },
                null)
        )
    }

    /**
     * The scope passed in goes to create only as an ignored value, so the work runs in the
     * caller's thread until launch.
     */
    fun y(scope: CoroutineScope, completion: Continuation<*>): Any? =
        (create(scope, completion) as ShareAllReportsCoroutine).invokeSuspend(Unit)
}
