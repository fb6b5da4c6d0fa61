package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stored state is either a T or the NULL marker standing for a null value, so the atomic reference
 * never holds a real null.
 */
internal class StateFlowImpl<T>(
    initialState: Any // T | NULL
) : SharedFlowSlots<StateFlowSlot>(), MutableStateFlow<T>, CancellableFlow<T>, FusibleFlow<T> {
    private val _state = atomic(initialState) // T | NULL
    private var sequence = 0 // odd while an update is being fired to the collectors

    @Suppress("UNCHECKED_CAST")
    override var value: T
        get() {
            val state = _state.value
            return (if (state === NULL) null else state) as T
        }
        set(value) { updateState(null, value ?: NULL) }

    private fun updateState(expectedState: Any?, newState: Any): Boolean {
        var curSequence: Int
        var curSlots: Array<StateFlowSlot?>?
        synchronized(this) {
            val oldState = _state.value
            // A null expectedState means a plain set. Otherwise the check compares by equals, not
            // identity.
            if (expectedState != null && oldState != expectedState) return false // CAS support
            // Equal values are never stored or fired, so collectors never see an equal
            // replacement.
            if (oldState == newState) return true // Don't do anything if value is not changing, but CAS -> true
            _state.value = newState
            curSequence = sequence // read current sequence under lock
            if (curSequence and 1 == 0) { // even sequence means quiescent state flow (no ongoing update)
                curSequence++ // make it odd
                sequence = curSequence
            } else {
                // update is already in process, notify it, and return
                sequence = curSequence + 2 // change sequence to notify, keep it odd
                return true // updated
            }
            curSlots = slots // read current reference to collectors under lock
        }
        /*
           Fire value updates outside of the lock.
           Loop until we're done firing all the changes, so that concurrent updates
           are fired sequentially.
         */
        while (true) {
            // Benign race on element read from array
            curSlots?.forEach {
                // Collectors only get a pending flag, and they read the latest state themselves,
                // so intermediate values may be skipped.
                it?.makePending()
            }
            // check if the value was updated again while we were updating the old one
            synchronized(this) {
                if (sequence == curSequence) { // nothing changed, we are done
                    // Back to even, marking the flow quiescent. For example, 3 becomes 4.
                    sequence = curSequence + 1 // make sequence even again
                    return true // done, updated
                }
                // reread everything for the next loop under the lock
                curSequence = sequence
                curSlots = slots
            }
        }
    }

    override suspend fun emit(value: T) {
        this.value = value
    }

    @Suppress("UNCHECKED_CAST")
    override fun compareAndSet(expect: T, update: T): Boolean {
        return updateState(expect ?: NULL, update ?: NULL)
    }

    override fun createSlot() = StateFlowSlot()
    override fun createSlotArray(size: Int): Array<StateFlowSlot?> = arrayOfNulls(size)

    override fun fuse(context: CoroutineContext, capacity: Int, onBufferOverflow: BufferOverflow): Flow<T> =
        fuseStateFlow(context, capacity, onBufferOverflow)

    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        val slot = allocateSlot()
        try {
            val collectorJob = currentCoroutineContext()[Job]
            // The loop is arranged so that it starts with a check for a new value
            var cur: Any? = null // current value to collect, start with null

            while (true) {
                // Use the most recent state we have, ignoring any intermediate updates
                val newState = _state.value
                collectorJob?.ensureActive() // check that job was not cancelled

                // Conflate value emission: nothing is emitted when the
                // new value "equals" to the previously collected value.
                if (cur == null || cur != newState) {
                    collector.emit((if (newState === NULL) null else newState) as T)
                    cur = newState
                }
                // Note: if awaitPending is cancelled, then it bails out of this loop and calls freeSlot
                if (!slot.takePending()) { // try fast-path without suspending first
                    slot.awaitPending()
                }
            }
        } finally {
            // Runs on cancellation too, so the slot is released even when collect never returns
            // normally.
            freeSlot(slot)
        }
    }
}
