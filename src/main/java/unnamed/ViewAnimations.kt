package unnamed

import android.animation.Animator
import android.view.View

/**
 * Fades a view in or out over 300 ms; the listener (if any) hears the animation's events.
 */
object ViewAnimations {
    fun fadeIn(view: View, listener: Animator.AnimatorListener?) {
        view.animate().alpha(1f).setDuration(300).setListener(listener)
    }

    fun fadeOut(view: View, listener: Animator.AnimatorListener?) {
        view.animate().alpha(0f).setDuration(300).setListener(listener)
    }
}
