/*
 * Wraps the intent it is given in a system chooser, titled with the string resource
 * StringIds.save, and starts the chooser from the activity. Calls to invoke or y build a fresh
 * instance through create, keeping the activity and intent, and then run invokeSuspend.
 */
package pl.draterel.store_logger.activities

import android.content.Intent
import unnamed.StringIds
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

class StartShareChooserCoroutine(
    private val activity: ReportActivity,
    private val intent: Intent,
    completion: Continuation<*>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? = y(p1 as CoroutineScope, p2 as Continuation<*>)

    override fun create(value: Any?, completion: Continuation<*>): Continuation<*> =
        StartShareChooserCoroutine(activity, intent, completion)

    /**
     * Runs on whatever dispatcher launched it, so callers here use MainScope.
     */
    override fun invokeSuspend(result: Any?): Any? {
        activity.startActivity(
            Intent.createChooser(intent, activity.getString(StringIds.save))
        )
        // Nothing suspends, so the result is Unit at once.
        return Unit
    }

    fun y(scope: CoroutineScope, completion: Continuation<*>): Any? =
        (create(scope, completion) as StartShareChooserCoroutine).invokeSuspend(Unit)
}
