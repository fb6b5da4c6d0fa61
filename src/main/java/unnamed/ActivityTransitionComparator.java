package unnamed;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.ActivityTransition;

import java.util.Comparator;

/**
 * Orders ActivityTransitions by Q() ascending, then by S() ascending; both arguments must be
 * non-null.
 */
public final class ActivityTransitionComparator implements Comparator {
    @Override  // java.util.Comparator
    public final int compare(Object first, Object second) {
        ActivityTransition transition = (ActivityTransition) first;
        ActivityTransition otherTransition = (ActivityTransition) second;
        Preconditions.checkNotNull(transition);
        Preconditions.checkNotNull(otherTransition);
        int i = transition.getActivityType();
        int i2 = otherTransition.getActivityType();
        if (i != i2) {
            // Explicit comparison instead of subtraction, so extreme int values cannot overflow
            // the result.
            return i < i2 ? -1 : 1;
        }
        int i3 = transition.getTransitionType();
        int i4 = otherTransition.getTransitionType();
        if (i3 == i4) {
            return 0;
        }
        return i3 >= i4 ? 1 : -1;
    }
}
