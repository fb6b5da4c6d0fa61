/*
 * Delivers a task's exception to the owner's failure listener while holding the owner's lock, so
 * the listener runs under that lock; with no listener set, nothing happens.
 */
package unnamed;

public final class TaskFailureRunnable implements Runnable {
    public final FailureListenerHolder owner;
    public final PendingTask task;

    public TaskFailureRunnable(FailureListenerHolder owner, PendingTask task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (FailureListenerHolder.getLock(this.owner)) {
            FailureListenerHolder listenerHolder = this.owner;
            if (FailureListenerHolder.getListener(listenerHolder) != null) {
                FailureListenerHolder.getListener(listenerHolder).onFailure((Exception) Checks.notNull(this.task.getException()));
            }
        }
    }
}
