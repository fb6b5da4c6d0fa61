/*
 * Receives position-based list updates: insertions, removals, single moves, and ranged changes
 * with a payload.
 */
package unnamed;

public interface ListChangeCallback {
    void onInserted(int position, int count);
    void onRemoved(int position, int count);
    void onMoved(int fromPosition, int toPosition);
    void onChanged(int position, int count, Object payload);
}
