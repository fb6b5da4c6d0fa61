package pl.draterel.store_logger.activities

import android.content.Intent
import unnamed.StringIds
import unnamed.c72
import unnamed.fr
import unnamed.fz1
import unnamed.iq
import unnamed.pe0

/**
 * Wraps a prepared share intent in a system chooser titled with the save string, so the user picks
 * the target app each time.
 */
class StartShareChooserCoroutine(
    private val activity: ReportActivity,
    private val intent: Intent,
    completion: iq<*>?
) : fz1(2, completion), pe0<Any?, Any?, Any?> {
    override fun k(p1: Any?, p2: Any?): Any? = y(p1 as fr, p2 as iq<*>)

    override fun q(value: Any?, completion: iq<*>): iq<*> =
        StartShareChooserCoroutine(activity, intent, completion)

    override fun v(result: Any?): Any? {
        activity.startActivity(
            Intent.createChooser(intent, activity.getString(StringIds.save))
        )
        return c72.a
    }

    fun y(scope: fr, completion: iq<*>): Any? =
        (q(scope, completion) as StartShareChooserCoroutine).v(c72.a)
}
