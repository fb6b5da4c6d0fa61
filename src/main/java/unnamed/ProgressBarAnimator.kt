package unnamed

import android.view.View

object ProgressBarAnimator {
    /**
     * Runs the action on every count-th tap on the view.
     */
    fun onRepeatedTap(view: View, count: Int, action: () -> Unit) {
        var taps = 0
        view.setOnClickListener {
            if (++taps >= count) {
                taps = 0
                action()
            }
        }
    }
}
