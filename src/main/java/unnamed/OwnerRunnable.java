/*
 * Runnable that passes its stored CalendarOwner to the static CalendarOwner.execute when run.
 */
package unnamed;

public final class OwnerRunnable implements Runnable {

    public final CalendarOwner owner;

    public OwnerRunnable(CalendarOwner ownerVar) {
        this.owner = ownerVar;
    }

    @Override
    public final void run() {
        CalendarOwner.execute(this.owner);
    }
}
